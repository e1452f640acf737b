package com.velronia.commons.util.net.smtp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The enhanced status code (RFC 3463, <em>class.subject.detail</em>) in a mail server's reply, such as
 * "450 4.2.1 Mailbox busy"
 */
public class SmtpReply {

	public enum ClassType {
		SUCCESS, PERSISTENT_TRANSIENT_FAILURE, PERMANENT_FAILURE
	}

	private static final Pattern STATUS = Pattern.compile("^(?:\\d{3}[ -])?\\s*([245])\\.(\\d{1,3})\\.(\\d{1,3})(?:\\s|$)");

	private ClassType classType;
	private int replyType;
	private int length;

	public SmtpReply(String reply) {
		Matcher matcher = STATUS.matcher(reply == null ? "" : reply.trim());
		if (matcher.find()) {
			char kind = matcher.group(1).charAt(0);
			classType = kind == '2' ? ClassType.SUCCESS : kind == '4' ? ClassType.PERSISTENT_TRANSIENT_FAILURE : ClassType.PERMANENT_FAILURE;
			replyType = Integer.parseInt(matcher.group(2));
			length = Integer.parseInt(matcher.group(3));
		}
	}

	public boolean isValid() {
		return classType != null;
	}

	public ClassType getClassType() {
		return classType;
	}

	/** @return the subject, the second part of the code (1 addressing, 2 mailbox, ...) */
	public int getReplyType() {
		return replyType;
	}

	/** @return the detail, the third part of the code */
	public int getLength() {
		return length;
	}
}
