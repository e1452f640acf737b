package com.velronia.server2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.sradef.handlers.HandlerType;

import java.io.File;
import java.io.Serializable;

import unnamed.StringDecoder;

public class AuthEntry implements Serializable {
	
	public String toRecord() {

		return (persistent ? "" : "") + StringDecoder.decode("") + key + StringDecoder.decode("") + type
				+ StringDecoder.decode("") + value;
	}

	public long computeExpiry() {
		File file;
		if ((file = getStateFile()).exists()) {
			int sessionTimeoutInMinutes = FileUtil2.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 5);
			if (file.lastModified() + 60000L * sessionTimeoutInMinutes > System.currentTimeMillis()) {
				return file.lastModified() + 60000L * sessionTimeoutInMinutes;
			}
		}
		return this.expiry;
	}

	public AuthEntry() {
		;
	}
	
	private String value, key;
	private HandlerType type = HandlerType.PRIMARY;
	private boolean persistent;

	/**
	 * Expiry time used when the state file does not extend it. 
	 */
	private transient long expiry; 

	/**
	 * Returns the value corresponding to value.
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set the value for value
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns the value corresponding to key.
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Set the value for key
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof AuthEntry) {
			AuthEntry other = (AuthEntry)obj;
			if (other.key == null) {
				return false;
			}
			return other.key.equals(key);
		}
		return false;
	}

	public AuthEntry(String record) throws InvalidInputException {
		this.parse(record);
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * @return the type that this authentication handles (primary 2fa, secondary 2fa)
	 */
	public HandlerType getType() {
		return type;
	}

	public void setType(HandlerType type) {
		this.type = type;
	}

	private File getStateFile() {
		return new File("", StringDecoder.decode(""));
	}

	public void setExpiry(long l) {
		this.expiry = l;
	}

	/**
	 * Returns the type as a string. 
	 * @return The type as a string
	 */
	public String getTypeName() {
		if (this.type == HandlerType.SECONDARY) {
			return StringDecoder.decode("");
		} else if (this.type == HandlerType.TERTIARY) {
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}

	public void parse(String record) throws InvalidInputException {
		Tokenizer tk = new Tokenizer(record, StringDecoder.decode(""));
		if (tk.countTokens() < 4) {
			throw new InvalidInputException(record + StringDecoder.decode(""));
		}
		try {
			int i = 0;
			this.persistent = tk.getToken(i++).equals("");
			this.key = tk.getToken(i++);
			this.type = HandlerType.valueOf(tk.getToken(i++));
			this.value = tk.getToken(i++);
		} catch (Throwable t) {
			throw new InvalidInputException(t.getMessage());
		}
	}
}
