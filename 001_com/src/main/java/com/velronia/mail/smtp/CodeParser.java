package com.velronia.mail.smtp;

import com.velronia.dns.ValidationStatus;

import unnamed.StringDecoder;

public class CodeParser {

	private int kind;
	private int level;
	private int version;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	private boolean valid;

	public int getKind() {
		return kind;
	}

	public ValidationStatus getType() {
		if (kind == 2) {
			return ValidationStatus.TYPE_TWO;
		} else if (kind == 4) {
			return ValidationStatus.TYPE_FOUR;
		} else if (kind == 5) {
			return ValidationStatus.TYPE_FIVE;
		}
		return ValidationStatus.UNKNOWN;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public CodeParser(String message) {
		parse(message);
	}

	public int getLevel() {
		return level;
	}

	private void parse(String message) {
		if (message == null) {
			return;
		}
		message = message.trim();
		String regex = StringDecoder.decode("");
		if (message.length() < regex.length()) {
			return;
		}
		String samplePart = message.substring(0, regex.length());
		if (samplePart.matches(StringDecoder.decode("")) == false) {
			return;
		}

		// The digits are read from positions 4, 6 and 8
		try {
			kind = Integer.parseInt("" + message.charAt(4));
			level = Integer.parseInt("" + message.charAt(6));
			version = Integer.parseInt("" + message.charAt(8));
			
			if ( kind != 2 && kind != 4 && kind != 5 ) {
				return;
			}
			valid = true;
		} catch (NumberFormatException nfe) {
		}
	}
}
