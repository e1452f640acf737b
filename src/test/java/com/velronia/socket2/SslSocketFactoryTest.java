/*
 * Builds a self-signed certificate for one host name, serves TLS with it on a loopback port, and
 * layers SslSocketFactory sockets over plain connections to that port. One key store supplies both
 * the server key and the trusted certificate, so the chain is accepted and the host name alone
 * decides the outcome. The test's context is the JVM default only while the test runs. The earlier
 * default is put back in finally, so later tests see it unchanged.
 */
package com.velronia.socket2;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * A socket layered over a connection is accepted by the host its trusted certificate names, and refused by another.
 */
public class SslSocketFactoryTest {

	private static final String HOST = "files.example.test";

	@Test
	public void layeredSocketChecksTheHostName() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=" + HOST);
		long now = System.currentTimeMillis();
		// 86400000 ms is one day, so the certificate is valid from a day before the run to a day
		// after it.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
				new Date(now + 86400000L), name, pair.getPublic());
		// The host name is carried as a DNS subject alternative name, which endpoint
		// identification compares against the requested host.
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, HOST)));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("key", pair.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		// The certificate entry lets the TrustManagerFactory built from this same store trust the
		// self-signed certificate.
		keys.setCertificateEntry("cert", cert);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

		SSLContext previous = SSLContext.getDefault();
		SSLContext.setDefault(context);
		// Port 0 picks a free port, and binding to loopback keeps the server off other interfaces.
		try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread serving = new Thread(() -> {
				// The loop accepts until the try-with-resources closes the server. Reading one
				// byte waits for the client to close. Swallowing IOException keeps a refused
				// handshake from ending the loop.
				while (!server.isClosed()) {
					try (SSLSocket accepted = (SSLSocket) server.accept()) {
						accepted.startHandshake();
						accepted.getInputStream().read();
					} catch (IOException ignored) {
					}
				}
			});
			// As a daemon, the thread blocked in accept cannot keep the JVM alive.
			serving.setDaemon(true);
			serving.start();

			// The name the certificate carries must complete the handshake.
			handshake(server.getLocalPort(), HOST);
			try {
				// "localhost" is not in the certificate, so the handshake must throw IOException.
				handshake(server.getLocalPort(), "localhost");
				fail("a certificate for another host was accepted");
			} catch (IOException expected) {
			}
		} finally {
			SSLContext.setDefault(previous);
		}
	}

	private static void handshake(int port, String host) throws IOException {
		// Both calls connect to the same loopback address. Only the host argument differs, so it
		// alone decides acceptance.
		Socket plain = new Socket(InetAddress.getLoopbackAddress(), port);
		try (SSLSocket layered = (SSLSocket) SslSocketFactory.getInstance().createSocket4(plain, host, port, true)) {
			layered.startHandshake();
		}
	}
}
