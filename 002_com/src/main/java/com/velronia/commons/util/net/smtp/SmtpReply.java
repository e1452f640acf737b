/*
 * Parses a reply line into three single-digit numbers. It first requires the trimmed text to be
 * long enough and its leading part to match a pattern. Then it reads digits at fixed positions and
 * marks the reply valid only when the first digit is 2, 4 or 5. getClassType maps that first digit
 * to success, transient failure or permanent failure.
 */
package com.velronia.commons.util.net.smtp;

import unnamed.StringDecoder;

public class SmtpReply {

	public enum ClassType { SUCCESS, PERSISTENT_TRANSIENT_FAILURE, PERMANENT_FAILURE, UNKNOWN }

	private int kind;
	private int level;
	private int version;

	/**
	 * Returns the third digit, the one stored in version.
	 */
	public int getLength() {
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

	/**
	 * False until parse accepts the message, so a rejected message leaves it false.
	 */
	private boolean valid;

	public int getKind() {
		return kind;
	}

	public ClassType getClassType() {
		// Any kind other than 2, 4 or 5, including 0 when parsing stopped early, maps to UNKNOWN.
		if (kind == 2) {
			return ClassType.SUCCESS;
		} else if (kind == 4) {
			return ClassType.PERSISTENT_TRANSIENT_FAILURE;
		} else if (kind == 5) {
			return ClassType.PERMANENT_FAILURE;
		}
		return ClassType.UNKNOWN;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public SmtpReply(String message) {
		parse(message);
	}

	public int getReplyType() {
		return level;
	}

	private void parse(String message) {
		if (message == null) {
			return;
		}
		// Trimming keeps leading whitespace from shifting the fixed positions read below.
		message = message.trim();
		String regex = StringDecoder.decode("");
		// Too short a message returns early with every field still 0.
		if (message.length() < regex.length()) {
			return;
		}
		String samplePart = message.substring(0, regex.length());
		if (samplePart.matches(StringDecoder.decode("")) == false) {
			return;
		}

		// The digits are read from positions 4, 6 and 8
		try {
			// If the characters at 4, 6 and 8 are 5, 5 and 0, kind is 5, level is 5, version is 0,
			// and the reply is a PERMANENT_FAILURE.
			kind = Integer.parseInt("" + message.charAt(4));
			level = Integer.parseInt("" + message.charAt(6));
			version = Integer.parseInt("" + message.charAt(8));
			
			// With another first digit the parsed numbers are kept, but the reply stays invalid.
			if ( kind != 2 && kind != 4 && kind != 5 ) {
				return;
			}
			valid = true;
		} catch (NumberFormatException nfe) {
		}
	}
}
