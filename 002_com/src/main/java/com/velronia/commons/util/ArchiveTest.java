/*
 * Exercises ArchiveUtil as JUnit 3 tests: a byte-level deflate/inflate round trip, a named
 * extraction checked by file hashes, zipping one file into a temp file, and listing the entries of
 * several archive formats. Before every test, setUp builds an ArchiveUtil over a data folder,
 * turns off relative paths, runs extractByPattern and then finishArchive. After every test,
 * tearDown drops that instance and deletes a fixed path. Exceptions from the archive code become
 * test failures that carry the exception message.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ArchiveTest extends TestCase {

	/**
	 * Built anew by setUp before each test and cleared by tearDown after it.
	 */
	private ArchiveUtil store = null;

	/**
	 * Passes only if deflate makes the input strictly smaller and inflate gives back exactly the
	 * same bytes, so an input that does not shrink fails the first assertion.
	 */
	public void testRoundTrip() {
		File inputFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			byte[] in  = FileUtils.readFileBytes(inputFile);
			byte[] out = ArchiveUtil.deflate(in);
			assertTrue(in.length > out.length);
			assertTrue(Arrays.equals(ArchiveUtil.inflate(out), in));
		}
		catch (Exception e) {
			// Any exception, including an IOException from reading the input, is reported as a
			// failure with its message.
			fail(e.getMessage());
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		String sDataFolder = StringDecoder.decode("");
		store = new ArchiveUtil(sDataFolder, true);
		// The path setting is applied before extractByPattern runs, and finishArchive is called
		// last, so the archive is complete before any test starts.
		store.setRelativePaths(false);
		store.extractByPattern(StringDecoder.decode(""), StringDecoder.decode(""));
		store.finishArchive();
	}

	public void testPathCompare() throws VelroniaException {
		String nested = StringDecoder.decode("");
		String leaf   = StringDecoder.decode("");
		String rootBave   = StringDecoder.decode("");
		// extractNamed must report exactly one result. The file it produced is then compared by
		// hash with the file of the same name under leaf.
		int expected = 1;
		int actual = ArchiveUtil.extractNamed(nested, leaf, rootBave);
		assertEquals(StringDecoder.decode(""), expected, actual);

		File actualFile = new File(StringDecoder.decode(""), rootBave);
		File expectedFile = new File(leaf, rootBave);
		assertEquals(HashUtil.hashFile(actualFile), HashUtil.hashFile(expectedFile));
	}

	public void testCopyFile() {
		File inputFile  = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// The shared TempFileManager gives a temp file that is marked for deletion when the JVM
		// exits.
		File outputFile = TempFileManager.getInstance().newTempFileDefault();

		try {
			ArchiveUtil.zipFile(inputFile, outputFile);
			// Checks only that the named entry is present in the written file, not what it
			// contains.
			assertTrue(ArchiveUtil.jarContainsEntry(outputFile, StringDecoder.decode("")));
		}
		catch (VelroniaException e) { fail(e.getMessage()); return ; }
		catch (IOException e) { fail(e.getMessage()); return ; }
	}

	@Override
	protected void tearDown() throws Exception {
		this.store = null;
		super.tearDown();
		// Runs after super.tearDown. If the path is absent, delete returns false, and that result
		// is ignored.
		new File(StringDecoder.decode("")).delete();
	}

	public void testListFilesAndStreams() {
		File archiveFileRoundTrip = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File archiveFileAllFiles = new File(StringDecoder.decode(""));

		// listFiles returns null if the folder is missing or unreadable. The loop then throws, and
		// the catch turns that into a failure.
		File f[] = archiveFileAllFiles.listFiles();
		int matchCount = 0;
		try {
			for (File candidate : f) {
				if (candidate.getName().endsWith(StringDecoder.decode(""))) {
					matchCount++;
				}
			}

			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(archiveFileRoundTrip));
			// Passes only when the number of folder files with the chosen name ending equals the
			// number of entries listed from the archive.
			assertEquals(matchCount, ArchiveUtil.listArchiveEntries(stream).size());
			stream.close();

			// The remaining blocks only print entries from listArchiveEntries,
			// listCompressedEntries and list7zEntries. They assert nothing and fail only if a
			// listing throws.
			System.out.println(StringDecoder.decode(""));
			Iterator<FileEntry> li;
			for (li = ArchiveUtil.listArchiveEntries(new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode("")))))
																					.iterator(); li.hasNext();) {
				FileEntry e = li.next();
				System.out.println(e);
			}

			System.out.println(StringDecoder.decode(""));
			for (li = ArchiveUtil.listArchiveEntries(new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))))).iterator()
																								; li.hasNext();) {
				FileEntry e = li.next();
				System.out.println(e);
			}

			System.out.println(StringDecoder.decode(""));
			for (li = ArchiveUtil.listArchiveEntries(new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))))).iterator()
																										; li.hasNext();) {
				FileEntry e = li.next();
				System.out.println(e);
			}

			System.out.println(StringDecoder.decode(""));
			for (li = ArchiveUtil.listCompressedEntries(new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode("")))))
																									.iterator(); li.hasNext();) {
				FileEntry e = li.next();
				System.out.println(e);
			}

			System.out.println(StringDecoder.decode(""));
			for (li = ArchiveUtil.list7zEntries(new File(StringDecoder.decode(""), StringDecoder.decode(""))).iterator(); li.hasNext();) {
				FileEntry e = li.next();
				System.out.println(e);
			}

		}
		catch (Throwable e) {
			// Because the catch takes Throwable, the AssertionError from the count check also ends
			// up here as a fail call with the same message.
			fail(e.getMessage());
		}
	}
}
