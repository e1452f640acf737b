/*
 * JUnit 3 tests for the static helpers in FileUtils, plus a few in FileUtil2, HashUtil and the
 * FileOperations copy implementations. Each test method calls the helpers directly and checks the
 * results with TestCase assertions. Some tests only print output and assert nothing. The
 * file-based tests create their own directories and files, work on them and then delete them, so
 * they do not depend on each other's disk state. The exceptions are Locale.setDefault in
 * testLocaleFormat, which changes the default for the whole JVM, and the fixed paths reused by the
 * copy helpers.
 */
package com.velronia.commons.util;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.fileio.PlainFileOperations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CommonUtilsTest extends TestCase {

	/**
	 * Checks that FileUtils.encodeString and FileUtils.decodeString are inverses. Every sample,
	 * and every line that FileUtils.listLines returns, must come back unchanged after an encode
	 * followed by a decode.
	 */
	public void testEncodeDecodeRoundTrip() {
		String[] samples = new String[] { 
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode("")
		};
		try {
			// A VelroniaException from either direction fails the test with its message, while an
			// IOException from listLines is only printed and does not fail the test.
			for (String text : samples) {
				String enc = FileUtils.encodeString(text);
				assertEquals(text, FileUtils.decodeString(enc));
			}
			
			for (String line : FileUtils.listLines(StringDecoder.decode(""))) {
				assertEquals(line, FileUtils.decodeString(FileUtils.encodeString(line)));
			}
		} catch (VelroniaException ex) {
			fail(ex.getMessage());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes content to d and collects from it twice, with different content each time. Each run
	 * must put exactly two entries into a fresh collection, and d is deleted after each run so the
	 * second write starts from no file.
	 */
	public void testReadFileWithMap() {
		File d = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		Collection<String> list = new ArrayList<String>();
		FileUtils.writeString(d, StringDecoder.decode(""));
		FileUtils.collectFiles(list, d);
		assertEquals(2, list.size());
		d.delete();

		Collection<String> list2 = new ArrayList<String>();
		FileUtils.writeString(d, StringDecoder.decode(""));
		FileUtils.collectFiles(list2, d);
		assertEquals(2, list2.size());
		d.delete();
	}

	/**
	 * Exercises copyFiltered with a null filter on a target that already holds one of the source's
	 * names. The copy must add the missing file but keep the existing one.
	 */
	public void testCopyFiles() {
		File src = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File tgt = new File(StringDecoder.decode(""), StringDecoder.decode(""));

		// mkdirs creates any missing parent directories, so the nested source and target trees
		// exist before files are created in them.
		src.mkdirs();
		tgt.mkdirs();

		try {
			File fileA = new File(src, StringDecoder.decode(""));
			File fileB = new File(src, StringDecoder.decode(""));
			ArbitraryFile.createFileFast(fileA, 1);
			ArbitraryFile.createFileFast(fileB, 1);

			assertTrue(fileA.exists());
			assertTrue(fileB.exists());

			File tgtA = new File(tgt, StringDecoder.decode(""));
			File tgtB = new File(tgt, StringDecoder.decode(""));

			// Pre-creating tgtA under the same name as fileA sets up the collision. With the last
			// argument false, the assertions below require copyFiltered to leave that existing
			// file alone.
			ArbitraryFile.createFileFast(tgtA, 1);

			FileUtils.copyFiltered(src, tgt, null, false);
			
			assertTrue(tgtB.exists());

			// Matching hashes show that fileB was copied byte for byte, and differing hashes show
			// that tgtA was not replaced by fileA's content.
			assertEquals(HashUtil.hashFile(fileB), HashUtil.hashFile(tgtB));
			assertFalse(HashUtil.hashFile(fileA).equalsIgnoreCase(HashUtil.hashFile(tgtA)));

			// deleteRecursively removes both trees so that a rerun starts with empty directories.
			// It is skipped if an assertion above throws, because fail and assertion errors leave
			// the try block early.
			FileUtils.deleteRecursively(src);
			FileUtils.deleteRecursively(tgt);

		} catch (Exception ex) {
			fail(ex.getMessage());
		}
	}

	/**
	 * splitParts must split the sample into exactly three parts in order, and a null input yields
	 * an empty array rather than null.
	 */
	public void testSplitListEntries() {
		String[] parts = FileUtils.splitParts(StringDecoder.decode(""));
		assertEquals(3, parts.length);
		assertEquals(StringDecoder.decode(""), parts[0]);
		assertEquals(StringDecoder.decode(""), parts[1]);
		assertEquals(StringDecoder.decode(""), parts[2]);

		assertEquals(0, FileUtils.splitParts(null).length);
	}

	public void testTimeOffset() {
		long t = System.currentTimeMillis();
		// Only the sign is checked: normalizing the current time must give a positive value.
		assertTrue(FileUtils.normalizeTimestamp(t) > 0);
	}

	/**
	 * normalizeString must map each input to its expected form and must return null for null
	 * instead of throwing.
	 */
	public void testNormalize() {
		assertEquals("", FileUtils.normalizeString(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils.normalizeString(StringDecoder.decode("")));

		assertEquals(StringDecoder.decode(""), FileUtils.normalizeString(StringDecoder.decode("")));

		assertEquals(StringDecoder.decode(""), FileUtils.normalizeString(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils.normalizeString(StringDecoder.decode("")));

		// Null-safe
		assertNull(FileUtils.normalizeString(null));
	}

	/**
	 * Ten names are drawn, and each must pass FileUtils.isValidId, so randomName and isValidId
	 * must agree on the same format.
	 */
	public void testRandomStrings() {
		for (int i = 0; i < 10; i++) {
			assertTrue(FileUtils.isValidId(FileUtils.randomName()));
		}
	}

	/**
	 * Ensures that all the IDs produced are different
	 */
	public void testRandomUniqueIds() {
		// Two calls made directly after each other must not return equal strings.
		assertTrue(!FileUtils.randomUniqueId().equals(FileUtils.randomUniqueId()));
	}

	/**
	 * splitIntoParts yields four parts for the first input and three for each of the others.
	 */
	public void testSplitCount() {
		assertEquals(4, FileUtils.splitIntoParts(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitIntoParts(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitIntoParts(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitIntoParts(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitIntoParts(StringDecoder.decode("")).length);

		assertEquals(3, FileUtils.splitIntoParts(StringDecoder.decode("")).length);
	}

	/**
	 * Converting to base 16 and back with the same radix must restore the original string exactly.
	 */
	public void testRadixRoundTrip() {
		String str = StringDecoder.decode("");
		assertEquals(str, FileUtils.fromRadix(FileUtils.toRadix(str, 16), 16));
	}

	/**
	 * The expected values are built from a calendar created at test time. They keep today's date
	 * in the default time zone and only change the clock fields, so parseDateTime must resolve a
	 * bare time onto the current day.
	 */
	public void testParseDateTime() {
		String dateTime = StringDecoder.decode("");

		GregorianCalendar cal = new GregorianCalendar();
		// parseDateTime is called before the calendar fields are set, but GregorianCalendar keeps
		// its date from construction, so the order does not change the expected date.
		long ts = FileUtils.parseDateTime(dateTime);
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		// Expected value: today at 08:00:00.000.
		assertEquals(cal.getTimeInMillis(), ts);

		// Inputs that cannot be parsed, and null, all give 0 instead of an exception.
		assertEquals(0, FileUtils.parseDateTime(StringDecoder.decode("")));
		assertEquals(0, FileUtils.parseDateTime(StringDecoder.decode("")));
		assertEquals(0, FileUtils.parseDateTime(null));
		ts = FileUtils.parseDateTime(StringDecoder.decode(""));
		// Seconds and milliseconds are still 0 from the earlier sets, so only the hour and minute
		// need changing to build today at 23:59:00.000.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		assertEquals(cal.getTimeInMillis(), ts);

		ts = FileUtils.parseDateTime(StringDecoder.decode(""));
		// Resetting the hour and minute to 0 gives today at midnight, which is the expected result
		// for the last input.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		assertEquals(cal.getTimeInMillis(), ts);
	}

	/**
	 * Builds a four-level directory chain and a file at the bottom, then walks upward from the
	 * file with FileUtil2.getAncestor.
	 */
	public void testRelativePaths() {
		String tmp = StringDecoder.decode("");
		File root = new File(tmp);
		File level4 = new File(root, StringDecoder.decode(""));
		File level3 = new File(level4, StringDecoder.decode(""));
		File level2 = new File(level3, StringDecoder.decode(""));
		File level1 = new File(level2, StringDecoder.decode(""));

		if (!level1.exists()) {
			level1.mkdirs();
		}

		File tmp1 = new File(level1, StringDecoder.decode(""));
		FileUtils.writeString(tmp1, StringDecoder.decode(""));

		// Level 0 is the file's direct parent directory (level1), and level 1 is the grandparent
		// (level2).
		File f = FileUtil2.getAncestor(tmp1, 0);
		assertNotNull(f);
		assertEquals(f.getAbsolutePath(), level1.getAbsolutePath());

		f = FileUtil2.getAncestor(tmp1, 1);
		assertNotNull(f);
		assertEquals(f.getAbsolutePath(), level2.getAbsolutePath());

		// Asking for more levels than the path has must return null instead of running past the
		// filesystem root.
		f = FileUtil2.getAncestor(tmp1, 20);
		assertNull(f);
	}

	/**
	 * stripChars is tried with the two flags in opposite settings. The second call must return a
	 * string of exactly the input's length as well as the expected value.
	 */
	public void testStripLeading() {
		String str = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.stripChars(str, false, true));
		String expected = StringDecoder.decode("");
		String stripped = FileUtils.stripChars(str, true, false);
		assertTrue(stripped.length() == str.length());
		assertEquals(expected, stripped);
	}

	public void testFixedLength() {
		// The source stream holds the bytes of a 1100-character generated string. Each
		// writeLimited call must write exactly its limit, and the limits sit just around 1024
		// (1023, 1024, 1025) as well as at 100 and 1050.
		ByteArrayInputStream bin = new ByteArrayInputStream(FileUtils.generateString(1100).getBytes());

		File f = new File(StringDecoder.decode(""));
		// The file is deleted before each write, so each measured length comes from a single
		// writeLimited call and not from appended data.
		if (f.exists()) {
			f.delete();
		}
		FileUtils.writeLimited(f, 1050L, bin);
		assertEquals(f.length(), 1050L);
		// ByteArrayInputStream.reset rewinds to its mark, which is position 0 because mark was
		// never called. The next call therefore reads from the start of the same 1100 bytes.
		bin.reset();

		if (f.exists()) {
			f.delete();
		}
		FileUtils.writeLimited(f, 1024L, bin);
		assertEquals(f.length(), 1024L);
		bin.reset();

		if (f.exists()) {
			f.delete();
		}
		FileUtils.writeLimited(f, 1025L, bin);
		assertEquals(f.length(), 1025L);
		bin.reset();

		if (f.exists()) {
			f.delete();
		}
		FileUtils.writeLimited(f, 100L, bin);
		assertEquals(f.length(), 100L);
		f.delete();
		bin.reset();

		if (f.exists()) {
			f.delete();
		}
		FileUtils.writeLimited(f, 1023L, bin);
		assertEquals(f.length(), 1023L);
		f.delete();
	}

	/**
	 * substringBetween is checked with the same text and key under both settings of the flag. A
	 * null text or a null key gives null, not an exception, and a key that does not match also
	 * gives null.
	 */
	public void testSubstitutionMethod() {
		String str = StringDecoder.decode("");
		String key = StringDecoder.decode("");
		String subs = FileUtils.substringBetween(str, key, false);
		assertEquals(StringDecoder.decode(""), subs);
		subs = FileUtils.substringBetween(str, key, true);
		StringDecoder.decode("");
		assertNull(subs);
		subs = FileUtils.substringBetween(null, key, true);
		StringDecoder.decode("");
		assertNull(subs);
		subs = FileUtils.substringBetween(str, null, true);
		StringDecoder.decode("");
		assertNull(subs);

		key = StringDecoder.decode("");
		subs = FileUtils.substringBetween(str, key, false);
		StringDecoder.decode("");
		assertNull(subs);

		// For these inputs the result is an empty string, not null, under both flag settings.
		assertEquals("", FileUtils.substringBetween(StringDecoder.decode(""), StringDecoder.decode(""), false));
		assertEquals("", FileUtils.substringBetween(StringDecoder.decode(""), StringDecoder.decode(""), true));

		subs = FileUtils.substringBetween(str, StringDecoder.decode(""), false);
		assertEquals(StringDecoder.decode(""), subs);

		subs = FileUtils.substringBetween(str, StringDecoder.decode(""), false);
		assertEquals(StringDecoder.decode(""), subs);
	}

	public void testBooleanParsing() {
		// The bytes come from decoding a character array with ByteCodec, are turned into a String
		// with a named charset, and are then passed to normalizeText.
		byte[] field = ByteCodec.decode(StringDecoder.decode("").toCharArray());
		try {
			assertEquals(StringDecoder.decode(""), FileUtils.normalizeText(new String(field, ""), false));
		} catch (UnsupportedEncodingException ex) {
			fail(ex.getMessage());
		}
	}

	/**
	 * Prints the formatted offsets for 0, ±1, ±5 and ±12 so they can be inspected by eye. Nothing
	 * is asserted, so only an exception can make this test fail.
	 */
	public void testPrintFormatting() {
		String nullString = FileUtils.formatOffset(FileUtils.toMillisOffset(0));
		System.out.println(StringDecoder.decode("") + nullString);

		nullString = FileUtils.formatOffset(FileUtils.toMillisOffset(1));
		System.out.println(StringDecoder.decode("") + nullString);

		nullString = FileUtils.formatOffset(FileUtils.toMillisOffset(-1));
		System.out.println(StringDecoder.decode("") + nullString);

		nullString = FileUtils.formatOffset(FileUtils.toMillisOffset(5));
		System.out.println(StringDecoder.decode("") + nullString);

		nullString = FileUtils.formatOffset(FileUtils.toMillisOffset(-5));
		System.out.println(StringDecoder.decode("") + nullString);

		nullString = FileUtils.formatOffset(FileUtils.toMillisOffset(12));
		System.out.println(StringDecoder.decode("") + nullString);

		nullString = FileUtils.formatOffset(FileUtils.toMillisOffset(-12));
		System.out.println(StringDecoder.decode("") + nullString);
	}

	/**
	 * joinWithChar with a null input returns null. For the other inputs, the separator character
	 * passed in decides the joined result.
	 */
	public void testJoinWithChar() {
		assertEquals(null, FileUtils.joinWithChar('-', null));
		String joined = FileUtils.joinWithChar('-', StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), joined);
		joined = FileUtils.joinWithChar(':', StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), joined);
	}

	public void testSubstringIndex() {
		// The assertion requires the key to occur somewhere after position 0 of the wrapped text,
		// so a match only at the very start would fail.
		String joined = FileUtils.wrapText(StringDecoder.decode(""));
		String key = StringDecoder.decode("");
		System.out.println(joined);
		assertTrue(joined.indexOf(key) > 0);
	}

	/**
	 * isEmptyString is true for exactly one of the four inputs.
	 */
	public void testIsEmpty() {
		assertFalse(FileUtils.isEmptyString(StringDecoder.decode("")));
		assertTrue(FileUtils.isEmptyString(StringDecoder.decode("")));
		assertFalse(FileUtils.isEmptyString(StringDecoder.decode("")));
		assertFalse(FileUtils.isEmptyString(StringDecoder.decode("")));
	}

	/**
	 * Five different spellings must all collapse to the same value under normalizeName, and three
	 * inputs must collapse to one value under formatName with the flag set.
	 */
	public void testNormalizeNames() {
		String expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils.normalizeName(StringDecoder.decode("")));
		assertEquals(expected, FileUtils.normalizeName(StringDecoder.decode("")));
		assertEquals(expected, FileUtils.normalizeName(StringDecoder.decode("")));
		assertEquals(expected, FileUtils.normalizeName(StringDecoder.decode("")));
		assertEquals(expected, FileUtils.normalizeName(StringDecoder.decode("")));

		expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils.formatName(StringDecoder.decode(""), true));
		assertEquals(expected, FileUtils.formatName(StringDecoder.decode(""), true));
		assertEquals(expected, FileUtils.formatName(StringDecoder.decode(""), true));
	}

	public void testMatchesPattern() {
		assertTrue(FileUtils.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		// An empty text must not match the given pattern.
		assertFalse(FileUtils.matchesPattern("", StringDecoder.decode("")));
		assertTrue(FileUtils.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(FileUtils.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Builds the same four-level chain as testRelativePaths and uses it to check compareDepth.
	 */
	public void testCopyWithStreams() {
		String tmp = StringDecoder.decode("");
		File root = new File(tmp);
		File level4 = new File(root, StringDecoder.decode(""));
		File level3 = new File(level4, StringDecoder.decode(""));
		File level2 = new File(level3, StringDecoder.decode(""));
		File level1 = new File(level2, StringDecoder.decode(""));

		if (!level1.exists()) {
			level1.mkdirs();
		}

		File tmp1 = new File(level1, StringDecoder.decode(""));
		FileUtils.writeString(tmp1, StringDecoder.decode(""));

		// A file compared with its own directory, and a directory compared with itself, both give
		// 0. Comparing with the parent gives 1 whether each side is relative or absolute, so
		// compareDepth must compare resolved paths rather than the raw strings.
		assertEquals(0, FileUtils.compareDepth(tmp1, level1));
		assertEquals(0, FileUtils.compareDepth(level1, level1));
		assertEquals(1, FileUtils.compareDepth(level1, level2));
		assertEquals(1, FileUtils.compareDepth(level1, new File(level2.getAbsolutePath())));
		assertEquals(1, FileUtils.compareDepth(level1.getAbsoluteFile(), level2));
		assertEquals(1, FileUtils.compareDepth(level1.getAbsoluteFile(), level2.getAbsoluteFile()));
		// An unrelated path gives -1.
		assertEquals(-1, FileUtils.compareDepth(level1.getAbsoluteFile(), new File(StringDecoder.decode(""))));

		// The expected depth depends on whether the path exists
		File f = new File(StringDecoder.decode(""));
		int depth = FileUtils.compareDepth(f, new File(StringDecoder.decode("")));
		if (f.exists()) {
			assertEquals(1, depth);
		} else {
			assertEquals(2, depth);
		}
	}

	public void testAbbreviateLength() {
		// abbreviate must return exactly 10 characters for this input.
		assertEquals(10, FileUtils.abbreviate(StringDecoder.decode("")).length());
	}

	/**
	 * toBoolean is checked against several inputs with a fixed second argument. The last line
	 * shows that the second argument also changes the result for its input.
	 */
	public void testToBoolean() {
		assertEquals(true, FileUtils.toBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils.toBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils.toBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils.toBoolean(StringDecoder.decode(""), true));
		assertEquals(true, FileUtils.isTrue(StringDecoder.decode("")));
		assertEquals(true, FileUtils.toBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils.toBoolean(StringDecoder.decode(""), false));
	}

	public void testPadStrings() {
		// padRight is called with different inputs and both settings of the second flag, and each
		// result must match its expected text exactly.
		String text = FileUtils.padRight(StringDecoder.decode(""), false, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), true, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), false, true);
		assertEquals(StringDecoder.decode(""), text);
		text = FileUtils.padRight(StringDecoder.decode(""), false, true);
		assertEquals(StringDecoder.decode(""), text);
		text = FileUtils.padRight(StringDecoder.decode(""), true, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), true, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), false, true);
		assertEquals(StringDecoder.decode(""), text);
		text = FileUtils.padRight(StringDecoder.decode(""), false, true);
		assertEquals(StringDecoder.decode(""), text);
		text = FileUtils.padRight(StringDecoder.decode(""), false, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), true, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), false, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), true, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), false, true);
		assertEquals(StringDecoder.decode(""), text);

		text = FileUtils.padRight(StringDecoder.decode(""), true, true);
		assertEquals(StringDecoder.decode(""), text);
	}

	/**
	 * A chunk size of 80 on 512 characters gives six full chunks (480 characters) plus a last
	 * chunk of 32, so seven parts in all. Only the first chunk's length is checked.
	 */
	public void testSplitIntoChunks() {
		String[] parts = FileUtils.splitIntoChunks(FileUtils.generateString(512), 80);
		assertEquals(7, parts.length);
		assertEquals(80, parts[0].length());

		// These cases cover the boundary: 255 characters fit in one chunk, 256 split into 255 and
		// 1, 300 split into 255 and 45, and 30 characters stay as a single short chunk.
		parts = FileUtils.splitIntoChunks(FileUtils.generateString(255), 255);
		assertEquals(1, parts.length);
		assertEquals(255, parts[0].length());

		parts = FileUtils.splitIntoChunks(FileUtils.generateString(256), 255);
		assertEquals(2, parts.length);
		assertEquals(255, parts[0].length());
		assertEquals(1, parts[1].length());

		parts = FileUtils.splitIntoChunks(FileUtils.generateString(300), 255);
		assertEquals(2, parts.length);
		assertEquals(255, parts[0].length());
		assertEquals(45, parts[1].length());

		parts = FileUtils.splitIntoChunks(FileUtils.generateString(30), 255);
		assertEquals(1, parts.length);
		assertEquals(30, parts[0].length());

		parts = FileUtils.splitIntoChunks(StringDecoder.decode(""), 80);
	}

	/**
	 * trimEnds with the flag set must give each expected text. A null input gives an empty string
	 * instead of null.
	 */
	public void testTrimEnds() {
		String text = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.trimEnds(text, true));

		text = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.trimEnds(text, true));

		assertEquals("", FileUtils.trimEnds(StringDecoder.decode(""), true));

		text = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.trimEnds(text, true));

		assertEquals("", FileUtils.trimEnds(null, true));

	}

	/**
	 * The literal empty string is not treated as blank here, while two of the other inputs are.
	 */
	public void testIsBlank() {
		assertFalse(FileUtils.isBlank(StringDecoder.decode("")));
		assertFalse(FileUtils.isBlank(StringDecoder.decode("")));
		assertFalse(FileUtils.isBlank(""));
		assertTrue(FileUtils.isBlank(StringDecoder.decode("")));
		assertTrue(FileUtils.isBlank(StringDecoder.decode("")));
	}

	/**
	 * randomInt is checked for inclusive bounds by requiring every endpoint to appear. With 100
	 * draws over {0, 1}, or 1000 draws over 0..10, a uniform generator misses an endpoint only
	 * with very small probability.
	 */
	public void testRandomRange() {

		// Will be 0 or 1
		int trueCount = 0, falseCount = 0;
		for (int i = 0; i < 100; i++) {
			int num = FileUtils.randomInt(0, 1);
			if (num == 0) {
				falseCount++;
			}
			if (num == 1) {
				trueCount++;
			}
		}
		assertTrue(trueCount > 0);
		assertTrue(falseCount > 0);

		// Will be 0 or 1 or 2 or ..10
		int sfxCount = 0, zeroCount = 0, tenCount = 0;
		for (int i = 0; i < 1000; i++) {
			int num = FileUtils.randomInt(0, 10);
			if (num == 0) {
				zeroCount++;
			} else if (num == 10) {
				tenCount++;
			} else {
				sfxCount++;
			}
		}
		assertTrue(tenCount > 0);
		assertTrue(zeroCount > 0);
		assertTrue(sfxCount > 0);
	}

	public void testLocaleFormat() {
		// Locale.setDefault changes the default locale for the whole JVM and is not restored here,
		// so tests that run later in the same JVM also format numbers with this locale.
		Locale.setDefault(new Locale("", StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils.formatDouble(45.523212));
	}

	/**
	 * countCharacters returns 0 for null and for the literal empty string, and also for two of the
	 * other inputs, so it counts only some kinds of character.
	 */
	public void testCountCharacters() {
		assertEquals(7, FileUtils.countCharacters(StringDecoder.decode("")));
		assertEquals(0, FileUtils.countCharacters(null));
		assertEquals(0, FileUtils.countCharacters(""));
		assertEquals(0, FileUtils.countCharacters(StringDecoder.decode("")));
		assertEquals(4, FileUtils.countCharacters(StringDecoder.decode("")));
		assertEquals(8, FileUtils.countCharacters(StringDecoder.decode("")));
		assertEquals(7, FileUtils.countCharacters(StringDecoder.decode("")));
		assertEquals(0, FileUtils.countCharacters(StringDecoder.decode("")));
	}

	public void testContainsIndex() {
		
		String text = StringDecoder.decode("");
		StringDecoder.decode("");
		FileUtils.cleanString(text, true);
		text = StringDecoder.decode("");
		StringDecoder.decode("");
		FileUtils.cleanString(text, true);

		// cleanString with the flag off must give each expected text and must return the empty
		// string unchanged.
		assertEquals(StringDecoder.decode(""), FileUtils.cleanString(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), FileUtils.cleanString(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), FileUtils.cleanString(StringDecoder.decode(""), false));		
		assertEquals("", FileUtils.cleanString("", false));
		assertEquals(StringDecoder.decode(""), FileUtils.cleanString(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), FileUtils.cleanString(StringDecoder.decode(""), false));
	}

	/**
	 * checkBoolean with true as the second argument accepts the literal empty string.
	 */
	public void testBooleanCheck() {
		assertTrue(FileUtils.checkBoolean(StringDecoder.decode(""), true));
		assertTrue(FileUtils.checkBoolean(StringDecoder.decode(""), true));
		assertTrue(FileUtils.checkBoolean("", true));
		assertFalse(FileUtils.checkBoolean(StringDecoder.decode(""), true));
		assertFalse(FileUtils.checkBoolean(StringDecoder.decode(""), false));
	}

	/**
	 * Runs only when ZipConfig reports a non-standard runtime. It then copies and compares files
	 * with sizes 2 and 20 through the FileOperations that FileInfoPrinter creates.
	 */
	public void testCopyWhenAvailable() {
		if (!com.velronia.commons.util.zip.ZipConfig.isNonStandardRuntime()) {
			return;
		}

		copyAndCompareFile(FileInfoPrinter.createFileOperations(), 2);
		copyAndCompareFile(FileInfoPrinter.createFileOperations(), 20);
	}

	public void testMapReplace() {
		if (System.currentTimeMillis() > 0) {
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("", StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));

		try {
			String text = FileUtils.replaceWithMap(StringDecoder.decode(""), map);
			System.out.println(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies one generated source file in three ways and checks each copy: FileUtils.copyFileFast,
	 * then the given FileOperations, then FileUtils.copyFromOffset. Both paths are fixed and are
	 * deleted first and last, so each call starts from a clean state.
	 */
	private void copyAndCompareFile(FileOperations fileInfo, int len) {
		File src = new File(StringDecoder.decode(""));
		File tgt = new File(StringDecoder.decode(""));

		// Deleting first keeps leftovers from an earlier run from affecting the length checks,
		// because File.delete just returns false when nothing is there.
		src.delete();
		tgt.delete();

		try {
			ArbitraryFile.createFileFast(src, len);
			FileUtils.copyFileFast(src, tgt);
			assertEquals(src.length(), tgt.length());
			// Equal lengths and equal file hashes show that copyFileFast produced an identical
			// copy.
			assertEquals(HashUtil.hashFile(src), HashUtil.hashFile(tgt));
		} catch (Exception e) {
			fail(e.getMessage());
		}

		// The target is removed so the FileOperations copy is measured on its own. Only its length
		// is compared, not its hash.
		tgt.delete();
		fileInfo.copy(src, tgt);
		assertEquals(src.length(), tgt.length());
		tgt.delete();

		try {
			File tmp = new File(StringDecoder.decode(""));
			FileUtils.writeString(tmp, StringDecoder.decode(""));
			// copyFromOffset copies the tail that starts at the offset, so the target length is
			// source length minus offset. For example, a 100-byte file with offset 50 gives 50
			// bytes, and here the offset is length minus 5, so 5 bytes are expected.
			FileUtils.copyFromOffset(tmp, tgt, tmp.length() - 5);
			assertEquals(tmp.length() - 5, tgt.length());
			tmp.delete();

			// Each larger offset is tried only when the source is longer than it, so the computed
			// offset is never negative.
			if (src.length() > 50) {
				FileUtils.copyFromOffset(src, tgt, src.length() - 50);
				assertEquals(src.length() - 50, tgt.length());
			}

			if (src.length() > 5000) {
				FileUtils.copyFromOffset(src, tgt, src.length() - 5000);
				assertEquals(src.length() - 5000, tgt.length());
			}

			if (src.length() > 500500) {
				FileUtils.copyFromOffset(src, tgt, src.length() - 500500);
				assertEquals(src.length() - 500500, tgt.length());
			}

			if (src.length() > 50000500) {
				FileUtils.copyFromOffset(src, tgt, src.length() - 50000500);
				assertEquals(src.length() - 50000500, tgt.length());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		tgt.delete();
		src.delete();
	}
	
	/**
	 * One calendar instance is reused for every expected value. Calendar.set leaves MILLISECOND at
	 * the value it had when getInstance was called, so the expected and computed times differ only
	 * in the fields that are set.
	 */
	public void testCopyWithTimestamps() {		
	    int yr = 2020;
		Calendar cal = Calendar.getInstance();
	    cal.set(yr, Calendar.FEBRUARY, 15, 13, 0, 0); 
	    long feb15 = cal.getTimeInMillis();

	    cal.set(yr, Calendar.MARCH, 15, 13, 0, 0); 
	    long mar15 = cal.getTimeInMillis();
	    // addOneMonth must keep the day of the month and the time of day when it moves to the next
	    // month.
	    assertEquals(mar15, FileUtils.addOneMonth(feb15));
	    
	    cal.set(yr, Calendar.APRIL, 15, 13, 0, 0); 
	    assertEquals(cal.getTimeInMillis(), FileUtils.addOneMonth(mar15));
	    
	    // Month 12 rolls over into January of the following year
	    cal.set(yr, 12, 15, 13, 0, 0); 
	    long jan15 = cal.getTimeInMillis();
	    cal.set(yr + 1 , Calendar.FEBRUARY, 15, 13, 0, 0); 
	    assertEquals(cal.getTimeInMillis(), FileUtils.addOneMonth(jan15));
	}

	public void testTimeOffsetAdjust() {
		// Prints the current time shifted by -300 and +300 for inspection. Nothing is asserted.
		System.out.println(FileUtils.offsetTime(System.currentTimeMillis(), -300.0F) + StringDecoder.decode(""));
		System.out.println(FileUtils.offsetTime(System.currentTimeMillis(), 300.0F) + StringDecoder.decode(""));
	}

	public void testNonEmptyTemp() {
		assertTrue(FileUtils.createTempName(StringDecoder.decode("")).length() > 0);
	}

	public void testContainsIndexDisplay() {
		// Each call must return a non-null string, because indexOf is called on the result
		// straight away; this also holds for the null input on the last line. The check is > 0, so
		// a match at index 0 counts as not found.
		assertTrue(FileUtils.toDisplayString(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertFalse(FileUtils.toDisplayString(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertTrue(FileUtils.toDisplayString(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertTrue(FileUtils.toDisplayString(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertFalse(FileUtils.toDisplayString(null).indexOf(StringDecoder.decode("")) > 0);
	}

	public void testParseIntWithDefault() {
		// Five inputs must parse to 123, and three must fall back to the default of 10 instead of
		// throwing.
		assertEquals(123, FileUtils.parseIntWithDefault(StringDecoder.decode(""), 0));
		assertEquals(123, FileUtils.parseIntWithDefault(StringDecoder.decode(""), 0));
		assertEquals(123, FileUtils.parseIntWithDefault(StringDecoder.decode(""), 0));
		assertEquals(123, FileUtils.parseIntWithDefault(StringDecoder.decode(""), 0));
		assertEquals(123, FileUtils.parseIntWithDefault(StringDecoder.decode(""), 0));
		assertEquals(10, FileUtils.parseIntWithDefault(StringDecoder.decode(""), 10));
		assertEquals(10, FileUtils.parseIntWithDefault(StringDecoder.decode(""), 10));
		assertEquals(10, FileUtils.parseIntWithDefault(StringDecoder.decode(""), 10));
	}

	public void testTempFileNames() {
		// A name produced by createTempFileName must be recognised by isTempName.
		String tmp7 = FileUtils.createTempFileName();
		assertTrue(FileUtils.isTempName(tmp7));

		String tmp6 = FileUtils.createTempFileName();
		FileUtils.sleepMillis(300);
		assertFalse(FileUtils.isOlderThan(tmp6, 200L));
		System.out.println(StringDecoder.decode("") + tmp6 + StringDecoder.decode(""));

		String str = StringDecoder.decode("");

		// truncateTo is called with a limit of 5,000,000 and its result is printed without an
		// assertion.
		System.out.println(FileUtils.truncateTo(str, 5000000L));
	}

	public void testReadFileWithMapContent() {
		try {
			// readFirst reads up to 5000 units from each source and must return something
			// non-empty.
			assertTrue(!FileUtils.readFirst(StringDecoder.decode(""), 5000).isEmpty());
			assertTrue(!FileUtils.readFirst(StringDecoder.decode(""), 5000).isEmpty());

			Map<String, String> m = new HashMap<String, String>();
			// readWithMap fills the given map as well as returning content. The loop below prints
			// the pairs it collected.
			assertTrue(!FileUtils.readWithMap(StringDecoder.decode(""), 5000, "", m).isEmpty());

			for (String key : m.keySet()) {
				System.out.println(key + StringDecoder.decode("") + m.get(key));
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * replaceChars is called with '/' and must give the expected text for each input, including an
	 * empty result for the last input.
	 */
	public void testEscapeStrings() {
		String str = StringDecoder.decode("");
		String key = StringDecoder.decode("");
		assertEquals(key, FileUtils.replaceChars('/', str));

		str = StringDecoder.decode("");

		assertEquals(StringDecoder.decode(""), FileUtils.replaceChars('/', str));
		assertEquals("", FileUtils.replaceChars('/', StringDecoder.decode("")));
	}

	public void testCharacterSetMatch() {
		// containsAnyOf returns true when the text contains at least one of '_' or '-'.
		char[] format = new char[] { '_', '-' };
		assertTrue(FileUtils.containsAnyOf(StringDecoder.decode(""), format));
		assertTrue(FileUtils.containsAnyOf(StringDecoder.decode(""), format));

		assertTrue(FileUtils.containsAnyOf(StringDecoder.decode(""), format));
		assertTrue(FileUtils.containsAnyOf(StringDecoder.decode(""), format));
		assertFalse(FileUtils.containsAnyOf(StringDecoder.decode(""), format));
		assertFalse(FileUtils.containsAnyOf(StringDecoder.decode(""), format));
	}

	public void testEncodeFileName() {
		String useFolder = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.encodeFileName(useFolder));
	}

	/**
	 * Copies a fixed source with the given FileOperations, checks the length, then copies that
	 * copy to a third path with copyTo. The target and temporary files are deleted first so that
	 * the lengths measured come only from these calls.
	 */
	private void copyAndVerifyFile(FileOperations fileInfo) {
		File src = new File(StringDecoder.decode(""));
		File tgt = new File(StringDecoder.decode(""));
		File tmp = new File(StringDecoder.decode(""));

		if (tgt.exists()) {
			tgt.delete();
		}

		if (tmp.exists()) {
			tmp.delete();
		}

		fileInfo.copy(src, tgt);
		assertEquals(src.length(), tgt.length());
		assertEquals(StringDecoder.decode(""), Boolean.valueOf(fileInfo.copyTo(tgt, tmp, true)));
		assertEquals(src.length(), tmp.length());
		tgt.delete();
		tmp.delete();
	}

	/**
	 * Removes the nine characters that are not allowed in Windows file names. Calling
	 * removeForbiddenChars again with false on the cleaned string must restore the original text
	 * exactly, so the first call must encode those characters in a reversible way, not just drop
	 * them.
	 */
	public void testRemoveForbiddenChars() {
		String str = StringDecoder.decode("");

		String sCleanedString = FileUtils.removeForbiddenChars(str, true);
		assertEquals(-1, sCleanedString.indexOf('\\'));
		assertEquals(-1, sCleanedString.indexOf('/'));
		assertEquals(-1, sCleanedString.indexOf(':'));
		assertEquals(-1, sCleanedString.indexOf('*'));
		assertEquals(-1, sCleanedString.indexOf('?'));
		assertEquals(-1, sCleanedString.indexOf('\"'));
		assertEquals(-1, sCleanedString.indexOf('<'));
		assertEquals(-1, sCleanedString.indexOf('>'));
		assertEquals(-1, sCleanedString.indexOf('|'));
		assertEquals(FileUtils.removeForbiddenChars(sCleanedString, false), str);
	}
	
	/**
	 * splitList with false must give 13 entries, and the last one (index 12) is among those
	 * checked.
	 */
	public void testSplitList() {
		List<String> list = FileUtils.splitList(StringDecoder.decode(""), false);
		assertEquals(13, list.size());
		assertEquals(StringDecoder.decode(""), list.get(4));
		assertEquals(StringDecoder.decode(""), list.get(6));
		assertEquals(StringDecoder.decode(""), list.get(12));
	}

	public void testSplitStringsAndReplace() {
		String str = StringDecoder.decode("");
		String sub = StringDecoder.decode("");
		// replaceRange replaces the characters between positions 8 and 10 with sub.
		assertEquals(StringDecoder.decode(""), FileUtils.replaceRange(str, 8, 10, sub));

		str = StringDecoder.decode("");
		sub = StringDecoder.decode("");
		// replaceStrings with both flags set must turn each str into its matching expected text.
		assertEquals(FileUtils.replaceStrings(str, StringDecoder.decode(""), StringDecoder.decode(""), true, true), sub);
		str = StringDecoder.decode("");
		sub = StringDecoder.decode("");
		assertEquals(FileUtils.replaceStrings(str, StringDecoder.decode(""), StringDecoder.decode(""), true, true), sub);
		str = StringDecoder.decode("");
		sub = StringDecoder.decode("");
		assertEquals(FileUtils.replaceStrings(str, StringDecoder.decode(""), StringDecoder.decode(""), true, true), sub);
		str = StringDecoder.decode("");
		sub = StringDecoder.decode("");
		assertEquals(FileUtils.replaceStrings(str, StringDecoder.decode(""), StringDecoder.decode(""), true, true), sub);
	}

	/**
	 * Prints the maximum length and two formatted timestamps for inspection. Nothing is asserted.
	 */
	public void testFormatMillisAndCounts() {
		int max = FileUtils.getMaxLength();
		System.out.println(StringDecoder.decode("") + max);

		long time = FileUtils.toMillis(0);
		System.out.println(FileUtils.formatMillis(time) + StringDecoder.decode("") + time);

		time = FileUtils.computeTimestamp(0, true);
		System.out.println(FileUtils.formatMillis(time) + StringDecoder.decode("") + time);
	}

	public void testCleanPathSafety() {
		if (System.currentTimeMillis() > 0) {
			return;
		}
		copyAndVerifyFile(new PlainFileOperations());
		if (com.velronia.commons.util.zip.ZipConfig.isNonStandardRuntime()) {
			FileOperations fileInfo = FileInfoPrinter.createFileOperations();
			copyAndVerifyFile(fileInfo);
		}
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * normalizeUrl must turn the bare host into the full expected URL, and for the second input it
	 * must not return the compared string. A MalformedURLException fails the test.
	 */
	public void testParseUrl() {
		String host = StringDecoder.decode("");
		String url = StringDecoder.decode("");
		try {
			assertEquals(url, FileUtils.normalizeUrl(host));

			String port = StringDecoder.decode("");
			assertFalse(StringDecoder.decode("").equals(FileUtils.normalizeUrl(port)));
		} catch (MalformedURLException e) {
			fail(e.getMessage());
		}
	}
}
