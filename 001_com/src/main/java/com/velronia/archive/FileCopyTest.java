/*
 * Exercises MetadataArchive by building headers and round-tripping files through cache files. For
 * each source, verifyCopy makes sure the file exists and stamps it with a fixed modification time.
 * It then writes a cache file with or without compression, deletes the source, restores the source
 * from the cache and checks its existence and timestamp.
 */
package com.velronia.archive;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.file.util.FileInfoReporter;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.MicroDrive;

/**
 * Tests for MetadataArchive
 */
public class FileCopyTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCopyWithMap(){
		File testTarget = new File( MicroDrive.decode(""));
		File testSource = new File(testTarget, MicroDrive.decode(""));
		
		Map<String, String> metaData = new HashMap<String, String>();
		String name = MicroDrive.decode("");
		metaData.put(MicroDrive.decode(""), name);
		metaData.put(MicroDrive.decode(""), name.length() + "");
		
		String header = null;
		// buildHeader given a metadata map must return a non-null, non-empty header; the map holds
		// a name and that name's length as a string.
		assertNotNull(header = new MetadataArchive().buildHeader(testSource, metaData, false));
		assertTrue(header.length() > 0 );
	}
	
	public void testCopyFiles(){
		
		File testTarget = new File( MicroDrive.decode(""));
		MetadataArchive fca = new MetadataArchive();

		// ------------------------------
		File testSource = new File(testTarget,  MicroDrive.decode(""));
		// Each cache file name comes from getHeaderValue for the source, resolved under the same
		// test directory.
		verifyCopy(testSource, new File(testTarget,  MicroDrive.decode("")), new File(testTarget, fca.getHeaderValue(testSource)), true);
		
		// Test without compression
		testSource = new File(testTarget,  MicroDrive.decode(""));
		File target = new File(testTarget,  MicroDrive.decode(""));
		File cacheTarget = new File(testTarget, fca.getHeaderValue(testSource));
		// Reusing the same cache file across calls is possible because verifyCopy deletes it
		// before writing and again at the end.
		verifyCopy(testSource, target, cacheTarget, false);

		// Test with compression
		verifyCopy(testSource, target, cacheTarget, true);
		
		// -----------------------------
		testSource = new File(testTarget,  MicroDrive.decode(""));
		target = new File(testTarget,  MicroDrive.decode(""));
		cacheTarget = new File(testTarget, fca.getHeaderValue(testSource));
		verifyCopy(testSource, target, cacheTarget, true);
		verifyCopy(testSource, target, cacheTarget, false);
		verifyCopy(testSource, target, cacheTarget, true);
		verifyCopy(testSource, target, cacheTarget, false);
		
		// -----------------------------
		testSource = new File(testTarget,  MicroDrive.decode(""));
		target = new File(testTarget,  MicroDrive.decode(""));
		cacheTarget = new File(testTarget, fca.getHeaderValue(testSource));
		verifyCopy(testSource, target, cacheTarget, true);
		verifyCopy(testSource, target, cacheTarget, false);
	
		// -----------------------------
		testSource = new File(testTarget,  MicroDrive.decode(""));
		target = new File(testTarget,  MicroDrive.decode(""));
		cacheTarget = new File(testTarget, fca.getHeaderValue(testSource));
		verifyCopy(testSource, target, cacheTarget, false);
		verifyCopy(testSource, target, cacheTarget, true);
	}
	
	/**
	 * Writes testSource into cacheTarget, restores it from there and checks the result
	 */
	private void verifyCopy(File testSource, File testTarget, File cacheTarget, boolean compressIt){
		if (!testSource.exists()){
			// A missing source is recreated from testTarget through copyFile, so each round trip
			// starts from an existing file.
			FileInfoReporter.createOperations().copyFile(testTarget, testSource);
		}
		// GregorianCalendar months are zero-based, so 1 is February; seconds and milliseconds are
		// zero, and the restored time is compared to this value exactly.
		long timeStamp = new GregorianCalendar(2021, 1, 1, 12, 15).getTimeInMillis();
		testSource.setLastModified(timeStamp);
		

		// ----------------------------------------
		// Write the cache file
		if (cacheTarget.exists()){
			cacheTarget.delete();
		}
		MetadataArchive fca = new MetadataArchive();
		String header = "";
		try {
			header = fca.buildHeader(testSource, null, compressIt);
			fca.writeCacheFile(testSource, null, cacheTarget, compressIt);
		} catch (VelroniaException pe) {
			fail(pe.getMessage());
		}
		assertTrue(cacheTarget.exists());
		if (!compressIt){
			// Uncompressed, the cache is the header followed by the raw bytes, so a 40-character
			// header and a 1000-byte source give 1040 bytes; this assumes one byte per header
			// character.
			assertEquals(header.length() + testSource.length(), cacheTarget.length());
		}
		// ----------------------------------------
		// Restore the file
		testSource.delete();
		try {
			// The source was just deleted, so it can only reappear through this restore from the
			// cache file.
			fca.readCachedHeaders(cacheTarget);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		assertTrue(testSource.exists());

		assertEquals(timeStamp, testSource.lastModified());
		
		// ----------------------------------------
		// delete the file
		cacheTarget.delete();
		
	}

}
