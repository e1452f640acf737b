/*
 * Implements X509TrustManager by handing every check to the platform's default trust manager, so
 * certificates are accepted or rejected as the default trust store decides. The delegate is looked
 * up on first use and cached in defaultTrustManager.
 */
package com.velronia.ldap;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *
 * Purpose of this class is to perform SSL Certification Path checks using the
 * platform's default trust store.
 */
public class TrustAllCertificates implements X509TrustManager {
	private X509TrustManager defaultTrustManager;

	/**
	 * Synchronized so that concurrent first calls perform a single lookup. Initialising the
	 * factory with a null KeyStore selects the default trust store, and the first X509TrustManager
	 * found is kept. Lookup failures become CertificateException, so callers see the same type as
	 * a failed check.
	 */
	private synchronized X509TrustManager platformTrustManager() throws CertificateException {
		if (defaultTrustManager == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						defaultTrustManager = (X509TrustManager) tm;
						break;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			if (defaultTrustManager == null) {
				throw new CertificateException("No X509TrustManager available");
			}
		}
		return defaultTrustManager;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			// This method cannot throw CertificateException, so a failed lookup yields an empty
			// issuer array instead.
			return platformTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			return new X509Certificate[0];
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType)
			throws CertificateException {
		platformTrustManager().checkClientTrusted(certs, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType)
			throws CertificateException {
		// Any rejection from the delegate propagates and fails the handshake.
		platformTrustManager().checkServerTrusted(certs, authType);
	}
}
