package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtil2;
import com.velronia.common.config.XmlBuilder;
import com.velronia.common.config.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

/**
 * Encapsulates email related settings and keeps them in a config file under
 * the home directory.
 */
public class EmailSettings {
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

	public EmailSettings() {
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
			boundary = xml.getText(BOUNDARY_KEY).equals(StringDecoder.decode(EMPTY_KEY_C));
			enabled = xml.getText(ENABLED_KEY).equals(StringDecoder.decode(EMPTY_KEY_C));
			server = xml.getText(EMPTY_KEY_B);
			timestamp = FileUtil2.toLong(xml.getText(EMPTY_KEY_A), 0);
			email = xml.getText(EMAIL_KEY);
			port = FileUtil2.parseIntOrDefault(xml.getText(PORT_KEY), 0);
			extra = xml.getText(EMPTY_KEY_A);
			return true;
		} else {
			return false;
		}
	}

	public boolean save() {
		File file = getFile();

		XmlBuilder xml = new XmlBuilder(StringDecoder.decode(""));
		xml.addBooleanElement(BOUNDARY_KEY, boundary);
		xml.addBooleanElement(ENABLED_KEY, enabled);
		xml.addTextElement(EMPTY_KEY_B, server);
		xml.addLongElement(EMPTY_KEY_A, timestamp);
		xml.addTextElement(EMAIL_KEY, email);
		xml.addLongElement(PORT_KEY, port);

		xml.addTextElement(EMPTY_KEY_A, extra);

		return xml.save(file);
	}

	public void setTimestamp(long ts) {
		this.timestamp = ts;
	}

	public long getTimestamp() {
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
		return new File(ServerConfig.getInstance().getHomeDirPath(), StringDecoder.decode(""));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getExtra() {
		return extra;
	}

	public void setBoundary(boolean boundary) {
		this.boundary = boundary;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
