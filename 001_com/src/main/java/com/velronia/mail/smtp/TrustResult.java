/*
 * Carries the outcome of a trust check: a code from the RESULT constants, a message, an optional
 * exception and the captured certificate info.
 */
package com.velronia.mail.smtp;

import com.velronia.commons.util.net.smtp.CertificateInfo;

public class TrustResult {

	public static final byte RESULT_INIT = 1;
	public static final byte RESULT_OK = 2;
	public static final byte RESULT_ERROR = 3;
	public static final byte RESULT_WARN = 4;
	public static final byte RESULT_TIMEOUT = 5;
	public static final byte RESULT_FAILED = 6;
	
	/**
	 * Reached only through getInfo and setInfo, unlike the public fields.
	 */
	private CertificateInfo info;
	public Exception error;
	public byte code;
	public String message;
	
	public CertificateInfo getInfo() {
		return info;
	}

	public TrustResult( byte code, String message ) {
		this.message = message;
		this.code = code;
	}
	
	/**
	 * Leaves code at 0, which matches none of the RESULT constants, and every reference field
	 * null.
	 */
	public TrustResult() {
	}

	public void setInfo(CertificateInfo info2) {
		this.info = info2;
	}
}
