/*
 * Starts the Swing client window, reads command-line options and optional system properties, and
 * requires a login before anything is shown. The constructor loads properties, sets up the core
 * library, reads a title and a server address from the arguments and applies logger levels.
 * Showing the frame drives the rest: the login dialog, prefilled from and later written back to
 * the user preferences, then the window icon, the browser panel, the menus and the file watcher.
 * The config field carries the server address, URL, user name and token between these steps.
 */
package com.velronia.wefmanager.client;

import com.velronia.core.util.FileUtil;
import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

/**
 * Entry point of the client application.
 */
public class SynaManClientApp extends JFrame {

	private JMenuBar menuBar = new JMenuBar();
	private JMenuItem exitMenuItem = new JMenuItem();
	private String title = "";

	/**
	 * Session state shared by login, loadWindowIcon and setVisible; login fills it and the later
	 * steps read it.
	 */
	private Connection3 config = new Connection3();

	private JMenu fileMenu = new JMenu();
	private JMenu helpMenu = new JMenu();
	private static final long serialVersionUID = 1L;
	private JMenuItem  logoutMenuItem = new JMenuItem();
	private JMenuItem aboutMenuItem = new JMenuItem();

	private FileBrowserPanel loginDialog;

	static{
		// Runs before any instance exists, so the Swing fields created by the instance
		// initializers already use the chosen look and feel.
		initLookAndFeel();
	}
	/**
	 * Exits the application when the window is closing.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// The superclass handles the event first so registered window listeners still see the
		// closing event before the process exits.
		super.processWindowEvent(e);

		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitSynaManClient();
		}
	}

	/**
	 * Constructs the application from the command-line arguments.
	 */
	@SuppressWarnings("unused" )
	private SynaManClientApp(String[] args) {

		loadSystemProperties();

		initCore();
		SessionManager.getInstance();

		loginDialog = new FileBrowserPanel( this, true);

		int i=0;
		String server = null;
		while (i < args.length){
			// A match here consumes the next argument as the title by advancing i, whereas the
			// server match below only peeks at i + 1, so its value is checked against both flags
			// on the next pass; for example, a title flag followed by "X" sets the title to "X"
			// and ends with i at 2.
			if (args[i].equals(StringDecoder.k("")) && i + 1 < args.length)
				title = args[++i];

			if (args[i].equals(StringDecoder.k("")) && i + 1 < args.length)
				server = args[i+1];
			i++;
		}

		if (server != null)
			config.setServerAddress(server);

		// Runs after loadSystemProperties, so the properties file can name the loggers to raise.
		applyLoggerLevels();
	}

	/**
	 * Initialize the menus.
	 */
	private void initMenus(){

		setTitle(title);

		/* Labels */
		fileMenu.setText(StringDecoder.k(""));
		exitMenuItem.setText(StringDecoder.k(""));
		logoutMenuItem.setText(StringDecoder.k(""));
		/* Binds */
		exitMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitSynaManClient();
			}
		});
		logoutMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SessionManager.getInstance().logout();
			}
		});

		helpMenu.setText(StringDecoder.k(""));
		aboutMenuItem.setText(StringDecoder.k(""));

		/* ==== Add them to the bars. */
		fileMenu.add(logoutMenuItem);
		fileMenu.add(exitMenuItem);
		helpMenu.add(aboutMenuItem);
		menuBar.add(fileMenu);

		setJMenuBar(menuBar);
	}

	/**
	 * Shows the login dialog, prefilled from the saved preferences, and afterwards stores or clears the saved values.
	 *
	 * @return true if the user was able to login, and false otherwise
	 */
	private boolean login(ValidationCallback validationCallback) {
		LoginDialog loginDialog = new LoginDialog(this, validationCallback);

		// Auto-login applies only when the stored flag equals the expected constant; a missing
		// entry falls back to a default value.
		boolean isAutoLogin = Preferences.userRoot().get(StringDecoder.k("") ,StringDecoder.k("")).equals(StringDecoder.k(""));
		config.setRemembered(isAutoLogin);
		if (isAutoLogin ){
			try {config.setBaseUrl(new URL(Preferences.userRoot().get(StringDecoder.k(""),"")));} catch (MalformedURLException e) {}
			config.setUserName(Preferences.userRoot().get(StringDecoder.k(""),""));
			String token = Preferences.userRoot().get(StringDecoder.k(""),"");
			// A stored value of 16 characters or fewer yields an empty token, so the dialog opens
			// without one.
			if (token != null && token.length() > 16)
				token = FileUtil.truncate(token, 16);
			else
				token = "";
			config.setToken(token);
		}

		config.getConfig().purge(false);

		// A cancelled or failed dialog ends the whole process rather than returning to the caller.
		if (!loginDialog.edit(config) ){
			exitSynaManClient();
			return false;
		}

		// Keeps exactly the four values read above in step: the base URL without its trailing
		// suffix, the user name, the token passed through FileUtil.encrypt with length 16, and the
		// auto-login flag; otherwise all four are blanked.
		if (config.isRemembered()) {
			Preferences.userRoot().put(StringDecoder.k("") ,config.getBaseUrlText(false));
			Preferences.userRoot().put(StringDecoder.k("") ,config.getUserName());
			Preferences.userRoot().put(StringDecoder.k(""), FileUtil.encrypt(config.getToken(), 16));
			Preferences.userRoot().put(StringDecoder.k(""), StringDecoder.k(""));
		} else {
			Preferences.userRoot().put(StringDecoder.k(""), "");
			Preferences.userRoot().put(StringDecoder.k(""), "");
			Preferences.userRoot().put(StringDecoder.k(""), "");
			Preferences.userRoot().put(StringDecoder.k(""), "");
		}

		return true;
	}

	/**
	 * Exit the application.
	 */
	protected void exitSynaManClient() {
		// The file watcher is purged before System.exit, which stops the JVM without returning.
		FileWatcher.getInstance(null).purge(false);
		System.exit(0);
	}

	/**
	 * Loads a properties file, if it exists, into the system properties.
	 */
	private void loadSystemProperties(){
		// The file is looked up in a directory taken from a system property, with a default when
		// that property is unset.
		File f1 = new File(System.getProperty(StringDecoder.k(""), StringDecoder.k("")),StringDecoder.k(""));
		if (f1.exists()) {
			try {
				FileInputStream is = new FileInputStream(f1);
				// Entries from the file are added to the JVM system properties, replacing any with
				// the same key; a read failure is only reported on standard error.
				System.getProperties().load(is);
				is.close();
			} catch (IOException e) {
				System.err.println(StringDecoder.k(""));
			}
		}
	}

	/**
	 * Initialize the Look&Feel to System
	 */
	private static void initLookAndFeel()  {
		try {
			String lookAndFeel = null;
			// The local is always null here, so the platform look and feel is always used; a
			// failure leaves Swing's default in place.
			if (lookAndFeel == null)
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lookAndFeel);
		} catch (Exception e) {
			System.err.println(StringDecoder.k("")+ e.getMessage());
		}
	}

	/**
	 * Application entry point.
	 */
	public static void main(String[] args) {
		(new SynaManClientApp(args)).setVisible(true) ;
	}

	/*==============================================================================*/
	/**
	 * Sets up the core library; a failure is logged and ignored.
	 */
	private void initCore(){
		try {
			new com.velronia.util.InsecureSslSetup().applyInsecureSsl(null);
		} catch (Throwable th){
			Logger2.log(40000, this, StringDecoder.k("")+th.getMessage());
		}
	}

    /**
     * Sets the DEBUG level on each logger named in a comma-separated system property.
     */
    private void applyLoggerLevels(){
    	String s = System.getProperty(StringDecoder.k(""));
    	if (s != null && !s.isEmpty()){
    		// Splits the property on commas; each resulting name has its log4j level raised to
    		// DEBUG and is echoed to standard output.
    		Iterator<String> iterator = new Tokenizer(s, ',', false).iterator();
    		while ( iterator.hasNext()) {
    			String n = iterator.next();
    			Logger log = Logger.getLogger(n);
    			log.setLevel(Level.DEBUG);
    			System.out.println(StringDecoder.k("") + n);
    		}
    	}
    }

	/**
	 * Loads the window icon from the server.
	 */
	private void loadWindowIcon() {
		// Needs the base URL that login sets; the icon path is appended as plain text and the icon
		// is then fetched from the cache by that path.
		if (config != null && config.getBaseUrl() != null) {
			try {
				String iconPath = StringDecoder.k("");
				String url =(config.getBaseUrl().toString())+ iconPath;
				URL url2 = new URL(url);

				if (url2 == null) return;
				IconCache.getInstance().addIcon(url2);

				ImageIcon icon = IconCache.getInstance().getIcon(""+iconPath);
				if (icon == null) return;

				setIconImage(icon.getImage()) ;

			} catch (Exception e){
				// Any failure is logged at level 30000 and the window keeps its default icon.
				Logger2.log(30000, this, StringDecoder.k(""));
				return;
			}
		}
	}

	/**
	 * This method contains the initialization sequence
	 */
	private void layoutWindow(){
		getContentPane().add(loginDialog);
		initMenus() ;
		pack();
	}


	/**
	 * Logs in first if needed, then lays out and shows the window.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {

			// If login fails the method returns early, so the frame is never shown.
			if ( ! config.isLoggedIn() ){
				if (!login(loginDialog)) return;
			}

			loadWindowIcon();
			loginDialog.setupView(config, config.isLoggedIn());
			layoutWindow();

			// Centering comes after layoutWindow because pack there fixes the window size.
			FileUtil.centerWindow(this, null);

			loginDialog.initialize();

			// The watcher starts only after the panel is initialized, just before the frame
			// becomes visible.
			FileWatcher.getInstance(null).start2();
		}

		super.setVisible(visible);

	}


}
