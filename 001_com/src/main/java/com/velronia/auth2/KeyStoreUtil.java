package com.velronia.auth2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA key pairs kept in files: the public key X.509-encoded, the private key PKCS#8-encoded. Errors are
 * not thrown: the methods return false or null and keep the message and the exception.
 */
public class KeyStoreUtil {

	private static final String ALGORITHM = "RSA";

	protected String lastError;
	protected Exception lastException;

	public String getLastError() {
		return lastError;
	}

	/**
	 * Makes a key pair of the given size and writes its two keys into the files
	 */
	protected boolean keyPairFilesReady(File publicKeyFile, File privateKeyFile, int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
			generator.initialize(keySize);
			KeyPair pair = generator.generateKeyPair();
			Files.write(publicKeyFile.toPath(), pair.getPublic().getEncoded());
			Files.write(privateKeyFile.toPath(), pair.getPrivate().getEncoded());
			setKeyPair(pair.getPrivate(), pair.getPublic());
			return true;
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			lastException = e;
			lastError = e.getMessage();
			return false;
		}
	}

	protected PrivateKey getPrivateKeyFrom(byte[] encoded) {
		try {
			return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (GeneralSecurityException e) {
			lastException = e;
			lastError = e.getMessage();
			return null;
		}
	}

	protected PublicKey getPublicKeyFrom(byte[] encoded) {
		try {
			return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
		} catch (GeneralSecurityException e) {
			lastException = e;
			lastError = e.getMessage();
			return null;
		}
	}

	/**
	 * Takes the key pair just made; a subclass that signs with it keeps it.
	 */
	protected void setKeyPair(PrivateKey privateKey, PublicKey publicKey) {
	}
}
