/*
 * JUnit 3 tests for FileEncryptor covering a string round trip through encryptForUrl and
 * decryptString, decryption of an empty phrase, decryption of a file with right and wrong keys,
 * byte-array and stream round trips, and in-place file encryption. The file test checks status
 * codes and then the original file's size, timestamp and hash. Several tests catch
 * ProcessingException or IOException and only print the stack trace, so those errors do not fail
 * the test. testFileOperations depends on fixed files on disk and rewrites two of them on every
 * run.
 */
package com.velronia.util;

import com.velronia.core.exceptions.ProcessingException;
import com.velronia.file.util.FileInfoReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import junit.framework.TestCase;

public class FileEncryptorTest extends TestCase {

	public void testRoundTrip() {
		String plain = StringDecoder.decode("");
		String encoded = FileEncryptor.encryptForUrl( plain );
		
		// The encoded form is compared with a fixed expected string, so the test expects
		// encryptForUrl to give the same output for this input every time.
		assertEquals(StringDecoder.decode(""), encoded  );
		
		try {
			String decoded = FileEncryptor.decryptString( encoded );
			assertEquals( plain, decoded );
		} catch (ProcessingException e) {
			e.printStackTrace();
		}
		
	}

	public void testEmpty() {
		final String PHRASE = StringDecoder.decode("");
		
		try {
			
			String dec = FileEncryptor.decryptString(PHRASE);
			// Expects decryptString to turn this phrase into an empty string.
			assertEquals("", dec);
			
		} catch (ProcessingException e) {
			e.printStackTrace();
		}
	}
	
	public void testMissingFile() {
		File file = new File(
				StringDecoder.decode("")
				);
		FileEncryptor enc = new FileEncryptor();

		try {
			
			String key = StringDecoder.decode("");
			// A ProcessingException here is only printed, but a result that does come back must
			// contain the decoded text.
			String plain = enc.decryptFileToString(file, key);
			assertTrue(  plain.contains( 
					StringDecoder.decode("")) );
		} catch (ProcessingException e2) {
			e2.printStackTrace();
		}

		try {
			enc.decryptFileToString(file, 
					StringDecoder.decode("")
					);
			// This call must throw ProcessingException. fail() throws AssertionFailedError, which
			// this catch does not handle, so reaching it fails the test.
			fail( StringDecoder.decode("")
			);
		} catch (ProcessingException ex) {
			System.out.println(ex.getMessage());
		}
		
	}
	
	/**
	 * Round-trips a byte array and prints the plain and encrypted lengths.
	 */
	public void testBytesLength() {
		String key = StringDecoder.decode("");
		
		String plain = StringDecoder.decode("");
		try {
			// getBytes() and new String(bytes) both use the platform default charset, so the
			// comparison assumes the same default on both sides.
			byte[] encrypted = FileEncryptor.encryptBytes(plain.getBytes(), key );

			byte[] bytes = FileEncryptor.decryptBytes( 
					encrypted, key );
			
			String plain2 = new String( bytes );
			assertEquals( 
					StringDecoder.decode(""), plain2);
			System.out.println( StringDecoder.decode("") 
			+ plain.getBytes().length
			+ 
			StringDecoder.decode("")+ encrypted.length);
			
		} catch (ProcessingException e) {
			// Unlike the other tests, a ProcessingException here fails the test.
			fail( e.getMessage() );
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Round-trips a text file through the encrypting and decrypting streams.
	 */
	public void testStreamRoundTrip() {

		try {
			String key = "";
			File INPUT = new File(
					StringDecoder.decode("")
					,
					StringDecoder.decode("")
					);
			
			String plain = FileUtils.readText( INPUT );
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FileEncryptor enc = new FileEncryptor( true );
			OutputStream os = enc.getEncryptingOutputStream(baos, key );
			// The text is written as UTF-8, and plain2 must read back as the same text for the
			// assertion to hold.
			os.write( plain.getBytes( 
					StandardCharsets.UTF_8
					) );
			// Closing before baos is read lets the wrapping stream write out anything it still
			// holds.
			os.close();
			
			byte[] encrypted = baos.toByteArray();
			
			ByteArrayInputStream bais = new ByteArrayInputStream(encrypted);
			// A separate instance decrypts, so everything the decryptor needs apart from the key
			// must travel in the encrypted bytes.
			FileEncryptor enc2 = new FileEncryptor( true );
			InputStream is = enc2.getDecryptingInputStream( bais, key );
			String plain2 = FileUtils.readStreamText( is );
			
			assertEquals(plain, plain2 );
			
			System.out.println( StringDecoder.decode("") 
					+ plain.length()
					+ 
					StringDecoder.decode(""
							) + encrypted.length);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void testFileOperations() {
			File TARGET = new File(
					StringDecoder.decode(""),
					StringDecoder.decode(""));
			File MISSING = new File(
					StringDecoder.decode(""),
					StringDecoder.decode(""));
			File EN_TARGET = new File(
					StringDecoder.decode(""),
					StringDecoder.decode(""));
			File EMPTY = new File(
					StringDecoder.decode(""),
					StringDecoder.decode(""));
		try {

			// TARGET's timestamp, size and hash are captured first; the last three assertions
			// require encrypting and then decrypting in place to restore all three, lastModified
			// included.
			long targetModified = TARGET.lastModified();
			long targetSize = TARGET.length();
			String targetHash = Digests.hashFile(TARGET);

			FileInfoReporter.createOperations();
			
			
			// EN_TARGET and EMPTY are deleted and rewritten so that each run starts from known
			// contents.
			if (EN_TARGET.exists()) {
				EN_TARGET.delete();
			}
			FileUtils.writeText(EN_TARGET, StringDecoder.decode(""
					) );

			if (EMPTY.exists()) {
				EMPTY.delete();
			}
			FileUtils.writeText(EMPTY, 
					StringDecoder.decode(""));
			
			System.out.println(StringDecoder.decode("") 
					+ System.getProperty(
							StringDecoder.decode("")) );

			long size = EN_TARGET.length();

			// FileEncryptor(true) encrypts and FileEncryptor() decrypts, then the pairing is
			// swapped, so each constructor mode must read the other's output. After each pair the
			// length must be back to size.
			FileEncryptor enc = new FileEncryptor( true );
			assertEquals( 1, 
					enc.encryptFile(EN_TARGET, StringDecoder.decode("")) );
			
			enc = new FileEncryptor( );
			assertEquals( 1, 
					enc.decryptFileInPlace(EN_TARGET, StringDecoder.decode("")) );

			assertEquals( size, EN_TARGET.length() );

			enc = new FileEncryptor( );
			assertEquals( 1, 
					enc.encryptFile(EN_TARGET, StringDecoder.decode("")) );

			enc = new FileEncryptor( true );
			assertEquals( 1, 
					enc.decryptFileInPlace(EN_TARGET, StringDecoder.decode("")) );

			assertEquals( size, EN_TARGET.length() );
			
			enc = new FileEncryptor();
			assertEquals( 1, 
					enc.encryptFile(EMPTY, "" ) );

			enc = new FileEncryptor();
			
			assertEquals( 1, 
					enc.encryptFile(TARGET, "" ) );
			
			// With the key used to encrypt TARGET the status is 1, with the other decoded key it
			// is 2, and MISSING gives 0; getFileStatus gives 1 and 0 for the same two files.
			assertEquals( 1, 
					enc.getEncryptionStatus(TARGET, "") );

			assertEquals( 2,
					enc.getEncryptionStatus(TARGET, 
							
							StringDecoder.decode("")) );

			assertEquals( 0, 
					enc.getEncryptionStatus(MISSING, 
							
							StringDecoder.decode("")) );
			assertEquals( 1, enc.getFileStatus(TARGET));
			assertEquals( 0,  enc.getFileStatus(MISSING) );

			// Decrypting with the other key must return -4 and still leave TARGET decryptable with
			// the original key, as the next assertion shows.
			assertEquals( -4, 
					enc.decryptFileInPlace(TARGET, 
							
							StringDecoder.decode(""
							)) );
			assertEquals( 1, 
					enc.decryptFileInPlace(TARGET, 
							
							"") );
			
			assertEquals( targetModified, TARGET.lastModified() );
			assertEquals( targetSize, TARGET.length() );
			assertEquals( targetHash, Digests.hashFile(TARGET));
			
			
		} catch (Exception e) {
			// catch Exception does not intercept AssertionFailedError, so failed assertions report
			// directly; any other exception becomes a failure carrying its message.
			fail( e.getMessage() );
		}
		
	}
}
