/*
 * Prints the ACME URI that a bare CertificateRequest resolves. The URI stays empty unless a system
 * property matches a fixed value, compared without regard to case.
 */
package com.velronia.synssl.s;

import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.synssl.CertificateRequest;

import java.net.URI;

public class CertificateUriDemo {

	public static void main(String[] args) {
		String uri = "";

		if (System.getProperty(unnamed.M.B(""), "").equalsIgnoreCase(unnamed.M.B(""))) {
			uri = unnamed.M.B("");
		}

		// Only the CA URI is supplied; every directory, the website root and the email are null.
		CertificateRequest client = new CertificateRequest(null, null, null, null, null, uri, null);
		URI acmeUri;
		try {
			acmeUri = client.getAcmeUri();
			System.out.println(unnamed.M.B("") + acmeUri);
		} catch (SynSSLException e) {
			// Reads a cause two levels deep and prints its class, the exception's class and its
			// message.
			System.out.println(unnamed.M.B("") + e.getCause().getCause().getClass().getName() + unnamed.M.B("") + e.getClass().getName() + unnamed.M.B("") + e.getMessage());
		}

	}

}
