package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.TrustAllSsl;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Container;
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
 * Main entry point of SynaManClient
 * 
 */
public class SynaManClientApp extends JFrame {
	private static final long serialVersionUID = 1L;
	private JMenuBar jMenuBar1 = new JMenuBar();
	private JMenuItem jMenuFileExit;
	private JMenu jMenuFile = new JMenu();
	private JMenu jMenuHelp;
	private JMenuItem jMenuHelpAbout; 
	
	private SynaManClientPanel mainPanel;
	private AuthTicket parameters;
	private JMenuItem mnuViewConsole;
	
	private String titleText = "";
	
	static {
		installLnF();
	}

	/**
	 * If the configured properties file exists, load it into the system properties.
	 */
	private void loadPropertiesIfAvailable()
	{
		File configFile = new File(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		if (configFile.exists()) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(configFile);
		        System.getProperties().load(fis);
		        fis.close();
			} catch (IOException e) {
				System.err.println(StringDecoder.decode(""));
			}
	        
		}
	}

	/**
	 * Override the default behavior to load Main Panel UI first. If the connection 
	 * parameters are not complete, the user is prompted for them, pre-populated 
	 * from the preference settings when they were saved.  
	 */
	@Override
	public void setVisible(boolean visible) {
		
		
		if (visible) { // Asking the app to show up
			
			if (!parameters.isValid()) { // Full connection parameters are not present
				if (!promptForConnectionParameters(mainPanel)){
					return;
				}
			}
			
			// Load the window icon from the server
			assignIconFromServer();
			
			mainPanel.initialize(parameters, parameters.isValid());
			
			initSynaMan();
			
			// Center this window
			FileUtil2.centerOnParent(this, (Container) null);

			// Connect to the server
			mainPanel.connectToServer();
			
			// Start the FileSyncer module
			FileSyncer syncer = FileSyncer.getInstance(null);
			syncer.start();
		}
		
		super.setVisible(visible);
	}
	
	private void makeConnectionsGullible()
	{
		try {
			TrustAllSsl t = new TrustAllSsl();
			t.disableSslValidation(null);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}

	private static void installLnF() {
		String lnfName = null;
		try {
			if (lnfName == null)
				lnfName = UIManager.getSystemLookAndFeelClassName();

			UIManager.setLookAndFeel(lnfName);
		} catch (Exception e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
	}
	
	/**
	 * Create a main frame menu 
	 */
	private void createMainMenu() {
		
		setTitle(titleText);
		
		jMenuFile.setText(StringDecoder.decode(""));
		jMenuFileExit.setText(StringDecoder.decode(""));
		mnuViewConsole.setText(StringDecoder.decode(""));
		
		jMenuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitSynaManClient();
			}
		});
		mnuViewConsole.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LogConsole.getInstance().showMe();
			}
		});
		
		jMenuHelp.setText(StringDecoder.decode(""));
		jMenuHelpAbout.setText(StringDecoder.decode(""));
		
		
		jMenuFile.add(mnuViewConsole);
		jMenuFile.add(jMenuFileExit);
		jMenuHelp.add(jMenuHelpAbout);
		jMenuBar1.add(jMenuFile);
		setJMenuBar(jMenuBar1);
	}
    
	/**
	 * This method cleans up the cache and exits this program  
	 */
	protected void exitSynaManClient() {
		
		
		FileSyncer loader = FileSyncer.getInstance(null);
		loader.cleanCache(false);
		
		System.exit(0);
	}
	
	/**
	 * Creates the application from the command line arguments
	 */
	private SynaManClientApp(String args[]) {
		super();
		jMenuFileExit = new JMenuItem();
		jMenuHelp = new JMenu();
		jMenuHelpAbout = new JMenuItem();
		
		this.mnuViewConsole = new JMenuItem();
		parameters = new Credentials();
		
		loadPropertiesIfAvailable();
		
		// Initialize the log console
		LogConsole guiLog = LogConsole.getInstance();
		
		// The main panel is added to the frame later
		
		mainPanel = new SynaManClientPanel(this, true);
		
        // Process input parameters
        
        int i = 0;
        
        String token = null;
        while ( i < args.length) {
        	if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
        		titleText = args[++i];
        	}
        	
        	if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
        		token = args[i+1];
        	}
        	i++;
        }
        
        if (token != null){
        	parameters.applyToken(token);
        }
 
        configureDebugLogging();
	}

	/**
	 * Enables the debug logging on the comma separated classes named by a system property
	 */
	private void configureDebugLogging() {
        String debugClasses = System.getProperty(StringDecoder.decode(""));
        
        if (debugClasses == null || debugClasses.isEmpty()) {
        	return;
        }
        
        Tokenizer classes = new Tokenizer(debugClasses, ',', false);
        Iterator<?> iterator = classes.iterator();
        while (iterator.hasNext()) {
        	String className = (String) iterator.next();
        	Logger logger = Logger.getLogger(className);
        	logger.setLevel(Level.DEBUG);
        	System.out.println(StringDecoder.decode("")+className);
        }
	}


	/**
	 * Adds the main panel and the main menu to the frame.
	 */
	private void initSynaMan() {
        getContentPane().add(mainPanel);
        createMainMenu();
        pack();
	}

	/**
	 * Loads an icon image from the server and, if found, assigns it as this app's icon
	 */
	private void assignIconFromServer() {
		if (parameters==null || parameters.getBaseUrl() == null) 
			return; // this is true, if we don't know who the server is
		
		try {
			String appVersionName = StringDecoder.decode("");
			
			String bigIconUrl = parameters.getBaseUrl().toString() + appVersionName;
			URL bigIconLocation;
			bigIconLocation = new URL(bigIconUrl);
			
			if (bigIconLocation == null) return;
			
			IconCache iconCache = IconCache.getInstance();
			iconCache.cacheIcon(bigIconLocation);
			
			ImageIcon bigIcon = IconCache.getInstance().getIcon("" + appVersionName);
			if (bigIcon == null) return;
			
			setIconImage(bigIcon.getImage());
			
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
        
	}
	
	/**
	 * Shows a modal Authentication dialog and get login parameters from the user
	 * @param validator is calling object can validate user entered credentials
	 * @return true, if login parameters were obtained, false otherwise.
	 */
	private boolean promptForConnectionParameters(CredentialValidator validator) {
				
		AuthenticationDialog dialog = new AuthenticationDialog(this, validator);
		boolean saveCredentials = Preferences.userRoot().get(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))?true:false;
		
		parameters.setSecure(saveCredentials);
		if (saveCredentials) {
			try {
				parameters.setBaseUrl(new URL(Preferences.userRoot().get(StringDecoder.decode(""),"")));
			} catch (MalformedURLException e) {
				// ignore invalid URL
			}
				
			parameters.setSessionToken(Preferences.userRoot().get(StringDecoder.decode(""),""));
			
			String temp = Preferences.userRoot().get(StringDecoder.decode(""),"");
			String pass = "";
			if (temp != null && temp.length() > 16) {
				pass = FileUtils.decryptString(temp, 16);
			}
			parameters.setHostName(pass);
		}
		
		parameters.getRequestHeaders().setEnabled(false);
		
		if (!dialog.doModal(parameters)) {
			exitSynaManClient(); // the user cancelled this request, so quit.
			return false;
		}
		
		if (parameters.isSecure()) {
	        Preferences.userRoot().put(StringDecoder.decode(""), parameters.getBaseUrlString(false));
			Preferences.userRoot().put(StringDecoder.decode(""), parameters.getSessionToken());
			Preferences.userRoot().put(StringDecoder.decode(""), FileUtils.encryptString(parameters.getHostName(), 16));
			
			Preferences.userRoot().put(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			Preferences.userRoot().put(StringDecoder.decode(""), "");
			Preferences.userRoot().put(StringDecoder.decode(""), "");
			Preferences.userRoot().put(StringDecoder.decode(""), "");
			Preferences.userRoot().put(StringDecoder.decode(""), "");
		}
		
		return true;
	}
	
	/** Overridden so we can exit when window is closed */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitSynaManClient();
		}
	}

	public static void main(String[] args) {
		new SynaManClientApp(args).setVisible(true);
	}
}
