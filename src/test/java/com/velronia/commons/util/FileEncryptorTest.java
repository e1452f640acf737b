/*
 * Round-trips a file through FileEncryptor.processFile, where true encrypts and false decrypts,
 * using a 16-character password. Failed decryptions are checked by the error code of the
 * VelroniaException they throw.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.commons.exception.VelroniaException;

/**
 * main's options are hidden strings; the file encryption it runs works here with a pass phrase of 16 characters
 * (a shorter one is padded through FileUtils, whose initialiser stops at a hidden system property).
 */
public class FileEncryptorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exactly 16 characters.
	 */
	private static final String PASSWORD = "sixteen chars ok";

	@Test
	public void encryptsAFileAndDecryptsItWithTheSamePassword() throws Exception {
		// Longer than 16 bytes, so encryption must span more than one AES block.
		byte[] plain = "the content of a file, longer than one AES block of sixteen bytes".getBytes("US-ASCII");
		File source = tmp.newFile("plain.txt");
		Files.write(source.toPath(), plain);
		File sealed = new File(tmp.getRoot(), "sealed.bin");
		File opened = new File(tmp.getRoot(), "opened.txt");

		new FileEncryptor().processFile(source, sealed, PASSWORD, true);
		assertFalse(Arrays.equals(plain, Files.readAllBytes(sealed.toPath())));
		new FileEncryptor().processFile(sealed, opened, PASSWORD, false);
		assertArrayEquals(plain, Files.readAllBytes(opened.toPath()));
	}

	@Test
	public void refusesAWrongPasswordAndAFileItDidNotEncrypt() throws Exception {
		File source = tmp.newFile("plain.txt");
		Files.write(source.toPath(), "secret".getBytes("US-ASCII"));
		File sealed = new File(tmp.getRoot(), "sealed.bin");
		new FileEncryptor().processFile(source, sealed, PASSWORD, true);

		// A wrong password gives error code 2.
		assertEquals(2, decryptError(sealed, "another password"));
		// Decrypting a file that was never encrypted gives error code 1.
		assertEquals(1, decryptError(source, PASSWORD));
	}

	/**
	 * fail() throws AssertionError, which the catch does not take, so a decryption that succeeds
	 * fails the test instead of returning a code.
	 */
	private int decryptError(File file, String password) throws Exception {
		try {
			new FileEncryptor().processFile(file, new File(tmp.getRoot(), "out"), password, false);
			fail();
		} catch (VelroniaException e) {
			return e.getErrorCode();
		}
		return 0;
	}
}
