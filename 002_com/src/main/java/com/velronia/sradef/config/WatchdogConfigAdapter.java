/*
 * Keeps watchdog settings in an XML file in StaticConfig's configuration folder. The constructor
 * reads the file through load; the getters and setters change only the in-memory fields; save
 * writes every field back with XmlWriter. Nothing reaches disk until save is called. A failed load
 * leaves the fields at their declared defaults, with boundary true.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

/**
 * Encapsulates the watchdog settings (whether it is on, the server watched, the
 * address notified, the report key and when it was last verified) and keeps them
 * in a config file under the configuration folder.
 */
public class WatchdogConfigAdapter {
	/**
	 * Stays true when no file could be loaded, because load is the only place that overwrites it
	 * from disk.
	 */
	private boolean		boundary	= true;
	private static final String	BOUNDARY_KEY	= "boundary";
	private static final String	EMAIL_KEY		= "nEmail";
	private static final String	ENABLED_KEY		= "enabled";
	private static final String	PORT_KEY		= "port";
	private static final String	EMPTY_KEY_A		= "";
	private static final String	EMPTY_KEY_B		= "";
	private static final String	EMPTY_KEY_C		= "";

	private int		port;
	private String		email;
	private boolean		enabled;
	private String		server;
	private boolean		loaded;
	private long		timestamp;
	private String		extra;

	public WatchdogConfigAdapter() {
		// loaded records whether the file was read; when it was not, email is set to EMPTY_KEY_C
		// rather than left null.
		loaded = load();
		if (!loaded) {
			email = EMPTY_KEY_C;
		}
	}

	/**
	 * Loads the email settings from hard disk.
	 */
	protected boolean load() {
		File file = getFile();
		// A missing file returns false without logging; only an open failure is logged.
		if (!file.exists()) {
			return false;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode(EMPTY_KEY_B) + ex.getMessage());
			return false;
		}
		XmlConfig xml = new XmlConfig(in);
		if (xml.isLoaded()) {
			// Both flags are true only when the stored text equals the decoded constant exactly.
			boundary = xml.getNodeValue(BOUNDARY_KEY).equals(StringDecoder.decode(EMPTY_KEY_C));
			enabled = xml.getNodeValue(ENABLED_KEY).equals(StringDecoder.decode(EMPTY_KEY_C));
			server = xml.getNodeValue(EMPTY_KEY_B);
			// Text that cannot be parsed falls back to 0 for the timestamp and the port instead of
			// failing the load.
			timestamp = FileUtil2.parseLongWithFallback(xml.getNodeValue(EMPTY_KEY_A), 0);
			email = xml.getNodeValue(EMAIL_KEY);
			port = FileUtil2.parseIntOrDefault(xml.getNodeValue(PORT_KEY), 0);
			extra = xml.getNodeValue(EMPTY_KEY_A);
			return true;
		} else {
			return false;
		}
	}

	public boolean save() {
		File file = getFile();

		// The whole document is rebuilt from the fields on each save, so file content not held in
		// a field is not kept.
		XmlWriter xml = new XmlWriter(StringDecoder.decode(""));
		xml.addBooleanElement(BOUNDARY_KEY, boundary);
		xml.addBooleanElement(ENABLED_KEY, enabled);
		xml.addTextElement(EMPTY_KEY_B, server);
		xml.addLongElement(EMPTY_KEY_A, timestamp);
		xml.addTextElement(EMAIL_KEY, email);
		xml.addLongElement(PORT_KEY, port);

		xml.addTextElement(EMPTY_KEY_A, extra);

		// Returns the savePretty result so callers can tell whether the file was written.
		return xml.savePretty(file);
	}

	public void setLastVerificationDate(long ts) {
		this.timestamp = ts;
	}

	public long getLastVerificationDate() {
		return timestamp;
	}

	/**
	 * Returns the email address.
	 */
	public String getEmail() {
		return email;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getServer() {
		return server;
	}

	public boolean isBoundary() {
		return boundary;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	protected File getFile() {
		// Calling this creates the StaticConfig singleton if it does not exist yet, which reads
		// the main settings file.
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getReportKey() {
		return extra;
	}

	public void setBoundary(boolean boundary) {
		this.boundary = boundary;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setReportKey(String extra) {
		this.extra = extra;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
