/*
 * Applet entry point. init installs the system look and feel, then runs AppletStarter on the event
 * thread to build and connect the client panel. start and stop forward to the FileSyncer returned
 * by getInstance(null), starting it and cleaning its cache.
 */
package com.velronia.wefmanager.client;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.StringDecoder;

@SuppressWarnings("serial")
public class SynaManApplet extends JApplet {

	Credentials parameters = new Credentials();
	SynaManClientPanel mainPanel;

	public SynaManApplet() {
	}

	public void start(){
		FileSyncer.getInstance(null).start();
	}
	
	public void stop(){
		FileSyncer.getInstance(null).cleanCache(false);
	}
	
	public void init() {
		installLnF();
		
		SynaManApplet padre = this;
		
		try {
			// invokeAndWait blocks init until the panel is built; any failure is printed, and init
			// returns without a panel.
			SwingUtilities.invokeAndWait(new AppletStarter(padre,padre));
		} catch (Exception e) {
			System.err.println( StringDecoder.decode("") + e.getMessage());
			e.printStackTrace();
		}
	}

	
	private void installLnF() {
		try {
			// Go with the OS default look and feel.
			String className = null;
			// className is always null here, so the system look and feel is always chosen.
			if (className == null)
				className = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(className);
		} catch (Exception e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
	}
	
}
