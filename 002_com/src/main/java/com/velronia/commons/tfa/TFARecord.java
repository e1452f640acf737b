/*
 * Stores one user's second-factor setup: a user id, a TFAType, a data string and an active flag.
 * parse reads four tokens, and deflate joins them back with fixed separators. Equality and hashing
 * use only the user id, so records for the same user collide in sets and maps. getDisabledUntil
 * returns a later time while a state file was modified within a configured number of minutes, and
 * otherwise returns the stored expiry, which is transient and lost on serialization.
 */
package com.velronia.commons.tfa;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;

import java.io.File;
import java.io.Serializable;

import unnamed.StringDecoder;

public class TFARecord implements Serializable {

	public enum TFAType {
		tfaEmail, tfaSms, tfaTotp
	}
	
	public String deflate() {

		// Fields are written in the order parse reads them: the flag, the key, the type's enum
		// name and the value.
		return (persistent ? "" : "") + StringDecoder.decode("") + key + StringDecoder.decode("") + type
				+ StringDecoder.decode("") + value;
	}

	public long getDisabledUntil() {
		File file;
		if ((file = getStateFile()).exists()) {
			// The window in minutes comes from a system property, and parseIntOrDefault is given 5
			// as the fallback.
			int sessionTimeoutInMinutes = FileUtil2.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 5);
			// Example: a state file modified at time t with a 5-minute window gives t + 300,000 ms
			// while the current time is before that; after that, expiry is returned.
			if (file.lastModified() + 60000L * sessionTimeoutInMinutes > System.currentTimeMillis()) {
				return file.lastModified() + 60000L * sessionTimeoutInMinutes;
			}
		}
		return this.expiry;
	}

	public TFARecord() {
		;
	}
	
	private String value, key;
	private TFAType type = TFAType.tfaEmail;
	private boolean persistent;

	/**
	 * Expiry time used when the state file does not extend it. 
	 */
	private transient long expiry; 

	/**
	 * Returns the value corresponding to value.
	 * @return the value
	 */
	public String getTfaData() {
		return value;
	}

	/**
	 * Set the value for value
	 * @param value the value to set
	 */
	public void setTfaData(String value) {
		this.value = value;
	}

	/**
	 * Returns the value corresponding to key.
	 * @return the key
	 */
	public String getUserId() {
		return key;
	}

	/**
	 * Set the value for key
	 * @param key the key to set
	 */
	public void setUserId(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof TFARecord) {
			TFARecord other = (TFARecord)obj;
			// A record with a null key equals nothing, not even itself, while hashCode gives 0 for
			// it.
			if (other.key == null) {
				return false;
			}
			return other.key.equals(key);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	public TFARecord(String record) throws InvalidInputException {
		this.parse(record);
	}

	public boolean isActive() {
		return persistent;
	}

	public void setActive(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * @return the type that this authentication handles (primary 2fa, secondary 2fa)
	 */
	public TFAType getTfaType() {
		return type;
	}

	public void setTfaType(TFAType type) {
		this.type = type;
	}

	private File getStateFile() {
		return new File("", StringDecoder.decode(""));
	}

	public void setDisabledUntil(long l) {
		this.expiry = l;
	}

	/**
	 * Returns the type as a string. 
	 * @return The type as a string
	 */
	public String getTfaTypeAsString() {
		if (this.type == TFAType.tfaSms) {
			return StringDecoder.decode("");
		} else if (this.type == TFAType.tfaTotp) {
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}

	public void parse(String record) throws InvalidInputException {
		Tokenizer tk = new Tokenizer(record, StringDecoder.decode(""));
		// Fewer than four tokens are rejected, and any failure while reading them, such as an
		// unknown type name for TFAType.valueOf, becomes an InvalidInputException.
		if (tk.countTokens() < 4) {
			throw new InvalidInputException(record + StringDecoder.decode(""));
		}
		try {
			int i = 0;
			this.persistent = tk.getToken(i++).equals("");
			this.key = tk.getToken(i++);
			this.type = TFAType.valueOf(tk.getToken(i++));
			this.value = tk.getToken(i++);
		} catch (Throwable t) {
			throw new InvalidInputException(t.getMessage());
		}
	}
}
