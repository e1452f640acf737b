/*
 * Declares the settings a certificate request reads, as plain getters, together with the two
 * certificate kinds testing and production.
 */
package com.velronia.commons.letsencrypt;

public interface LookupStrings {

	enum LetsEncryptCertType {
		testing, production
	}

	public String getDomainName();
	public String getWebsiteRootSirPath();
	public String getAdminEmail();
	public String getWorkingDirPath();
	public String getCertificateAuthorityURI();
}
