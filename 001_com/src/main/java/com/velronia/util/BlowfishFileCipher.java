/*
 * Encrypts one file into another with the Blowfish cipher, and can also generate a random Blowfish
 * key and store its encoded bytes in a file. encryptFile turns a text key into key bytes and
 * starts a cipher in encrypt mode. It then passes that cipher, with buffered file streams, to
 * cipherStream, which copies the input through a CipherOutputStream. main wires one input file,
 * output file and key through this path.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a file with a Blowfish key.
 *
 */
public class BlowfishFileCipher {

	private static final String ALGORITHM  = "Blowfish";
	/**
	 * Source label handed to Logger2 when key generation fails.
	 */
	private static final String LOG_SOURCE = "com.velronia.x.v.Xc";

	private void encryptFile (File fileIn, File fileOut, String key) {
		// The key bytes are the string's own bytes as wrapped by toSecretKey, so the key length
		// follows the encoded length of the string.
		byte[] bytes = toSecretKey (key).getEncoded();
		SecretKeySpec skeySpec = new SecretKeySpec (bytes, ALGORITHM);
		try {
			Cipher cipher = Cipher.getInstance (ALGORITHM);
			cipher.init (Cipher.ENCRYPT_MODE, skeySpec);
			cipherStream (cipher, new BufferedInputStream (new FileInputStream (fileIn)), new BufferedOutputStream (new FileOutputStream (fileOut)));
			System.out.println (unnamed.D.k(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the input in 1024-byte chunks into a CipherOutputStream wrapped around the caller's
	 * stream; the last padded block is written only by the close at the end.
	 */
	public void cipherStream (Cipher cipher, InputStream inputstream, OutputStream outputstream) {
		byte abyte0[] = new byte[1024];
		try {
			outputstream = new CipherOutputStream (outputstream, cipher);
			// read returns -1 at end of stream, which ends the loop.
			for (int i = 0; (i = inputstream.read (abyte0)) >= 0; ) {
				outputstream.write (abyte0, 0, i);
			}
			outputstream.close();
		} catch (IOException ioexception) {
		}
	}

	public static void main (String args[]) throws Exception {
		BlowfishFileCipher blowfishfilecipher = new BlowfishFileCipher();
		File file = new File (unnamed.D.k(""));
		File file1 = new File (unnamed.D.k(""));
		blowfishfilecipher.encryptFile (file, file1, unnamed.D.k(""));
	}

	/**
	 * Generate a new secret key and write this key to a file.
	 */
	public static boolean writeNewKey (File file) {
		try {
			// No init call is made, so the generator's default Blowfish key size applies.
			KeyGenerator keygenerator = KeyGenerator.getInstance (ALGORITHM);
			SecretKey secretkey      = keygenerator.generateKey();
			return FileUtils.writeFileBytes (file, secretkey.getEncoded());
		} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
			Logger2.log (40000, LOG_SOURCE, unnamed.D.k(""));
		}
		// Reached only after a NoSuchAlgorithmException has been logged.
		return false;
	}

	private SecretKey toSecretKey (String str) {
		return new SecretKeySpec (str.getBytes(), ALGORITHM);
	}
}
