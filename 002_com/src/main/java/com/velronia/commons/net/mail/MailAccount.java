/*
 * Holds the settings of one mail account and turns them into a connection string and a Properties
 * set for opening a mail session. The constructors and setters fill the fields. isValid and
 * isLoginReady check them. toConnectionString and toProperties only read them, and choose what to
 * emit from protocol, securityMode and authMode.
 */
package com.velronia.commons.net.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

public class MailAccount {

	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_SSL = 1;
	public static final int SECURITY_STARTTLS = 2;

	public static final char PROTOCOL_POP = 'P';
	public static final char PROTOCOL_IMAP = 'I';

	private String userName = null;
	private String password = null;
	/**
	 * Zero means unset, and only PROTOCOL_POP or PROTOCOL_IMAP pass isValid.
	 */
	private char protocol = 0;
	private int port = 0;
	private int timeout = 0;
	/**
	 * Holds one of the SECURITY_ constants; toProperties treats any value other than SSL or
	 * STARTTLS like SECURITY_NONE.
	 */
	private int securityMode = 0;
	/**
	 * toProperties handles 1 and 2 specially; any other value adds no authentication entries.
	 */
	private int authMode = 0;

	private String host = null;

	private String emailAddress = null;
	private String replyAddress = null;
	private String displayName = null;
	private String remoteHost = null;
	private String folderName = null;

	private boolean verbose = false;
	private boolean enabled;

	/**
	 * Applied last by toProperties, so its keys replace any entries built before them.
	 */
	private Properties extraProperties = null;

	public MailAccount() {
		enabled = true;
	}

	/**
	 * The host name also seeds remoteHost and the email address also seeds replyAddress; unlike
	 * the no-argument constructor, this leaves enabled false.
	 */
	public MailAccount(String userName, int port, String folderName, String emailAddress, String hostName, String displayName,
			char protocol, int timeout, int securityMode, int authMode) {

		this.userName = userName;
		this.password = userName;
		this.port = port;
		this.timeout = timeout;
		this.protocol = protocol;
		this.emailAddress = emailAddress;
		this.replyAddress = emailAddress;
		this.host = hostName;
		this.remoteHost = hostName;
		this.securityMode = securityMode;
		this.displayName = displayName;
		this.authMode = authMode;
		this.folderName = folderName;
	}

	/**
	 * Checks only password and timeout, not the fields isValid checks, so an account may pass one
	 * test and fail the other.
	 */
	public boolean isLoginReady(){
		return password != null && !password.isEmpty() && timeout > 0;  
	}
	
	public char getProtocol() {
		return protocol;
	}

	public String getPassword() {
		return password;
	}

	public String getUserName() {
		return userName;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getSecurityMode() {
		return securityMode;
	}

	public String getHost() {
		return host;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public Properties getExtraProperties() {
		return extraProperties;
	}

	/**
	 * A default-constructed account fails here on several counts: userName is null, port is 0 and
	 * protocol is 0.
	 */
	public boolean isValid() {
		if (userName == null || userName.isEmpty() ||
				port <= 0 || (protocol != PROTOCOL_POP && protocol != PROTOCOL_IMAP) || emailAddress == null || emailAddress.isEmpty()
				|| host == null || host.isEmpty())
			return false;
		else
			return true;
	}

	public String toConnectionString() {

		String s = userName + "" + port;
		String prefix;
		String h;
		String e;

		// The prefix depends first on the protocol, then on whether securityMode is STARTTLS; SSL
		// and NONE share the same prefix.
		if (protocol == PROTOCOL_IMAP) {
			prefix = "";
			if (securityMode == SECURITY_STARTTLS)
				prefix = "";
		} else {
			prefix = "";
			if (securityMode == SECURITY_STARTTLS)
				prefix = "";
		}

		// Encode the host and the email address, falling back to the raw values
		try {
			// URLEncoder rejects a null string, so host and emailAddress must be set, as isValid
			// requires.
			h = URLEncoder.encode(host, "");
			e = URLEncoder.encode(emailAddress, "");
		} catch (UnsupportedEncodingException ignore) {
			h = host;
			e = emailAddress;
		}

		return prefix + "" + e + "" + h + "" + s;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Builds the connection properties for this account.
	 */
	public Properties toProperties() {

		Properties p = new Properties();
		// One key fragment, chosen by whether authMode is 2, is spliced into the keys below, so
		// the same setting lands under different keys.
		String m = (authMode == 2) ? "" : "";

		// Properties rejects null values, so a null password makes this throw
		// NullPointerException; timeout is stored as its decimal string, e.g. 30000 becomes
		// "30000".
		p.put("" + m + "", password);
		p.put("" + m + "", "" + timeout);
		p.put("" + m + "", "");
		p.put("" + m + "", "");

		if (securityMode == SECURITY_STARTTLS) {

			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");

		} else if (securityMode == SECURITY_SSL) {

			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");

		} else {

			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
			p.put("", "");
		}

		if (authMode == 1){
			
			// For authMode 1 a system property names the handler, and the two extra entries are
			// added only when it matches, ignoring case.
			String oAuthHandlerClassName = System.getProperty("", "");
			if (oAuthHandlerClassName.equalsIgnoreCase("")){
			
				p.put("", "");		
				p.put("", "");
			}
			
			p.put("" + m + "", "");
			
		}
		

		// The system property value is copied in only when it is set and non-empty.
		String s = System.getProperty("");
		if (s != null && s.length() > 0) {
			p.put("" + m + "", s);
		}
		if (verbose) {
			p.put("" + m + "", "");
		}

		// putAll runs last, so extra entries override any key set above.
		if (extraProperties != null && extraProperties.size() > 0) {
			p.putAll(extraProperties);
		}

		return p;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProtocol(char protocol) {
		this.protocol = protocol;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setSecurityMode(int securityMode) {
		this.securityMode = securityMode;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setExtraProperties(Properties extraProperties) {
		this.extraProperties = extraProperties;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getAuthMode() {
		return authMode;
	}

	public void setAuthMode(int authMode) {
		this.authMode = authMode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setReplyAddress(String replyAddress) {
		this.replyAddress = replyAddress;
	}

	public String getReplyAddress() {
		return replyAddress;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFolderName() {
		return folderName;
	}
}
