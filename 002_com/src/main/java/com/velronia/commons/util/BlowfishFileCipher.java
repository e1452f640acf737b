/*
 * Encrypts a file with the JCE Blowfish cipher, using the passphrase's bytes as the key and
 * streaming the data through a CipherOutputStream in 1 KB chunks. main runs one encryption with
 * fixed arguments. writeNewKeyFile stores the encoded bytes of a freshly generated Blowfish key in
 * a file.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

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

import unnamed.StringDecoder;

/**
 * Provides means to encrypt a file using the Blowfish algorithm.
 */
public class BlowfishFileCipher {
	private static final String ALGORITHM = "Blowfish"; //$NON-NLS-1$

	private static final String LOGGER_NAME = "com.velronia.commons.util.dA"; //$NON-NLS-1$

	private SecretKey deriveKey( final String passphrase) {
		// getBytes() uses the platform default charset, so the same passphrase can give different
		// keys on systems with different defaults.
		return new SecretKeySpec(passphrase.getBytes(), ALGORITHM) ;
	}
	
	private void encryptFile( final File src, final File dst, final String passphrase) {
		// Wrap the key bytes into a key
		byte[] keybytes = deriveKey(passphrase).getEncoded();
		// Wraps the same bytes again as a new SecretKeySpec equal to the derived key.
		SecretKeySpec key = new SecretKeySpec(keybytes, ALGORITHM);
		try{
			// The bare algorithm name leaves the mode and padding to the provider's defaults.
			Cipher cipher = Cipher.getInstance(ALGORITHM);  
			cipher.init(Cipher.ENCRYPT_MODE, key);
			transfer(cipher, new BufferedInputStream(new FileInputStream(src)), new BufferedOutputStream(new FileOutputStream(dst)));
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
		}
		catch (final Exception p_e) {
			// Any failure is printed and swallowed, so the caller gets no signal.
			p_e.printStackTrace();
		}
	}

	// This method copies bytes through the cipher to the
	// output stream. The cipher passed will already have been initialized.
	public void transfer( final Cipher cipher, final InputStream iis, final OutputStream oos) {
		final int bufsize = 1024;
		final byte[] buffer = new byte[bufsize];
		InputStream is = null;
		OutputStream os = null;
		int nread;

		try {
			is = iis;
			os = new CipherOutputStream(oos, cipher);

			// read returns -1 at the end of the input, which ends the loop; a read of 0 bytes just
			// writes nothing.
			while ((nread = is.read(buffer)) >= 0) {
				os.write(buffer, 0, nread);
			} // end while
			// Closing the CipherOutputStream writes the final padded block and closes the wrapped
			// output; the input stream is never closed here.
			os.close();
		} catch (final IOException p_e) {
			// ignored
		}
	}

	public static void main(final String[] argv) throws Exception {
		new BlowfishFileCipher().encryptFile(new File(StringDecoder.decode("")), new File(StringDecoder.decode("")), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static boolean writeNewKeyFile( final File file) {
		try {
			final SecretKey key = KeyGenerator.getInstance(ALGORITHM).generateKey();
			// Returns what FileUtils.writeBytesToFile reports; a missing algorithm is logged and
			// gives false.
			return FileUtils.writeBytesToFile(file, key.getEncoded());
		} catch (final NoSuchAlgorithmException p_e) {
			LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("")); //$NON-NLS-1$
		}
		return false;
	}



}
