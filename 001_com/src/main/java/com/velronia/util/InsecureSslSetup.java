/*
 * Changes the JVM-wide HTTPS defaults used by HttpsURLConnection so that any server certificate
 * and any hostname are accepted. applyInsecureSsl does this only when neither of two system
 * property checks matches and the keystore file is absent. It then sets a system property. The
 * settings are static, so every later HttpsURLConnection in the process is affected.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

public class InsecureSslSetup {
	/**
	 * Builds a trust manager whose check methods only log and never throw, with getAcceptedIssuers
	 * returning null. It installs this manager as the default socket factory of an "SSL" context.
	 */
	private static void trustAllCertificates() {

		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				Logger2.log(10000, this, StringDecoder.decode(""));
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				Logger2.log(10000, this, StringDecoder.decode(""));
			}
		} };

		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			// When context setup fails, the message is printed and the default socket factory
			// stays as it was.
			System.out.println(e.getMessage());
		}
	}

	public void applyInsecureSsl(File keystoreFile) {
		// Either matching property returns early, before anything is installed.
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase("") == true
				|| System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase("") == true)
			return;

		// With no file given, the keystore is looked up under the directory named by a system
		// property. An existing keystore in either case leaves the defaults untouched.
		if (keystoreFile == null) {
			File f = new File(System.getProperty(StringDecoder.decode("")), StringDecoder.decode(""));
			if (f.exists())
				return;
		} else {
			if (keystoreFile.exists())
				return;
		}
		try {
			InsecureSslSetup.trustAllCertificates();
			// This verifier returns true for every hostname and session.
			HostnameVerifier hv = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		} catch (Throwable tb) {
			Logger2.log(40000, this, StringDecoder.decode("") + tb.getMessage());
		}

	}
}
