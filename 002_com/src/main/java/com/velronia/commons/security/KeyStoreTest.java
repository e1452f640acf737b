/*
 * Exercises RsaKeyManager against key store files on disk. testKeyStores runs exerciseKeyStore
 * twice with different store types. Each run loads a store, takes its first alias as the
 * private-key alias, prints key and certificate-chain details, then checks that getPrivateKey
 * finds the key and getTrustedCertificate does not. For one store type only, two further stores
 * are loaded through loadKeyStoreDefault to check a trusted-certificate lookup and a private-key
 * lookup without a password. testEncryptDecrypt creates an RSA key pair on disk when needed and
 * checks that text survives an encrypt/decrypt round trip in both key directions.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class KeyStoreTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testKeyStores() {
		exerciseKeyStore("", // Store type:
				StringDecoder.decode(""));

		// Perform this for one more type of a key store
		exerciseKeyStore(StringDecoder.decode(""), // Store type:
				StringDecoder.decode(""));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	private void exerciseKeyStore(String fileName, String storeType) {
		PrivateKey pk;
		File ksFile = new File(StringDecoder.decode(""), fileName);

		RsaKeyManager skm = new RsaKeyManager();
		KeyStore keyStore = skm.loadKeyStore(ksFile, "", storeType);
		assertNotNull(keyStore);

		Enumeration<String> e = skm.listAliases(keyStore);
		assertNotNull(e);
		// Keeps the first alias the enumeration yields while every alias is still printed; if the
		// store has no aliases it stays null for the lookups below.
		String pkAlias = null;
		while (e.hasMoreElements()) {
			String s = e.nextElement();
			if (pkAlias == null)
				pkAlias = s;
			System.out.println(s);
		}

		// Get keys
		try {
			// String alias, char[] keypass
			Key key = keyStore.getKey(pkAlias, "".toCharArray());
			if (key != null) {
				if (key instanceof PrivateKey) {
					PrivateKey pKey = (PrivateKey) key;
					System.out.println(StringDecoder.decode("") + pKey.toString());
				}
				System.out.println(StringDecoder.decode("") + key.getAlgorithm() + StringDecoder.decode("") + key.getFormat()
						+ StringDecoder.decode("") + key.getClass().getName());
			}

			// Obtain a certificate
			Certificate[] certs = keyStore.getCertificateChain(pkAlias);
			if (certs != null) {
				for (Certificate cert : certs) {
					PublicKey pk1 = cert.getPublicKey();
					String alias = keyStore.getCertificateAlias(cert);
					System.out.println(StringDecoder.decode("") + alias);
					System.out.println(StringDecoder.decode("") + pk1.getFormat() + StringDecoder.decode("")
							+ pk1.getAlgorithm());
					System.out.println(StringDecoder.decode("") + cert.toString());
				}
			}
		} catch (Exception e1) {
			// Any exception from getKey, getCertificateChain or getCertificateAlias ends the test
			// here with that exception's message.
			fail(e1.getMessage());
		}

		// Get a private key
		pk = skm.getPrivateKey(keyStore, pkAlias, "");
		assertNotNull(pk);

		// Not a trusted cert. Should be null
		Certificate cert = skm.getTrustedCertificate(keyStore, pkAlias);
		// getTrustedCertificate checks isCertificateEntry before anything else, and a private-key
		// alias is a key entry, so it returns null here.
		assertNull(cert);

		// The remaining checks run only for the one store type named by the decoded string; for
		// every other type the method ends here.
		if (!storeType.equals(StringDecoder.decode("")))
			return;

		System.out.println(StringDecoder.decode(""));
		ksFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		skm = new RsaKeyManager();
		// loadKeyStoreDefault supplies its own fixed store type to loadKeyStore, so only the file
		// and password are passed.
		keyStore = skm.loadKeyStoreDefault(ksFile, "");
		assertNotNull(keyStore);

		e = skm.listAliases(keyStore);
		assertNotNull(e);
		while (e.hasMoreElements()) {
			String s = e.nextElement();
			System.out.println(s);
		}

		// Get private key
		pk = skm.getPrivateKey(keyStore, StringDecoder.decode(""), "");
		assertNotNull(pk);

		// Get trusted certificate
		cert = skm.getTrustedCertificate(keyStore, StringDecoder.decode(""));
		// Unlike the first store, this alias must be a certificate entry, because
		// getTrustedCertificate returns null for anything else.
		assertNotNull(cert);

		if (cert instanceof X509Certificate) {
			X509Certificate x509 = (X509Certificate) cert;
			System.out.println(StringDecoder.decode("") + x509.getSubjectX500Principal().getName());
		}

		System.out.println(StringDecoder.decode(""));
		ksFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		skm = new RsaKeyManager();
		keyStore = skm.loadKeyStoreDefault(ksFile, "");
		assertNotNull(keyStore);

		e = skm.listAliases(keyStore);
		assertNotNull(e);
		while (e.hasMoreElements()) {
			String s = e.nextElement();
			System.out.println(s);
		}

		// Get private key, should be null
		pk = skm.getPrivateKey(keyStore, StringDecoder.decode(""), null);
		// With a null password getPrivateKey builds no protection parameter. It returns null for a
		// certificate entry, for an alias that is not a key entry, or when the lookup throws, so
		// any of these satisfies the assertion.
		assertNull(pk);
	}

	public void testEncryptDecrypt() {
		String key1, key2;
		key1 = key2 = null;

		File publicKeyFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File privateKeyFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));

		// Keys are generated only when the public key file is missing; an existing public key file
		// is reused, with the private key read from its own file.
		if (!publicKeyFile.exists()) {
			// The 2048 passed here is replaced inside generateKeyPairToFiles by a system property
			// value, which itself defaults to 2048.
			new RsaKeyManager().generateKeyPairToFiles(publicKeyFile, privateKeyFile, 2048);
		}

		RsaKeyManager skm = new RsaKeyManager(publicKeyFile, privateKeyFile);
		final String plainText = StringDecoder.decode("");
		try {
			// With false, encrypt uses the private key and decrypt the public key; with true the
			// roles swap, so each pair of calls forms a matching round trip.
			key1 = skm.encrypt(plainText, false);
			assertEquals(plainText, skm.decrypt(key1, false));
			
			key2 = skm.encrypt(plainText, true);
			assertEquals(plainText, skm.decrypt(key2, true));
			
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}
}
