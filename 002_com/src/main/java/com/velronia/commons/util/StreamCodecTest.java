/*
 * Exercises FileEncryptor on streams, files on disk, in-memory byte arrays and URL-oriented text.
 * Each test encrypts, decrypts and asserts that the original content, or a fixed expected value,
 * comes back. The file test also checks the status codes FileEncryptor returns, and that size,
 * modification time and hash survive the round trip.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class StreamCodecTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void streamRoundTrip() {
		try {
			String password = "";
			String input = FileUtils.readFileAsString(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			// The encrypted output goes into an in-memory buffer, so its bytes can be fed straight
			// back to decryptStream with the same password.
			OutputStream bos = new FileEncryptor(true).encryptOutputStream(aos, password);
			bos.write(input.getBytes(StandardCharsets.UTF_8));
			bos.close(); //close to flush out any remaining bytes
			byte[] encrypted = aos.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream (encrypted);	
			String decr = FileUtils.readAll(new FileEncryptor(true).decryptStream(bis, password));
			assertEquals(input, decr);
			System.out.println(StringDecoder.decode("") + input.length() + StringDecoder.decode("") + encrypted.length);
		} catch (IOException e) {
			// An I/O error is only printed, while a content mismatch still fails through
			// assertEquals.
			e.printStackTrace();
		}		
	}
	
	public void fileAssertions() {
		File inputFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File nonExisting = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File justWorking = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File notJustWorking = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			// Date, size and hash are taken before any encryption, so the final assertions can
			// show that decryption restored the file exactly.
			long inputDate=inputFile.lastModified();
			long inputSize=inputFile.length();
			String digest = HashUtil.hashFile(inputFile);
			
			FileInfoPrinter.createFileOperations();
			if (justWorking.exists()) justWorking.delete();
			
			FileUtils.writeFile(justWorking, StringDecoder.decode(""));
			if (notJustWorking.exists()) notJustWorking.delete();
			
			FileUtils.writeFile(notJustWorking, StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			// orgSize is the plain length, which each encrypt and decrypt pair must restore. The
			// pairs use FileEncryptor(true) on one side and the no-arg constructor on the other,
			// in both orders, so each form must read what the other wrote.
			long orgSize=justWorking.length();
			
			//encrypt
			assertEquals(1, new FileEncryptor(true).encryptFile(justWorking, StringDecoder.decode("")));
			//decrypt
			assertEquals(1,new FileEncryptor().decryptFile(justWorking, StringDecoder.decode("")));
			assertEquals(orgSize, justWorking.length());
			//encrypt
			assertEquals(1,new FileEncryptor().encryptFile(justWorking, StringDecoder.decode("")));
			//decrypt
			assertEquals(1,new FileEncryptor(true).decryptFile(justWorking, StringDecoder.decode("")));
			assertEquals(orgSize, justWorking.length());
			
			assertEquals(1,new FileEncryptor().encryptFile(notJustWorking, ""));
			
			FileEncryptor enc = new FileEncryptor();
			assertEquals(1, enc.encryptFile(inputFile, ""));
			
			// After encryption, getFileStatus gives 1 or 2 depending on its second argument, and 0
			// for a file that does not exist; getStatus likewise gives 1 and 0.
			assertEquals(1,enc.getFileStatus(inputFile, ""));
			assertEquals(2,enc.getFileStatus(inputFile, StringDecoder.decode("")));
			assertEquals(0,enc.getFileStatus(nonExisting, StringDecoder.decode("")));
			
			assertEquals(1, enc.getStatus(inputFile));
			assertEquals(0, enc.getStatus(nonExisting));
			// The decrypt that returns -4 must leave the file intact, because the next decrypt,
			// which uses the same argument as the encryption, must still succeed.
			assertEquals(-4,enc.decryptFile(inputFile, StringDecoder.decode("")));
			assertEquals(1,enc.decryptFile(inputFile, ""));
			assertEquals(inputDate,inputFile.lastModified());
			assertEquals(inputSize, inputFile.length());
			assertEquals(digest, HashUtil.hashFile(inputFile));
			
			
		} catch (Exception e) {
			fail(e.getMessage());
		}	
	}
	public void errorMessage() {
		File inputFile = new File(StringDecoder.decode(""));
		FileEncryptor enc = new FileEncryptor();
		try {
			// The first call must return a string that holds the expected text rather than throw;
			// a VelroniaException here is only printed.
			String ret=enc.decryptFileToString(inputFile, StringDecoder.decode(""));
			assertTrue(ret.contains(StringDecoder.decode("")));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		try {
			enc.decryptFileToString(inputFile, StringDecoder.decode(""));
			// fail throws a JUnit assertion error, which this catch does not take, so the test
			// fails only if no VelroniaException is raised.
			fail(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		} 
			
		
	}

	public void byteRoundTrip() {
		String password = StringDecoder.decode("");
		String input = StringDecoder.decode("");
		try {
			byte[] raw = input.getBytes();
			byte[] encrypted = FileEncryptor.encryptBytes(raw, password);
			byte[] decr = FileEncryptor.decryptBytes(encrypted, password);

			// The decrypted bytes are compared with a fixed expected string, not with input.
			assertEquals(StringDecoder.decode(""), new String(decr));
			System.out.println(StringDecoder.decode("") + raw.length + StringDecoder.decode("") + encrypted.length);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}		
	}

	
	public void stringRoundTrip() {
		String input = StringDecoder.decode("");
		String encrypted = FileEncryptor.encryptForUrl(input);
		// Equality with a fixed value requires encryptForUrl to give the same output on every run
		// for this input.
		assertEquals(StringDecoder.decode(""), encrypted);	
		
		try {
			String decr = FileEncryptor.decryptText(encrypted);
			assertEquals(input, decr);
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
	}
	
	public void emptyStringRoundTrip() {
		String input = StringDecoder.decode("");
		try {
			// decryptText must turn this input into an empty string without throwing.
			String decr = FileEncryptor.decryptText(input);
			assertEquals("", decr);
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
		
	}

}
