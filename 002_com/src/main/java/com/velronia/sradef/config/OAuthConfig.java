package com.velronia.sradef.config;

import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 *	To use OAuth for authentication of users, an entity must be registered. When 
 *	registered, a string called appId identifies the entity. Also generated is a "secret" (can be 
 *	considered a password) for the entity. 
 * 
 */
public class OAuthConfig {

	private static final String ENABLED_KEY = "Enabled";
	
	private static final String CLIENT_SECRET_KEY = "ClientSecret";
	private static final String CLIENT_ID_KEY = "ClientID";
	private static final String AUTH_SERVER_URL_KEY = "OAuthServerUrl";

	
	private static OAuthConfig instance = null;

	
	private String clientId;/*Application/Vendor ID for which this server was registered with the auth server*/
	private String clientSecret;
	private String authServerUrl;
	private boolean enabled;

	/**
	 * Accesses OAuthConfig in a singleton manner.
	 * @return
	 */
	public static OAuthConfig getInstance() {
		if ( instance == null ) 
			instance = new OAuthConfig();
		return instance;
	}
	

	/**
	 * This class loads the OAuth Config file. 
	 */
	private OAuthConfig() {
		this.load();
	}
	
	
	/**
	 * On success, fills out the member variables on this object
	 */
	private void load(){
		File file = getConfigFile();
		if(!file.exists()){
			this.enabled = false;
			return;
		}
		try {
			String xml = FileUtil2.readFile( file);
			
			XmlConfig config = new XmlConfig(xml);
			this.authServerUrl = config.getNodeValue(AUTH_SERVER_URL_KEY);
			this.clientId = config.getNodeValue(CLIENT_ID_KEY);
			this.clientSecret = config.getPassword(CLIENT_SECRET_KEY); 
			this.enabled = config.getNodeValue(ENABLED_KEY).equalsIgnoreCase(StringDecoder.decode(""));
			
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") );
		}
		
	}
	
	/**
	 * Returns the file where this Oauth config is stored
	 * Note this does not check if the file exists; its upto the caller to check.
	 * @return
	 */
	File getConfigFile() {
		return new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}
	
	/**
	 * Writes out all the properties set on this object to disk, in its correct location
	 */
	public void saveOAuthConfig(){
		XmlWriter writer = new XmlWriter(StringDecoder.decode(""));
		writer.addCdataElement(AUTH_SERVER_URL_KEY, this.authServerUrl);
		writer.addTextElement(CLIENT_ID_KEY, this.clientId);
		writer.addBooleanElement(ENABLED_KEY,this.enabled);
		writer.addSecretElement(CLIENT_SECRET_KEY, this.clientSecret == null ? "" : this.clientSecret);
		writer.savePretty(this.getConfigFile());
	}

	public String getClientId() {
		return clientId;
	}
	public void setClientId(String appId) {
		this.clientId = appId;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public void setClientSecret(String secret) {
		this.clientSecret = secret;
	}
	public String getAuthServerUrl() {
		return authServerUrl;
	}
	public void setAuthServerUrl(String authServerUrl) {
		this.authServerUrl = authServerUrl;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}	

}
