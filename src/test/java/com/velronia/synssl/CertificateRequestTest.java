/*
 * Runs a full certificate request against a local ACME test server started by a script. The class
 * setup makes the JVM trust that server's TLS certificate, and the teardown undoes this. A second
 * test needs no server: it checks the error code when the directory cannot be fetched.
 */
package com.velronia.synssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.commons.letsencrypt.SynSSLException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.shredzone.acme4j.Certificate;

/**
 * The ACME conversation against Debian's pebble (hosts/acme/start.sh); skipped where pebble is not installed.
 */
public class CertificateRequestTest {

	/**
	 * This is the directory URL of the local ACME server; getsCertificateForDomain hands it to
	 * CertificateRequest.
	 */
	private static final String CA = "https://localhost:14000/dir";
	/**
	 * Holds the JVM-wide default SSL socket factory that was in place before startPebble replaced
	 * it, so restore can put it back.
	 */
	private static SSLSocketFactory previous;

	@BeforeClass
	public static void startPebble() throws Exception {
		// An Assume failure marks the class as skipped, not failed, when the server binary or its
		// start-up is missing.
		Assume.assumeTrue("pebble not installed", new File("/usr/bin/pebble").canExecute());
		Process start = new ProcessBuilder("bash", "hosts/acme/start.sh").inheritIO().start();
		Assume.assumeTrue("pebble did not start", start.waitFor() == 0);
		// Loads the PKCS12 trust store that the start script leaves behind. It holds what HTTPS
		// connections to the local server must trust.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("/tmp/velronia-pebble/trust.p12")) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		// The previous default factory is saved before the replacement, because
		// setDefaultSSLSocketFactory changes every later HttpsURLConnection in this JVM.
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	@AfterClass
	public static void restore() {
		// previous stays null when startPebble stopped at an assumption before replacing the
		// factory, so the default is restored only if it was changed.
		if (previous != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		}
	}

	@Test
	public void getsCertificateForDomain() throws Exception {
		File work = Files.createTempDirectory("acme").toFile();
		// All the working files go under a fresh temporary directory, so each run starts with no
		// earlier account or key.
		CertificateRequest request = new CertificateRequest(new File(work, "cert"), new File(work, "account"), new File(work, "key"),
				new File(work, "chain"), new File(work, "www").getPath(), CA, "admin@example.com");
		assertNotNull(request.getAcmeUri());

		Certificate certificate = request.requestCertificate(new String[] { "www.example.com" });

		assertTrue(certificate.getCertificate().getSubjectAlternativeNames().toString().contains("www.example.com"));
		assertTrue(new File(work, "cert/domain.crt").length() > 0);
		// The text stored in the file at domainFilePath must equal entry 0 of the request.
		assertEquals(request.getEntryValue(0), new String(Files.readAllBytes(new File(request.domainFilePath).toPath())));
	}

	@Test
	public void unknownAuthorityIsReported() {
		// Only getAcmeUri is called here, so every argument except the directory URL can be null.
		// Nothing listens on port 1, so fetching the directory fails.
		CertificateRequest request = new CertificateRequest(null, null, null, null, null, "https://localhost:1/dir", null);
		try {
			request.getAcmeUri();
			fail();
		} catch (SynSSLException e) {
			assertEquals(SynSSLException.EC_META_DATA_FETCHING_ERROR, e.getErrorCode());
		}
	}
}
