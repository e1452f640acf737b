/*
 * Runs SynaManApplet in a JFrame with a hand-made AppletStub. The stub gives the code base and the
 * parameters parsed from the command line, and main then calls init and start in browser order.
 */
package com.velronia.wefmanager.client;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Example, not a test: does an applet host's part for {@link SynaManApplet} and no more. It hands the applet
 * its code base (the server's URL, first argument) and the page's parameters (further arguments, name=value),
 * shows it in a window and calls init and start as a browser would.
 */
public class AppletHost {

	public static void main(String[] args) throws Exception {
		// Without arguments, the code base is a local server on port 8080.
		final URL codeBase = new URL(args.length > 0 ? args[0] : "http://127.0.0.1:8080/");
		final Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			// Each further argument must contain '='. The split is at the first '=', so a=b=c
			// gives the name a and the value b=c.
			int eq = args[i].indexOf('=');
			parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		SynaManApplet applet = new SynaManApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			// The document base and the code base are the same URL.
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return parameters.get(name); }
			// No AppletContext is given, so any applet call that needs one gets null.
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		JFrame frame = new JFrame(codeBase.toString());
		// Closing the window ends the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(900, 600);
		frame.setVisible(true);
		// init and start run after the frame is visible. validate then lays out whatever
		// components init added.
		applet.init();
		applet.start();
		frame.validate();
	}
}
