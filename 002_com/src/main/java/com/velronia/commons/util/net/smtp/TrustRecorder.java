/*
 * Wraps the JVM's default X509 trust manager and records the certificate chain and auth type of
 * each trust check into a CertificateInfo before handing the real decision to the default manager.
 * The recorded data is read through getTrustInfo after a handshake. A failed check still records
 * its data, because the exception from the default manager is thrown only after the fields are
 * set.
 */
package com.velronia.commons.util.net.smtp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustRecorder implements X509TrustManager {

	private CertificateInfo trustInfo = new CertificateInfo();

	private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

	/**
	 * A null KeyStore makes the factory use the JVM's default trust store, and the first
	 * X509TrustManager it returns is used. If none is found or setup fails, building a
	 * TrustRecorder fails with IllegalStateException.
	 */
	private static X509TrustManager findDefaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	public CertificateInfo getTrustInfo() {
		return trustInfo;
	}

	public TrustRecorder() {
	}

	public void checkClientTrusted(X509Certificate[] p0, String p1) throws CertificateException {
		if (trustInfo != null) {
			trustInfo.serverChain = p0;
			trustInfo.tlsLabel = p1;
		}
		defaultTrustManager.checkClientTrusted(p0, p1);
	}

	public void checkServerTrusted(X509Certificate[] p0, String p1) throws CertificateException {
		if (trustInfo != null) {
			trustInfo.tlsVersion = p1;
			trustInfo.clientChain = p0;
		}
		defaultTrustManager.checkServerTrusted(p0, p1);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

}
