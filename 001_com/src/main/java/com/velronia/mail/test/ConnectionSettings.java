/*
 * Holds the host, port, credentials, mode, authentication type, protocol and timeout for one mail
 * server connection. It turns them into two forms: a query string from buildQuery and a Properties
 * object from buildProperties. Both builders read the fields when they are called, so any setters
 * must run before building. isValid checks the fields that buildQuery relies on. isComplete checks
 * the display name and timeout that buildProperties copies.
 */
package com.velronia.mail.test;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Settings pertaining to connection with a server
 * 
 */

public class ConnectionSettings {

	/**
	 * isValid accepts only these two mode codes, so the zero char left by the no-argument
	 * constructor fails validation.
	 */
	public static final char MODE_POP = 'P';
	public static final char MODE_IMAP = 'I';

	/**
	 * Both authType and protocol are compared against TYPE_ONE and TYPE_TWO; any other value,
	 * PROTOCOL_NONE included, takes the fallback branches.
	 */
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int PROTOCOL_NONE = 0;

	/** Host name of the email server */
	private String host, proxyHost = null;
	/** Port number */
	private int port;
	/** POP or IMAP */
	private char mode;
	/** Account to connect to */
	private String username, userAlias;
	/**
	 * defaultPassword changes only through its own setter, so it keeps the constructor's password
	 * after setPassword replaces password.
	 */
	private String password, defaultPassword;
	private String realm;

	private int authType;

	/** Only the no-argument constructor enables the settings */
	private boolean enabled, verbose = false;

	/**
	 * The full constructor sets this to the host; buildProperties copies it into the properties,
	 * and isComplete requires it to be non-empty.
	 */
	private String displayName;

	private int protocol;

	/**
	 * buildProperties writes this as decimal text, so 30000 becomes "30000".
	 */
	private int timeoutMillis;

	private Properties extraProperties;

	/**
	 * All other fields stay at Java defaults (null strings, port 0, mode 0), so isValid returns
	 * false until host, port, mode, username and password are set.
	 */
	public ConnectionSettings() {
		super();
		enabled = true;
	}

	/**
	 * The username, host and password are also copied into userAlias, displayName and
	 * defaultPassword, so later setters on the originals leave these copies unchanged.
	 */
	public ConnectionSettings(String host, int port, String proxyHost, String username, String password, String realm, char mode, int timeout, int authType, int protocol) {
		super();
		this.host = host;
		this.displayName = host;
		this.port = port;
		this.timeoutMillis = timeout;
		this.mode = mode;
		this.username = username;
		this.userAlias = username;
		this.password = password;
		this.defaultPassword = password;
		this.authType = authType;
		this.realm = realm;
		this.protocol = protocol;
		this.proxyHost = proxyHost;
	}

	public String getRealm() {
		return realm;
	}

	/*
	 * Checks that host, port, mode, user name and password are set.
	 */
	public boolean isValid() {
		// For example, a port of 0 or a mode of 'X' returns false even when every other field is
		// filled.
		if (host == null || host.isEmpty() || port <= 0 || (mode != MODE_POP && mode != MODE_IMAP) || username == null || username.isEmpty() || password == null || password.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds a query string to be used in connecting to a server, made of a
	 * prefix chosen by mode and authentication type, the URL-encoded user name
	 * and password, and the host and port. The raw user name and password are
	 * used when encoding fails.
	 */
	public String buildQuery() {
		String v1;

		// v2 is the host and port joined by a decoded separator, and it ends the query.
		String v2 = host + StringDecoder.decode("") + port;

		// The prefix is chosen first by mode and then by authType; any mode other than MODE_IMAP,
		// an unset mode included, takes the second branch.
		if (mode == MODE_IMAP) {
			v1 = "";
			if (authType == TYPE_TWO)
				v1 = "";
		} else {
			v1 = "";
			if (authType == TYPE_TWO)
				v1 = "";
		}

		String z;
		String u;
		// Both values are encoded in one try block, so if either call throws, both fall back to
		// their raw values together.
		try {
			z = URLEncoder.encode(this.password, "");
			u = URLEncoder.encode(this.username, "");
		} catch (UnsupportedEncodingException e1) {
			z = password;
			u = username;
		}
		// The parts follow a fixed order: prefix, user name, password, then host and port, with a
		// decoded separator between each.
		return v1 + StringDecoder.decode("") + u + StringDecoder.decode("") + z + StringDecoder.decode("") + v2;
	}

	/**
	 * Builds a properties object suitable to be used with mail
	 */
	public Properties buildProperties() {
		Properties p = new Properties();
		// v1 is placed between decoded parts of several keys, so protocol TYPE_TWO changes those
		// key names, while every other protocol keeps the default.
		String v1 = "";
		if (protocol == TYPE_TWO)
			v1 = "";

		p.put(StringDecoder.decode("") + v1 + StringDecoder.decode(""), displayName);
		p.put(StringDecoder.decode("") + v1 + StringDecoder.decode(""), "" + timeoutMillis);

		p.put(StringDecoder.decode("") + v1 + StringDecoder.decode(""), StringDecoder.decode(""));
		p.put(StringDecoder.decode("") + v1 + StringDecoder.decode(""), StringDecoder.decode(""));

		// Exactly one of the three branches adds its fixed entries; any authType other than
		// TYPE_ONE or TYPE_TWO takes the last one.
		if (authType == TYPE_TWO) {
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), "");
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), "");
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));

		} else if (authType == TYPE_ONE) {
			p.put(StringDecoder.decode(""), "");
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), "");
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));

			p.put(StringDecoder.decode(""), StringDecoder.decode(""));

			p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			p.put(StringDecoder.decode(""), StringDecoder.decode(""));

			p.put(StringDecoder.decode(""), StringDecoder.decode(""));

		}
		// Only protocol TYPE_ONE reads this system property with a decoded default, and the inner
		// pair is added only when its value matches a decoded string, ignoring case.
		if (this.protocol == TYPE_ONE) {
			String setting = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (setting.equalsIgnoreCase(StringDecoder.decode(""))) {
				p.put(StringDecoder.decode(""), "");
				p.put(StringDecoder.decode(""), StringDecoder.decode(""));
			}

			p.put(StringDecoder.decode("") + v1 + StringDecoder.decode(""), StringDecoder.decode(""));
		}

		String s;
		// A system property that is present and non-empty is copied under a v1-dependent key; an
		// absent or empty one adds nothing.
		if ((s = System.getProperty(StringDecoder.decode(""))) != null && s.length() > 0) {
			p.put(StringDecoder.decode("") + v1 + StringDecoder.decode(""), s);
		}

		if (this.verbose)
			p.put(StringDecoder.decode("") + v1 + StringDecoder.decode(""), StringDecoder.decode(""));

		// putAll runs last, so any extra entry replaces a key of the same name set above.
		if (extraProperties != null && extraProperties.size() > 0) {
			p.putAll(extraProperties);
		}

		return p;
	}

	public int getAuthType() {
		return authType;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public Properties getExtraProperties() {
		return extraProperties;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getHost() {
		return host;
	}

	public char getMode() {
		return mode;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public int getProtocol() {
		return protocol;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getTimeoutMillis() {
		return timeoutMillis;
	}

	public String getUsername() {
		return username;
	}

	public String getUserAlias() {
		return userAlias;
	}

	/**
	 * For example, a display name of "mail" with a timeout of 0 returns false.
	 */
	public boolean isComplete() {
		return displayName != null && !displayName.isEmpty() && timeoutMillis > 0;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setAuthType(int i) {
		authType = i;
	}

	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setExtraProperties(Properties extraProperties) {
		this.extraProperties = extraProperties;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setMode(char mode) {
		this.mode = mode;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setTimeoutMillis(int timeout) {
		this.timeoutMillis = timeout;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

}
