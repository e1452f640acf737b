/*
 * Keeps the OAuth server URL, client id, client secret and enabled flag in one lazily created
 * instance. That instance reads an XML file under the server home directory when it is
 * constructed. Setters change only the fields in memory. Changes reach the file only when save
 * writes all four values back through XmlBuilder.
 */
package com.velronia.sradef.config;

import com.velronia.common.config.XmlBuilder;
import com.velronia.common.config.XmlConfig;
import com.velronia.logging.Logger2;
import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class OAuthConfig {

	private boolean enabled;
	/**
	 * The OAuth client ID.
	 */
	private String clientId;

	/**
	 * The OAuth client secret, used together with the client ID.
	 */
	private String clientSecret;

	/**
	 * The OAuth server URL.
	 */
	private String serverUrl;
	
	private final static String CLIENT_ID_KEY = "ClientID";
	private final static String OAUTH_SERVER_URL_KEY = "OAuthServerUrl";
	
	private final static String CLIENT_SECRET_KEY = "ClientSecret";
	
	private final static String ENABLED_KEY = "Enabled";
	
	private static OAuthConfig instance = null;
	
	/**
	 * The path is resolved against ServerConfig's home directory on each call, so load and save
	 * both follow the current home directory.
	 */
	File getConfigFile() {
		return new File(ServerConfig.getInstance().getHomeDirPath(), StringDecoder.decode(""));
	}
	
	private void loadConfig() {
		File f = getConfigFile();
		
		// Without a file, enabled stays false and the string fields stay null until their setters
		// run.
		if (!f.exists()) {
			enabled = false;
			return;
		}
		
		try {
			String xml = FileUtils.readFile(f);
			XmlConfig xc = new XmlConfig(xml);
			serverUrl = xc.getText(OAUTH_SERVER_URL_KEY);
			clientId = xc.getText(CLIENT_ID_KEY);
			clientSecret = xc.getValue(CLIENT_SECRET_KEY);
			String sEnabled = xc.getText(ENABLED_KEY);
			// OAuth is enabled only when the stored text matches the decoded value, ignoring case;
			// any other text disables it.
			enabled = sEnabled.equalsIgnoreCase(StringDecoder.decode(""));
		} catch (IOException ioe) {
			// A read failure is only logged, and the constructor still finishes.
			Logger2.log(40000, this, StringDecoder.decode("")+ f +StringDecoder.decode(""));
		}
	}
	
	public String getClientSecret() {
		return clientSecret;
	}

	public String getClientId() {
		return clientId;
	}

	public void save() {
		XmlBuilder xb = new XmlBuilder(StringDecoder.decode(""));
		xb.addCdataElement(OAUTH_SERVER_URL_KEY, serverUrl);
		xb.addTextElement(CLIENT_ID_KEY, clientId);
		xb.addBooleanElement(ENABLED_KEY, enabled);
		
		// A null secret is written as an empty string; the other values are passed as they are.
		xb.addTextChild(CLIENT_SECRET_KEY, clientSecret == null ? "" : clientSecret);
		xb.writeTo(getConfigFile());
	}
	
	private OAuthConfig() {
		loadConfig();
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	
	/**
	 * The first call creates the instance and reads the file; later calls return that same object.
	 */
	public static OAuthConfig getInstance() {
		if (instance == null) {
			instance = new OAuthConfig();
		}
		return instance;
	}
	
}
