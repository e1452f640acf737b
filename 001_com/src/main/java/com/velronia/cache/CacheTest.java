/*
 * JUnit 3 tests for StringMultiMap, each loading maps from files named by decoded strings. The
 * first test builds two maps from fixture files and checks their key and value counts. It then
 * merges the second map into the first and checks the counts again. The second test loads a cache
 * file and saves it twice, setting a system property between the saves. It then reloads the file,
 * copies it to the map's backup location, and reloads once more, expecting the key count to stay
 * the same. setUp and tearDown only delegate to TestCase.
 */
package com.velronia.cache;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.file.util.FileInfoReporter;

import java.io.File;
import java.util.Iterator;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CacheTest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testEntryCounts() {
		String file1 = StringDecoder.decode("");
		String file2 = StringDecoder.decode("");
		try {
			// The expected counts below depend on the contents of the two fixture files.
			StringMultiMap sync1 = new StringMultiMap(file1, null, false, false);
			StringMultiMap sync2 = new StringMultiMap(file2, null, false, false);
			assertEquals(1, sync1.size());
			assertEquals(2, sync2.size());
			assertEquals(2, sync1.getValues(StringDecoder.decode("")).size());
			assertEquals(0, sync1.getValues(StringDecoder.decode("")).size());
			// After the merge, sync1 is expected to go from 1 key to 2, and the value counts it
			// reports reflect both maps.
			sync1.mergeFrom(sync2);
			assertEquals(2, sync1.size());
			assertEquals(3, sync1.getValues(StringDecoder.decode("")).size());
			assertEquals(2, sync1.getValues(StringDecoder.decode("")).size());
		} catch (Throwable t) {
			// This catches every throwable, including assertion failures, and turns it into fail
			// with the original message.
			fail(t.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testFileRoundTrip() {
		File cacheFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			FileUtil2.resetDirectory(StringDecoder.decode(""));
			StringMultiMap sync1 = new StringMultiMap(cacheFile);
			int size;
			// The size is kept so later reloads can be compared with it, and the cache file must
			// hold at least one key.
			assertTrue((size = sync1.size()) > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(size).toString());

			FileUtil2.resetDirectory(StringDecoder.decode(""));
			for (Iterator<String> itr = sync1.getSortedValues(StringDecoder.decode("")).iterator(); itr.hasNext();) {
				String path = (String) itr.next();
				System.out.println(path);
			}

			sync1.save();

			System.out.println(StringDecoder.decode(""));
			// The system property is set between two saves, and the reload after the second save
			// must still give the same key count.
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

			sync1.save();
			StringMultiMap sync2 = new StringMultiMap(cacheFile);
			assertEquals(size, sync2.size());

			// backupFile derives a backup path from the cache file; the cache is copied there and
			// reloaded, and its size must not change.
			File backupFile = sync2.backupFile(cacheFile);
			FileInfoReporter.createOperations().copy(cacheFile, backupFile);
			sync2 = new StringMultiMap(cacheFile);
			assertEquals(size, sync2.size());

		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
	}

}
