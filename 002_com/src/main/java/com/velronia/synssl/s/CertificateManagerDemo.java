/*
 * Drives CertificateManager through its CertificateService interface: it prints the ACME URI,
 * refreshes certificate info, then writes a certificate file with an empty overwrite argument. Any
 * exception prints its stack trace.
 */
package com.velronia.synssl.s;

import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.commons.letsencrypt.LookupStrings;
import com.velronia.synssl.CertificateManager;

import java.io.File;

public class CertificateManagerDemo {

	public static void main(String[] args) {
		CertificateConfig config = new CertificateConfig(unnamed.M.B(""), unnamed.M.B(""), unnamed.M.B(""), LookupStrings.LetsEncryptCertType.testing);

		try {
			CertificateService cs = new CertificateManager(config);
			System.out.println(unnamed.M.B("") + cs.getAcmeUri().toString());
			File file = new File(unnamed.M.B(""));
			// The result is discarded; the call runs for its side effect of updating certInfo and
			// the properties before generateCertFile.
			cs.getCertificateInfo();
			cs.generateCertFile(file.getAbsolutePath(), unnamed.M.B(""), "");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
