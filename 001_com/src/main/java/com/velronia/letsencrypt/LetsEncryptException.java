/*
 * Exception for certificate work that adds a numeric code to ProcessingException. Each CODE
 * constant equals the number in its name. CertificateManager uses CODE_112 when saving properties
 * fails. It uses CODE_113 when the binary path is missing or the certificate command fails.
 */
package com.velronia.letsencrypt;

import com.velronia.core.error.ProcessingException;

public class LetsEncryptException extends ProcessingException {
	public static final int CODE_100 = 100;
	public static final int CODE_101 = 101;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_105 = 105;
	public static final int CODE_106 = 106;
	public static final int CODE_107 = 107;
	public static final int CODE_108 = 108;
	public static final int CODE_109 = 109;
	public static final int CODE_110 = 110;
	
	public static final int CODE_111 = 111;
	public static final int CODE_112 = 112; // IOException
	public static final int CODE_113 = 113; // Missing binary or binary not working or installed

	/**
	 * Use this form to keep the underlying cause attached.
	 */
	public LetsEncryptException(String m, int code, Throwable source) {
		super(m, code, source);
	}
	
	public LetsEncryptException(String message, int code) {
		super(message, code);
	}
	
}
