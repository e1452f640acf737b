/*
 * Applet entry point. init sets the system look and feel, then on the event dispatch thread fills
 * an AppletSettings with a base URL, the server parameter and a load timestamp, and builds a
 * FileBrowserPanel from it. start and stop forward to the shared FileWatcher instance.
 */
package com.velronia.wefmanager.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.StringDecoder;

public class SynaManApplet extends JApplet {

	FileBrowserPanel mainPanel;
	AppletSettings settings = new AppletSettings();

	public void init() {
		// Set the look and feel.
		configureLookAndFeel();

		try {
			// Build the user interface on the event dispatch thread.
			SwingUtilities.invokeAndWait(new Runnable() {

				public void run() {
					try {

						// The code base is used only when its lowercased protocol starts with the
						// decoded prefix, and a fixed URL is used otherwise. A malformed URL
						// leaves the base unset.
						URL documentURL = getCodeBase();
						if (documentURL != null && documentURL.getProtocol().toLowerCase().startsWith(StringDecoder.decode(""))) {
							settings.setBaseUrl(documentURL);
						} else {
							settings.setBaseUrl(new URL(StringDecoder.decode("")));
						}
					} catch (MalformedURLException malformedURLException) {
						// Leave the base URL unset.
					}
					
					String server = getParameter(StringDecoder.decode(""));
					// A missing or blank server only prints a message and is still stored, null
					// included.
					if ( server == null || server.trim().length() == 0) {
						System.out.println(StringDecoder.decode(""));
					}
					
					settings.setServer(server);
					settings.setTimestamp("" + System.currentTimeMillis());

					// setupView gets the settings before the panel is added and initialized.
					mainPanel = new FileBrowserPanel(SynaManApplet.this, false);
					mainPanel.setupView(settings, false);
					add(mainPanel);
					mainPanel.initialize();
				}
			});
		} catch (Exception e) {
			// invokeAndWait reports failures inside run as well, so any build error lands here and
			// the applet is left without its panel.
			System.err.println(StringDecoder.decode("") + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Uses the system look and feel.
	 */
	private void configureLookAndFeel() {
		try {
			// The name is always null here, so the system look and feel is always chosen, and
			// failures are only printed.
			String lookAndFeelClassName = null;
			if (lookAndFeelClassName == null) {
				lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
			}
			UIManager.setLookAndFeel(lookAndFeelClassName);
		} catch (Exception e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
	}

	public void stop() {
		// Both lifecycle calls fetch the FileWatcher with a null argument.
		FileWatcher.getInstance(null).purge(false);
	}

	public void start() {
		FileWatcher.getInstance(null).start2();
	}
}
