/*
 * Checks that BlowfishFileCipher.transfer pipes a stream through a given Cipher into an output
 * stream. The plaintext is encrypted with one key and decrypted with the same key, and the
 * original bytes must come back.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * main's files and pass phrase are hidden strings; the cipher pipe it encrypts them through runs here,
 * with the Blowfish key it derives from a pass phrase.
 */
public class BlowfishFileCipherTest {

	@Test
	public void encryptsAndDecryptsThroughTheCipherPipe() throws Exception {
		byte[] plain = "file content to encrypt, longer than one block".getBytes("US-ASCII");
		// The key is just the raw bytes of a phrase, which is enough because only transfer is
		// under test.
		SecretKeySpec key = new SecretKeySpec("pass phrase".getBytes(), "Blowfish");
		BlowfishFileCipher encryptor = new BlowfishFileCipher();

		// "Blowfish" alone takes the provider's default mode and padding. The plaintext spans
		// several 8-byte blocks, so transfer must handle full blocks as well as the padded last
		// one.
		Cipher enc = Cipher.getInstance("Blowfish");
		enc.init(Cipher.ENCRYPT_MODE, key);
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		encryptor.transfer(enc, new ByteArrayInputStream(plain), sealed);
		assertFalse(Arrays.equals(plain, sealed.toByteArray()));

		Cipher dec = Cipher.getInstance("Blowfish");
		dec.init(Cipher.DECRYPT_MODE, key);
		ByteArrayOutputStream opened = new ByteArrayOutputStream();
		encryptor.transfer(dec, new ByteArrayInputStream(sealed.toByteArray()), opened);
		// Equality holds only if transfer emits the cipher's final block; otherwise the tail of
		// the plaintext would be missing.
		assertArrayEquals(plain, opened.toByteArray());
	}
}
