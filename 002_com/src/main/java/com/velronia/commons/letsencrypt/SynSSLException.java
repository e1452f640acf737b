/*
 * Exception for the certificate code that carries a numeric error code alongside its message. Both
 * constructors pass the text and code, plus the cause where one is given, straight to
 * VelroniaException.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.exception.VelroniaException;

public class SynSSLException extends VelroniaException {
	
	/**
	 * The codes are declared out of numeric order, and together they use each value from 100 to
	 * 113 exactly once, so the next unused value is 114.
	 */
	public static final int EC_GENERAL_CONTRACT_ERROR 				= 107 ;
	public static final int EC_TRIGGER_EXCEPTION 					= 108 ;
	public static final int EC_CHALLENGE_FAILED 					= 109 ;
	public static final int EC_CSR_CREATION_ERROR 					= 110 ;
	public static final int EC_ORDER_UPDATE_EXCEPTION 				= 111 ;
	public static final int EC_GENERIC_IO_EXCEPTION 				= 112 ;
	public static final int EC_PFX_CONVERSION_ERROR 				= 113 ;
	public static final int EC_FAILED_ACCOUNT_CREATION 				= 104 ;
	public static final int EC_GENERIC_ACME_EXCEPTION 				= 101 ;
	public static final int EC_NO_PROVIDER_FOUND 					= 100 ;
	public static final int EC_USER_KEY_CREATION_EXCEPTION 			= 102 ;
	public static final int EC_ORDER_CREATION_EXCEPTION 			= 106 ;
	public static final int EC_META_DATA_FETCHING_ERROR 			= 103 ;
	public static final int EC_DOMAIN_KEY_CREATION_EXCEPTION 		= 105 ;
	
	/**
	 * This variant keeps the underlying throwable as the cause, so the original stack trace stays
	 * attached.
	 */
	public SynSSLException(String text, int errorCode, Throwable e) {
		super(text, errorCode, e);
	}

	public SynSSLException(String text, int errorCode ) {
		super(text, errorCode);
	}
}
