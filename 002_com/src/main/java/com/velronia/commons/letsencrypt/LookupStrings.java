package com.velronia.commons.letsencrypt;

/**
 * What a certificate service needs to know to get a certificate for a domain
 */
public interface LookupStrings {

	enum LetsEncryptCertType {
		testing, production
	}

	String getDomainName();

	String getAdminEmail();

	String getWorkingDirPath();

	String getWebsiteRootSirPath();

	String getCertificateAuthorityURI();
}
