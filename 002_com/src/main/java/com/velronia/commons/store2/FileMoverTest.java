/*
 * JUnit tests for FileTransaction's backup, replace and rollback behaviour on real files in a
 * fixed directory. testRoundTrip checks that a backup name extends the original name and that
 * stripping its extension gives the original back. testMoveFiles checks that replace moves the
 * second file onto the first, counts one backup per overwritten file, and undoes earlier replaces
 * when one fails; testMoveAll checks the same rollback for backup. Each test makes its files
 * through createTempFile and deletes them at the end.
 */
package com.velronia.commons.store2;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileMoverTest extends TestCase {

	@Override
	protected void setUp() throws java.lang.Exception {
		super.setUp();
	}

	public void testRoundTrip(){
		File f = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		File fBackup = new FileTransaction().backupFile (f); 
		assertTrue (f.getName().length() < fBackup.getName().length());
		assertEquals(new FileTransaction().withoutExtension(fBackup).getName(), f.getName());
	}
	
	//
	// Test 
	// 1. if move moves the files
	// 2. revert moves the files in the opposite direction 
	//
	public void testMoveFiles(){
		File s1 = createTempFile(StringDecoder.decode(""));
		File t1 = createTempFile(StringDecoder.decode(""));
		// The second file's length is captured so the assertion below can confirm s1 now holds
		// t1's contents.
		long length = t1.length();
		
		FileTransaction instance = new FileTransaction();
		assertTrue (instance.replace(s1, t1));
		assertFalse (t1.exists());
		assertEquals(s1.length(), length);
		// One backup exists because s1 was overwritten; in the next case s1 no longer exists, so
		// no backup is made and discardBackups returns 0.
		assertEquals (1, instance.discardBackups());
		
		// Move to a non-existent file
		//
		s1.delete(); s1 = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		File t2 = createTempFile (StringDecoder.decode("")); 
		instance = new FileTransaction();
		assertTrue (instance.replace (s1, t2));
		assertFalse (t2.exists());
		assertEquals(0, instance.discardBackups());
		
		// Revert moves from replace()
		//
		s1.delete();
		File s2 = createTempFile(StringDecoder.decode(""));
		File t3 = createTempFile(StringDecoder.decode(""));
		File t4 = createTempFile(StringDecoder.decode(""));
		File t6 = createTempFile(StringDecoder.decode(""));
		File s3 = createTempFile(StringDecoder.decode(""));
		File t5 = createTempFile(StringDecoder.decode(""));
		instance = new FileTransaction();
		
		// t3-->s2 and t5-->s3
		//
		assertTrue (instance.replace(s2, t3));
		assertTrue (instance.replace(s3, t5));
		assertFalse (t3.exists());
		assertTrue (s2.exists());
		assertFalse (t5.exists());
		assertTrue (s3.exists());

		// Lock the file, so move fails, and the previous move must be undone
		//
		FileInputStream fis = null;
		try {
			// Reading from t4 leaves an open stream on it; the assertions below rely on that
			// making replace(t4, t6) fail.
			fis = new FileInputStream (t4);
			fis.read();
		} catch (IOException e){
			fail (e.getMessage());
			return;
		}
		
		// After the failure the earlier replaces in this transaction are rolled back: t3 is back,
		// s2 keeps its name, t6 stays in place and nothing is left to discard.
		assertFalse (instance.replace(t4, t6));
		assertTrue (t6.exists());
		assertTrue (s2.exists());
		assertTrue (t3.exists());
		assertTrue (t4.exists());
		assertEquals(StringDecoder.decode(""), s2.getName());
		assertEquals(StringDecoder.decode(""), t3.getName());		
		assertEquals(0, instance.discardBackups());
		
		// Unlock file
		//
		try {
			fis.close();
		} catch (IOException e){
			fail(e.getMessage());
		}

		// remove temp files
		// 
		s2.delete();
		t3.delete();
		t4.delete();
		t6.delete();
		s3.delete();
		t5.delete();
	}
	
	public void testMoveAll(){
		
		File t1 = createTempFile(StringDecoder.decode(""));
		File t2 = createTempFile(StringDecoder.decode(""));
		File t3 = createTempFile(StringDecoder.decode(""));

		FileTransaction instance = new FileTransaction();
		assertTrue (instance.backup(t1));
		assertTrue (instance.backup(t2));
		assertTrue (instance.backup(t3));
		
		assertFalse(t1.exists());
		assertFalse(t2.exists());
		assertFalse(t3.exists());
		assertEquals(3, instance.discardBackups());

		File t4 = createTempFile(StringDecoder.decode(""));
		File t5 = createTempFile(StringDecoder.decode(""));
		File t6 = createTempFile(StringDecoder.decode(""));
		FileInputStream fis = null;
		try {
			fis = new FileInputStream (t5);
			fis.read();
		} catch (IOException ie){
			fail(ie.getMessage());
			return;
		}
		
		instance = new FileTransaction();
		assertTrue (instance.backup (t4));
		// backup of the held t5 fails, which also restores t4, already backed up in this
		// transaction; t6 is never touched.
		assertFalse (instance.backup (t5));
		assertTrue (t4.exists());
		assertTrue (t5.exists());
		assertTrue (t6.exists());
		assertEquals (0, instance.discardBackups());
		
		try {
			fis.close();
		} catch (IOException e){
			fail(e.getMessage());
		}
		
		t4.delete();
		t5.delete();
		t6.delete();

	}
	
	@Override
	protected void tearDown() throws java.lang.Exception {
		super.tearDown();
	}

	private File createTempFile (String sRawFilename){
		
		// Any existing file is deleted first; the contents begin with the file name followed by
		// random characters of random length, so the files differ in content.
		File f = new File (StringDecoder.decode(""), sRawFilename);
		if ( f.exists() ){
			f.delete();
		}
		
		String sContents = StringDecoder.decode("")+sRawFilename+
							StringDecoder.decode("")+
							FileUtils.randomString (FileUtils.randomInt(1, 50));
		
		FileUtil2.writeFile (f, sContents);
		return f;
	}
}
