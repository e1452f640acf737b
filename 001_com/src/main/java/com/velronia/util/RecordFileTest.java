/*
 * Unit tests exercise ArchiveUtil's listing, zipping, compression and extraction methods against
 * files on disk. JUnit runs setUp before each test, which builds an archive from matching files
 * through a fresh ArchiveUtil held in store and then closes it. It runs tearDown after each test,
 * which drops that reference and deletes a file. The tests read fixed files, so their results
 * depend on what is present in those folders.
 */
package com.velronia.util;

import com.velronia.common.errors.ProcessingException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Unit tests for {@link ArchiveUtil}
 */
public class RecordFileTest extends TestCase
{
	
	
	/**
	 * JUnit runs this after every test, even one that failed; super.tearDown() is called first, so
	 * the file is deleted last.
	 */
	@Override
	protected void tearDown() throws Exception
	{
		store = null;
		super.tearDown();
		new File(StringDecoder.decode("")).delete();
	}
	
	/**
	 * Verify that the archive has as many entries as there are matching files, then print
	 * the entries of several archives
	 */
	public void testReadEntries()
	{
		File cldFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// listFiles returns null if the folder does not exist; the loop below then throws, and the
		// catch turns that into a test failure.
		File[] files = new File(StringDecoder.decode("")).listFiles();
		// The archive must list exactly as many entries as there are files with the expected
		// ending, or the first assertion fails.
		int expected = 0;
		try
		{
			// Count the files with the expected ending
			for (File file : files)
			{
				if ( file.getName().endsWith(StringDecoder.decode("")))
				{
					expected++;
				}
			}
			
			// Validate the File
			BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(cldFile));
			assertEquals(expected, ArchiveUtil.readArchiveEntries(inStream).size());
			inStream.close();
						
			System.out.println(StringDecoder.decode(""));
			// The remaining listings are only printed, not checked, so they fail the test only if
			// reading them throws.
			List list = ArchiveUtil.readArchiveEntries(new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode("")))));
			for (Iterator i = list.iterator(); i.hasNext();)
			{
				FileEntry fe = (FileEntry) i.next();
				System.out.println(fe);
			}
			
			System.out.println(StringDecoder.decode(""));
			list = ArchiveUtil.readArchiveEntries(new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))))); 
			for (Iterator i = list.iterator(); i.hasNext();)
			{
				FileEntry fe = (FileEntry) i.next();
				System.out.println(fe);
			}
			
			System.out.println(StringDecoder.decode(""));
			list = ArchiveUtil.readArchiveEntries(new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode("")))));
			for (Iterator i = list.iterator(); i.hasNext();)
			{
				FileEntry fe = (FileEntry) i.next();
				System.out.println(fe);
			}
			
			System.out.println(StringDecoder.decode(""));
			list = ArchiveUtil.listCompressedEntries(new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode("")))));
			for (Iterator i = list.iterator(); i.hasNext();)
			{
				FileEntry fe = (FileEntry) i.next();
				System.out.println(fe);
			}
			
			System.out.println(StringDecoder.decode(""));
			list = ArchiveUtil.listSevenZipEntries(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			for (Iterator i = list.iterator(); i.hasNext();)
			{
				FileEntry fe = (FileEntry) i.next();
				System.out.println(fe);
			}

		}
		catch (Throwable e)
		{
			// Catching Throwable also catches the error thrown by assertEquals, so a count
			// mismatch is still reported through fail, with the assertion's message.
			fail(e.getMessage());
		}
	}
	
	/**
	 * Zip a file and ensure the saved file holds the expected entry.
	 */
	public void testSave()
	{
		File archive = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// The zip is written to a temporary file from TempFileManager rather than to a fixed path.
		File saveFile = TempFileManager.getInstance().createDefaultTempFile();
		try
		{
			ArchiveUtil.zipFile(archive, saveFile);
			assertTrue(ArchiveUtil.hasJarEntry(saveFile, StringDecoder.decode("")));
		}
		catch (ProcessingException e)
		{
			fail(e.getMessage());
		}
		catch (IOException e)
		{
			fail(e.getMessage());
		}
	}
	
	public void testRoundTrip()
	{
		File fileToTest = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try
		{
			byte[] originalBytes = FileUtils.readAllBytes(fileToTest);
			byte[] bytesToDeflate = originalBytes;
			byte[] deflatedBytes = ArchiveUtil.deflateBytes(bytesToDeflate);
			// The input must be compressible: a file that does not shrink under deflate fails here
			// even if the round trip is correct.
			assertTrue(originalBytes.length > deflatedBytes.length);
			byte[] inflatedBytes = ArchiveUtil.inflateBytes(deflatedBytes);
			// Arrays.equals compares content, so this checks that inflating restores every byte in
			// order.
			assertTrue(Arrays.equals(inflatedBytes, bytesToDeflate));
		}
		catch (Exception e)
		{
			fail(e.getMessage());
		}
	}
	
	/**
	 * Archive file used by test cases
	 */
	private ArchiveUtil store = null;
	
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		store = new ArchiveUtil(StringDecoder.decode(""), true);
		store.setRelativePaths(false);
		store.addFilesMatching(StringDecoder.decode(""), StringDecoder.decode(""));
		store.closeArchive();
	}

	/**
	 * Test method for {@link com.velronia.util.ArchiveUtil#extractZipEntry(java.lang.String, java.lang.String, java.lang.String)}.
	 * @throws ProcessingException 
	 */
	public void testCount() throws ProcessingException
	{
		String filename = StringDecoder.decode("");
		String relativeTargetFolder = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		int expected = 1;
		// extractZipEntry returns a count that is compared with 1, so exactly one entry must be
		// extracted.
		int actual = ArchiveUtil.extractZipEntry(filename, relativeTargetFolder, password);
		assertEquals(StringDecoder.decode(""), expected, actual);
		// Compare the content
		File source = new File(StringDecoder.decode(""), password);
		File target = new File(relativeTargetFolder, password);
		// Hashing the file in both folders checks that the extracted copy matches the source; the
		// value held in password is used as the file name on both sides.
		assertEquals(Digests.hashFile(source), Digests.hashFile(target));
	}

}
