/*
 * Shared string constants for configuration key names and an empty default, used by classes that
 * implement or refer to this interface.
 */
package com.velronia.sradef.config;

/**
 * Configuration key names.
 */

public interface SradefConfigParams {
	
	public static final String EMPTY_STRING = "";
	public static final String HTTP_PORT2_KEY = "httpPort2";
	public static final String SSL_CERTIFICATE_FILE_NAME_KEY = "SslCertificateFileName";
	public static final String HTTP_PORT_KEY = "httpPort";
	public static final String HTTP_PORT_SSL_KEY = "httpPortSSL";
	public static final String SSL_CERT_KEYSTORE_TYPE_KEY = "SslCertKeystoreType";
	public static final String ADMIN_EMAIL_KEY = "adminEmail";
	/**
	 * Refers to EMPTY_STRING, so both constants always hold the same value.
	 */
	public static final String EMPTY_DEFAULT = EMPTY_STRING;
	public static final String SSL_CERTIFICATE_PASSWORD_KEY = "SslCertificatePassword";

}
