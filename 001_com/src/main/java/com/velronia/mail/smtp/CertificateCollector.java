/*
 * Records the certificate chain and auth type of each client or server trust check into a shared
 * CertificateInfo, then hands the actual decision to the platform's default X509 trust manager.
 * That manager is looked up lazily on the first check and cached for later ones. Callers read the
 * captured details through getInfo once a handshake has run.
 */
package com.velronia.mail.smtp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateCollector implements X509TrustManager {

	private CertificateInfo info = new CertificateInfo();

	/**
	 * Null until the first trust check succeeds in finding a manager; afterwards reused for every
	 * check.
	 */
	private X509TrustManager platformTrustManager;

	/**
	 * Initialising the factory with a null KeyStore selects the platform's default trust store;
	 * the first X509TrustManager it offers is kept. Security exceptions are wrapped in
	 * CertificateException, and synchronized keeps concurrent first checks from racing the lookup.
	 */
	private synchronized X509TrustManager platformTrustManager() throws CertificateException {
		if ( platformTrustManager == null ) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if ( tm instanceof X509TrustManager ) {
						platformTrustManager = (X509TrustManager) tm;
						break;
					}
				}
			} catch ( GeneralSecurityException e ) {
				throw new CertificateException(e);
			}
			if ( platformTrustManager == null ) {
				throw new CertificateException("No X509TrustManager available");
			}
		}
		return platformTrustManager;
	}

	public CertificateInfo getInfo() {
		return info;
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// The chain is stored before delegating, so it stays available even when the platform
		// check below throws.
		if ( info != null ) {
			info.clientChain = chain;
			info.clientAuthType = authType;
		}
		platformTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Recorded before delegation, so a rejected server chain can still be inspected
		// afterwards.
		if ( info != null ) {
			info.serverAuthType = authType;
			info.serverChain = chain;			
		}
		platformTrustManager().checkServerTrusted(chain, authType);
	}

}
