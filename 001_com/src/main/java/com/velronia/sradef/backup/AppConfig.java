/*
 * Loads one properties file from the configured folder into a lazily created singleton and exposes
 * its settings through getters. The constructor runs loadProperties once, which fills the typed
 * fields and keeps the raw Properties object for getProperty and getDomainSuffix. Nothing reloads
 * the file afterwards, so changes on disk take effect only in a new process.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class AppConfig {
	private String licenseSerial;
	private String backupPath;
	private String region;
	private String language;
	private String version;
	private String supportPhone;
	private String licenseKey;
	private String proxyHost;
	private String companyName;
	private String dbPassword;
	private String mailHost;
	private String smtpPort;
	private String dataDir;
	private String adminEmail;
	private String dbUser;
	private String serverUrl;
	private String homeUrl;
	private String timeZone;
	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static AppConfig	instance = null;
	/**
	 * Stays empty when the file is missing, so getProperty then returns "" for every key.
	 */
	private Properties	properties;
	private String installPath;
	
	
	/**
	 * @return the licenseKey
	 */
	public String getLicenseKey() {
		return licenseKey;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	
	
	/**
	 * The first call builds the instance, and that construction reads the file; later calls return
	 * the same object.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}
	
	private AppConfig (){
		loadProperties();
	}
	
	/**
	 * @return the serverUrl
	 */
	public String getServerUrl() {
		return serverUrl;
	}
	
	/**
	 * @return the installPath
	 */
	public String getInstallPath() {
		return installPath;
	}
	
	/**
	 * @return the timeZone
	 */
	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * @return the homeUrl
	 */
	public String getHomeUrl() {
		return homeUrl;
	}

	/**
	 * @return the dbPassword
	 */
	public String getDbPassword() {
		return dbPassword;
	}
	
	public String getLanguage (){
		return language;
	}
	
	
	/**
	 * Two outcomes: if the file exists, every field is set, using "" for absent keys. If it is
	 * missing, only a log line is written and the typed fields stay null, so getters such as
	 * getVersion return null while getProperty returns "".
	 */
	private void loadProperties (){
		// The file path joins the config folder and a decoded file name as plain strings, with no
		// separator added between them.
		File fleCfgFile = new File (StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		properties = new Properties();
		if (fleCfgFile.exists()) {
			try {
				FileReader fr = new FileReader(fleCfgFile);
				properties.load(fr);
			} catch (IOException e) {
				// A read failure is logged with code 40000 and does not stop the method; the
				// fields below are still read from whatever was loaded, falling back to "".
				LoggingFW.logException(40000, AppConfig.this, e.getMessage(), e);
			}
			
			installPath = properties.getProperty(StringDecoder.decode(""), "");		// Installation path
			dataDir = properties.getProperty(StringDecoder.decode(""), "");
			mailHost = properties.getProperty(StringDecoder.decode(""), "");
			dbUser = properties.getProperty(StringDecoder.decode(""), "");
			smtpPort = properties.getProperty(StringDecoder.decode(""), "");
			companyName = properties.getProperty(StringDecoder.decode(""), "");
			licenseKey = properties.getProperty(StringDecoder.decode(""), "");
			homeUrl = properties.getProperty(StringDecoder.decode(""), "");
			adminEmail = properties.getProperty(StringDecoder.decode(""), "");
			serverUrl = properties.getProperty(StringDecoder.decode(""), "");
			dbPassword = properties.getProperty(StringDecoder.decode(""), "");
			timeZone = properties.getProperty(StringDecoder.decode(""), "");
			proxyHost = properties.getProperty(StringDecoder.decode(""), "");
			region = properties.getProperty(StringDecoder.decode(""), "");
			language = properties.getProperty(StringDecoder.decode(""), "");
			version = properties.getProperty(StringDecoder.decode(""), "");
			backupPath = properties.getProperty(StringDecoder.decode(""), "");
			licenseSerial = properties.getProperty(StringDecoder.decode(""), "");
			supportPhone = properties.getProperty(StringDecoder.decode(""), "");
			// Returns early so the missing-file log in the else branch runs only when the file
			// does not exist.
			return;
			
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}
	
	/**
	 * @return the mailHost
	 */
	public String getMailHost() {
		return mailHost;
	}
	
	/**
	 * @return the backup path
	 */
	public String getBackupPath (){
		return backupPath;	
	}
	

	/**
	 * @return the dbUser
	 */
	public String getDbUser() {
		return dbUser;
	}

	/**
	 * @return the supportPhone
	 */
	public String getSupportPhone() {
		return supportPhone;
	}


	/**
	 * @return the proxyHost
	 */
	public String getProxyHost() {
		return proxyHost;
	}
	
	/**
	 * Reads the raw properties directly, with "" as the default for an absent key.
	 */
	public String getProperty (String key){
		return properties.getProperty(key, "");
	}

	/**
	 * @return the suffix of the domains that the sites are given under this server's own domain
	 */
	public String getDomainSuffix() {
		// Not a field loaded at startup; each call reads the "domainSuffix" key through
		// getProperty, so it yields "" when the key is absent.
		return getProperty("domainSuffix");
	}

	/**
	 * @return the smtpPort
	 */
	public String getSmtpPort() {
		return smtpPort;
	}

	/**
	 * @return the adminEmail
	 */
	public String getAdminEmail() {
		return adminEmail;
	}

	/**
	 * @return the companyName
	 */
	public String getCompanyName() {
		return companyName;
	}

	/**
	 * @return the licenseSerial
	 */
	public String getLicenseSerial() {
		return licenseSerial;
	}
	
	/**
	 * @return the dataDir
	 */
	public String getDataDirectory() {
		return dataDir;
	}

	/**
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}
	
	
	
}
