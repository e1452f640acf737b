/*
 * Supplies the fixed lookup strings a CertificateManager needs from constructor arguments. The
 * admin email is a constant, and the CA URI depends on the certificate type.
 */
package com.velronia.synssl.s;

import com.velronia.commons.letsencrypt.LookupStrings;

public class CertificateConfig implements LookupStrings {

	private String workingDirPath;
	private String domainName;
	private String caUri;
	private String websiteRootPath;

	@Override
	public String getWorkingDirPath() {
		return workingDirPath;
	}

	@Override
	public String getCertificateAuthorityURI() {
		return caUri;
	}

	@Override
	public String getDomainName() {
		return domainName;
	}

	public CertificateConfig(String domainName, String workingDirPath, String websiteRootPath, LetsEncryptCertType type) {
		this.domainName = domainName;
		this.workingDirPath = workingDirPath;
		this.websiteRootPath = websiteRootPath;
		// Only the production type maps to a fixed URI; every other type passes an empty string on
		// as the CA URI.
		caUri = type == LetsEncryptCertType.production ? unnamed.M.B("") : "";
	}

	@Override
	public String getAdminEmail() {
		// Returns the same value for every instance, whatever the constructor received.
		return unnamed.M.B("");

	}

	@Override
	public String getWebsiteRootSirPath() {
		return websiteRootPath;
	}

}
