/*
 * Lists SMTP AUTH mechanisms; keyword turns underscores into hyphens, so CRAM_MD5 becomes
 * CRAM-MD5.
 */
package com.velronia.mail.smtp;

/**
 * The SMTP AUTH mechanisms the client can use.
 */
public enum AuthType {
	PLAIN, LOGIN, CRAM_MD5, NTLM;

	/**
	 * The mechanism's name as the AUTH command gives it (RFC 4954).
	 */
	public static String keyword(AuthType type) {
		return type.name().replace('_', '-');
	}
}
