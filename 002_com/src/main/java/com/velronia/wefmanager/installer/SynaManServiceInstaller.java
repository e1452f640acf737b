/*
 * Supplies a ServiceInstaller with service name, description, executable name, log path, options
 * and a loader class path, taken from a Properties object loaded from a settings file, with a
 * default for each missing key. main creates an installer, loads the settings, then dispatches on
 * its first argument to install, uninstall, or print the install or uninstall command line; with
 * no arguments it only prints a message. The getters read the settings field, so loadSettings must
 * run before any of them, or settings is null.
 */
package com.velronia.wefmanager.installer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class SynaManServiceInstaller extends ServiceInstaller {

	/**
	 * Created in loadSettings; it stays empty when the settings file does not exist, so every
	 * getter then returns its default.
	 */
	private Properties settings;
	
	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#getStartClass()
	 */
	@Override
	protected String getStartClass() {return "";}

	/**
	 * Load the settings.
	 */
	private void loadSettings() {
		settings = new Properties();
		
		File f = new File("", StringDecoder.decode(""));
		if (!f.exists()) return;
		
		FileReader fr;
		try {
			// An IOException from opening or loading is logged at level 40000 and not rethrown, so
			// the installer goes on with whatever keys were loaded before the failure, or none.
			fr = new FileReader(f);
			settings.load(fr);
			fr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#getStopClass()
	 */
	@Override
	protected String getStopClass() {return "";}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#getServiceDescription()
	 */
	@Override
	protected String getServiceDescription() {
		return settings.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#getServiceExeFileName()
	 */
	@Override
	protected String getServiceExeFileName() {
		return settings.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#getClassPathForLoader()
	 */
	@Override
	protected String getClassPathForLoader() throws VelroniaException {
		File f = new File(settings.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		// A missing folder, or one listFiles cannot list (it returns null when the path is not a
		// directory or on an I/O error), is logged and gives an empty class path instead of an
		// exception.
		if (!f.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+f.getAbsolutePath()+StringDecoder.decode(""));
			return "";
		}
		File[] files = f.listFiles();
		if (files == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return "";
		}

		// Simply glue them together
		StringBuffer sb = new StringBuffer();
		// Only files whose lowercased name ends with the suffix are kept, joined by the separator
		// with none before the first; for matching files a, b and c the result is a, separator, b,
		// separator, c, in the order listFiles returns, which it does not guarantee.
		for (int i=0; i<files.length; i++) {
			if (!files[i].getName().toLowerCase().endsWith(StringDecoder.decode(""))) continue;
			String s = files[i].getAbsolutePath();
			if (sb.length() == 0) sb.append(s);
			else sb.append(StringDecoder.decode("")).append(s);
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#ensureJARFileExists()
	 */
	@Override
	protected void ensureJARFileExists() {
	}
	
	
    public static void main(String[] args) {
    	if (args.length == 0) System.out.println(StringDecoder.decode(""));
    	else {
    		SynaManServiceInstaller installer = new SynaManServiceInstaller();
    		installer.loadSettings();
    		
    		try {
    			// Arguments are compared ignoring case, and one that matches none of the four
    			// options does nothing. Any Throwable from the chosen action is caught and logged,
    			// so main returns normally.
    			if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) installer.installService(true);
    			else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) installer.uninstallService();
    			else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
    				StringBuffer sb = new StringBuffer();
    				installer.buildCommandLineForInstall(sb, StringDecoder.decode(""));
    				System.out.println(sb.toString());
    			} else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
    				StringBuffer sb = new StringBuffer();
    				installer.buildCommandLineForUninstall(sb, StringDecoder.decode(""));
    				System.out.println(sb.toString());
    			}
    			
    		} catch (Throwable t) {
    			LoggingFW.log(40000, StringDecoder.decode(""), t.getMessage(), t);
    		}
    		
    	}
    }

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#getServiceName()
	 */
	@Override
	protected String getServiceName() {
		return settings.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#buildOptionsString()
	 */
	@Override
	protected String buildOptionsString(String serverHome) {
		// Calls the inherited two-argument overload, passing the loaded settings along with the
		// server home.
		return this.buildOptionsString(serverHome, settings);
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.util.ServiceInstaller#getLogPath()
	 */
	@Override
	protected String getLogPath() {
		// getAbsolutePath resolves a relative path from the settings against the JVM's working
		// directory.
		return new File(settings.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))).getAbsolutePath();
	}
}
