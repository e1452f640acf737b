package com.velronia.commons.tfa;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;

import java.io.Serializable;

/**
 * The second factor of one user: its type, its data (an address or a secret), whether it is active and
 * until when it is suspended. Stored one record a line (see {@link #deflate()}) or as an XML bean.
 */
public class TFARecord implements Serializable {

	public enum TFAType {
		tfaEmail, tfaSms, tfaTotp
	}

	private static final String SEPARATOR = "\t";

	private String userId;
	private TFAType tfaType = TFAType.tfaEmail;
	private String tfaData;
	private boolean active;
	private long disabledUntil;

	public TFARecord() {
	}

	public TFARecord(String line) throws InvalidInputException {
		Tokenizer tk = new Tokenizer(line, SEPARATOR, true);
		if (tk.countTokens() < 5) {
			throw new InvalidInputException(line);
		}
		try {
			userId = tk.getToken(0);
			tfaType = TFAType.valueOf(tk.getToken(1));
			tfaData = tk.getToken(2);
			active = Boolean.parseBoolean(tk.getToken(3));
			disabledUntil = Long.parseLong(tk.getToken(4));
		} catch (IllegalArgumentException e) {
			throw new InvalidInputException(line, e);
		}
	}

	/**
	 * @return the record as one line, the form that {@link #TFARecord(String)} reads
	 */
	public String deflate() {
		return userId + SEPARATOR + tfaType + SEPARATOR + tfaData + SEPARATOR + active + SEPARATOR + disabledUntil;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public TFAType getTfaType() {
		return tfaType;
	}

	public void setTfaType(TFAType tfaType) {
		this.tfaType = tfaType;
	}

	public String getTfaTypeAsString() {
		return tfaType == null ? null : tfaType.name();
	}

	public String getTfaData() {
		return tfaData;
	}

	public void setTfaData(String tfaData) {
		this.tfaData = tfaData;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getDisabledUntil() {
		return disabledUntil;
	}

	public void setDisabledUntil(long disabledUntil) {
		this.disabledUntil = disabledUntil;
	}
}
