/*
 * Keeps JVM system properties in step with a properties file. reloadSettings (and load) copies the
 * whole file into the system properties and then stores the load time, in milliseconds, under
 * timestampKey. registerReloadListener (and apply) adds a watchdog probe that calls
 * reloadIfModified on each check; it reloads only when the file was modified after that stored
 * time. getSetting and setSetting read the file again on every call instead of using the system
 * properties. The file location is static, so setSettingsFile must run before load for every
 * instance to use another file.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.watchdog.HangMonitor;
import com.velronia.watchdog.Probe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class HardcodedProperties {
	/**
	 * Static, so one location is shared by all instances; setSettingsFile replaces it for every
	 * one of them.
	 */
	private static File settingsFile = new File("", unnamed.D.k(""));
	/**
	 * System property key under which loadSystemProperties stores the load time as decimal
	 * milliseconds; isSettingsModified and formatTimestamp parse it back.
	 */
	private static String timestampKey = "";

	/**
	 * Determines if the settings file exists
	 * 
	 * @return true if the settings file exists
	 */
	public boolean isSettingsFilePresent() {
		return settingsFile.exists();
	}

	/**
	 * Reloads the settings from the settings file irrespective of whether they have
	 * been changed or not.
	 */
	public void reloadSettings() {
		// With the settings file missing, nothing is loaded and any values an earlier load put
		// into the system properties stay as they are; a second file is only checked so that its
		// presence can be logged.
		if (!isSettingsFilePresent()) {
			if (new File("", unnamed.D.k("")).exists())
				LoggingFW.log(30000, this, unnamed.D.k(""));
			return;
		}
		loadSystemProperties();
	}

	public static void setSettingsFile(File settingsFile) {
		HardcodedProperties.settingsFile = settingsFile;
	}

	/**
	 * Determines whether the setting has been modified since the setting file was
	 * loaded last.
	 * 
	 * @return true if setting is different that what's in memory
	 */
	private boolean isSettingsModified() {
		if (!settingsFile.exists())
			return false;
		try {
			// If the stored stamp is not a number, parsing throws, the failure is logged and the
			// method reports no change, so automatic reloads depend on an earlier successful load
			// having written the stamp.
			long timeLoaded = Long.parseLong(System.getProperty(timestampKey, ""));
			// Strictly later counts as modified: a file stamped 1000 against a load stamp of 900
			// reloads, and equal times do not.
			if (settingsFile.lastModified() > timeLoaded)
				return true;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.D.k("") + t.getMessage());
		}
		return false;
	}

	/**
	 * Reads the specified setting from the settings file
	 * 
	 * @param setting
	 * @return null if the key does not exists, else associated value
	 */
	public String getSetting(String setting) {
		// Nothing is cached: every call opens and parses the whole file, and null covers a missing
		// file, a read failure and an absent key alike.
		Properties props = new Properties();
		if (!isSettingsFilePresent())
			return null;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(settingsFile));
			props.load(is);
			is.close();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.D.k("") + t.getClass().getName() + unnamed.D.k("") + t.getMessage());
			return null;
		}
		return props.getProperty(setting);
	}

	/**
	 * Sets the specified setting in the store and updates the settings file
	 * immediately. Note that to get the setting use getSetting method. Retrieving
	 * it using System.getProperty might return old value irrespective of what's been
	 * set in this method.
	 * 
	 * @param setting
	 * @param newValue
	 * @param addToSystemProperties
	 *            if true then system property with key will also be updated
	 * @return true if the new setting was updated successfully else false.
	 */
	public boolean setSetting(String setting, String newValue, boolean addToSystemProperties) {
		Properties props = new Properties();
		// Existing keys are read first so that writing back keeps them; with no file the set
		// starts empty and the write creates a file holding just this key.
		if (isSettingsFilePresent()) {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(settingsFile));
				props.load(is);
				is.close();
			} catch (Throwable t) {
				LoggingFW.log(40000, this, unnamed.D.k("") + t.getClass().getName() + unnamed.D.k("") + t.getMessage());
				// A read failure returns before any write, so a file that could not be parsed is
				// never overwritten with a partial set.
				return false;
			}
		}
		props.setProperty(setting, newValue);
		// The system property is set before the file is written, so it keeps the new value even
		// when the write below fails and false is returned.
		if (addToSystemProperties)
			System.setProperty(setting, newValue);
		try {
			// Opening the stream truncates the file, and store then writes every key of the merged
			// set again.
			OutputStream os = new FileOutputStream(settingsFile);
			props.store(os, unnamed.D.k(""));
			os.close();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.D.k("") + t.getClass().getName() + unnamed.D.k("") + t.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Loads the system properties from the settings file
	 */
	private void loadSystemProperties() {
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(settingsFile));
			// Loading into the live system properties merges: keys present in the file overwrite,
			// while keys removed from the file keep their old values.
			System.getProperties().load(is);
			is.close();
			// The stamp is written only after a successful read; after an IOException the old
			// stamp stays, so the probe keeps seeing the file as modified and retries on the next
			// check.
			System.setProperty(timestampKey, System.currentTimeMillis() + "");
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, unnamed.D.k(""));
		}
	}

	/**
	 * Returns the time the settings were last loaded in a human friendly string.
	 */
	public String formatTimestamp() {
		try {
			long timeLoaded = Long.parseLong(System.getProperty(timestampKey, ""));
			// Any failure, including a stamp that was never set, is logged and gives an empty
			// string.
			return FileUtil2.formatTimeMillis(timeLoaded);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.D.k("") + t.getMessage());

		}
		return "";
	}

	public void registerReloadListener() {

		// Each call adds another probe, so calling this twice makes every check reload-test twice;
		// the probe ignores its force flag.
		HangMonitor.getInstance().addProbe(new Probe() {

			@Override
			public void runCheck(boolean force) {
				reloadIfModified();

			}

			@Override
			public String getName() {
				return unnamed.D.k("");
			}
		});
	}

	/**
	 * Loads the settings file into the system properties.
	 */
	public void load() {
		reloadSettings();
	}

	/**
	 * Keeps the system properties in step with the settings file from now on.
	 */
	public void apply() {
		registerReloadListener();
	}

	public static File getSettingsFile() {
		return settingsFile;
	}

	/**
	 * Reloads the settings from the settings if they have been modified on the file
	 * system
	 * 
	 * @return true if settings were reloaded else false
	 */
	public boolean reloadIfModified() {
		// The file is re-read only when its modification time is newer than the stored load stamp.
		if (!isSettingsModified())
			return false;
		loadSystemProperties();
		return true;
	}

}
