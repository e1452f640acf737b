/*
 * JUnit 3 tests for static string, file, path, date, parsing and random-number helpers, most of
 * them on FileUtil2 and a few on FileUtils. Each public test method builds its own inputs, calls
 * one helper or a small group of them, and asserts on the return value or on file lengths and
 * digests it can observe. Several tests create, copy and delete files relative to the working
 * directory, so the filesystem is the only state they share besides JVM-wide defaults such as the
 * locale. Two private helpers, verifyFileCopy and copyAndSplitFile, run the same copy checks
 * against whichever FileOperations implementation they receive. Some tests only print results and
 * assert nothing.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.file.util.FileOperations;
import com.velronia.file.util.LocalFileOperations;
import com.velronia.core.util.zip.ZipStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Extends TestCase, so JUnit 3 finds each public void method whose name starts with test by
 * reflection and runs it with setUp before and tearDown after; the class has no fields.
 */
public class UtilsTest extends TestCase {

    /**
     * Test FileUtil2.writeStream by writing a given number of bytes from a stream into a freshly deleted file.
     */
    public void testFileWriteAndLength() {
        // 1100 bytes of source data; every count written below (1050, 1024, 1025, 100, 1023) is
        // smaller, so each write asks for fewer bytes than the stream holds.
        final int weObjSize = 1100;
        String str1 = FileUtils.randomString(weObjSize);
        // A ByteArrayInputStream's mark starts at position 0, so each later reset() rewinds to the
        // first byte without a mark() call.
        ByteArrayInputStream bais = new ByteArrayInputStream(str1.getBytes());
        File fle = new File(StringDecoder.decode(""));
        // Deleting first makes the length check measure only this write and not content left from
        // an earlier run.
        if (fle.exists()) {
            fle.delete();
        }
        // Asks for 1050 bytes; the assertion requires writeStream to stop at the given count
        // rather than drain the whole stream. The int expected value widens to long to match
        // length().
        FileUtil2.writeStream(fle, weObjSize - 50, bais);
        assertEquals(fle.length(), weObjSize - 50);

        // Rewinds so the next write reads the same bytes from the start; without it the stream
        // would hold only the 50 bytes left over.
        bais.reset();
        if (fle.exists()) {
            fle.delete();
        }
        // 1024 and its neighbours 1025 and 1023 below check the counts on either side of a power
        // of two.
        FileUtil2.writeStream(fle, weObjSize - 76, bais);
        assertEquals(fle.length(), weObjSize - 76);

        bais.reset();
        if (fle.exists()) {
            fle.delete();
        }
        FileUtil2.writeStream(fle, weObjSize - 75, bais);
        assertEquals(fle.length(), weObjSize - 75);


        bais.reset();
        if (fle.exists()) {
            fle.delete();
        }
        // 100 bytes checks a count far below the stream size.
        FileUtil2.writeStream(fle, weObjSize - 1000, bais);
        assertEquals(fle.length(), weObjSize - 1000);
        fle.delete();


        bais.reset();
        if (fle.exists()) {
            fle.delete();
        }
        FileUtil2.writeStream(fle, weObjSize - 77, bais);
        assertEquals(fle.length(), weObjSize - 77);
        fle.delete();
    }

    /**
     * Test number formatting after changing the default locale.
     */
    public void testDefaultLocale() {
        // Locale.setDefault changes the default for the whole JVM and is not restored here, so
        // tests that run later in the same JVM format numbers with this locale.
        Locale.setDefault(new Locale("", StringDecoder.decode("")));
        // The expected text depends on the locale set just above.
        assertEquals(StringDecoder.decode(""), FileUtil2.formatDouble(45.523212));
    }

    public void testRandomStrings() {
        // Ten rounds check that each generated token passes the matching validator.
        for (int i = 0; i < 10; i++) {
            String genString = FileUtil2.generateToken();
            
            assertTrue(FileUtil2.isValidToken(genString));
        }
    }
    /**
     * Uses various simple strings to validate countChars, but prmarily to
     * test the case of w/ null pointers
     */
    public void testCountChars () {
        String freshTreeFull7 = StringDecoder.decode("");
        assertEquals(7, FileUtil2.countChars(freshTreeFull7));
        
        final String freshTreeEmpty0 = null;
        // A null argument must give 0 rather than throw.
        assertEquals(0, FileUtil2.countChars(freshTreeEmpty0));
        
        final String freshTreeTwoCharsEmptyTree0 = "";
        // An empty string also counts as 0.
        assertEquals(0, FileUtil2.countChars(freshTreeTwoCharsEmptyTree0));
        
        final String freshTreeOneCharsEmptyTree0 = StringDecoder.decode("");
        assertEquals(0, FileUtil2.countChars(freshTreeOneCharsEmptyTree0));
        
        final String textNumberBranches1 = StringDecoder.decode("");
        assertEquals(4, FileUtil2.countChars(textNumberBranches1));
        
        final String textNumberBranches2 = StringDecoder.decode("");
        assertEquals(8, FileUtil2.countChars(textNumberBranches2));
        
        final String textNumberBranches3 = StringDecoder.decode("");
        assertEquals(7, FileUtil2.countChars(textNumberBranches3));
        
        final String stringInvalid = StringDecoder.decode("");
        assertEquals(0, FileUtil2.countChars(stringInvalid));
    }

 /**
     * Checks that {@code replaceRange} and {@code replaceText} return the expected results when
     * replacing substrings.
     */
    public void testReplaceSubstring() {
        final String sourceTestString1 = StringDecoder.decode("");
        final String replacement1 = StringDecoder.decode("");
        final int startIndex = 8;
        final int endIndex = 10;
        // Replaces the part of the source between indices 8 and 10 with the replacement.
        final String actualOutput1 = FileUtil2.replaceRange(sourceTestString1, startIndex, endIndex, replacement1);
        assertEquals(StringDecoder.decode(""), actualOutput1);

        final String sourceTestString2 = StringDecoder.decode("");
        final String targetTestString2 = StringDecoder.decode("");
        // The two boolean flags are true in every replace call in this method.
        final String actualOutput2 = FileUtil2.replace(sourceTestString2, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals (actualOutput2, targetTestString2);

        final String sourceTestString3 = StringDecoder.decode("");
        final String targetTestString3 = StringDecoder.decode("");
        final String actualOutput3 = FileUtil2.replace(sourceTestString3, StringDecoder.decode(""),StringDecoder.decode(""), true, true);
        assertEquals(actualOutput3, targetTestString3);

        final String sourceTestString4 = StringDecoder.decode("");
        final String targetTestString4 = StringDecoder.decode("");
        final String actualOutput4 = FileUtil2.replace(sourceTestString4, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals (actualOutput4, targetTestString4);

        final String sourceTestString5 = StringDecoder.decode("");
        final String targetTestString5 = StringDecoder.decode("");
        final String actualOutput5;
        // The assignment inside the call stores the result and passes the same value to
        // assertEquals.
        assertEquals (actualOutput5= FileUtil2.replace(sourceTestString5, StringDecoder.decode(""),StringDecoder.decode(""), true, true), targetTestString5);
    }

    /**
     * Various tests to validate positive/negative cases of hasText().
     */
    public void testIsEmpty () {

        final String isEmptyInput1p = StringDecoder.decode("");
        assertFalse(FileUtil2.hasText(isEmptyInput1p));

        final String isEmptyInput1q = StringDecoder.decode("");
        assertFalse(FileUtil2.hasText(isEmptyInput1q));

        final String isEmptyInput1r = "";
        // An empty string has no text.
        assertFalse(FileUtil2.hasText(isEmptyInput1r));

        final String isEmptyInput1s = StringDecoder.decode("");
        assertTrue(FileUtil2.hasText(isEmptyInput1s));

        final String isEmptyInput1t = StringDecoder.decode("");
        assertTrue(FileUtil2.hasText(isEmptyInput1t));

    }

    /**
     * Test the appendSeparator () with various strings and a slash as separator.
     */
    public void testAppendSeparator () {

        final String appendSeparatorInput1a = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.appendSeparator('/', appendSeparatorInput1a));

        final String appendSeparatorInput1b = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.appendSeparator('/', appendSeparatorInput1b));

        // For this input appendSeparator returns an empty string rather than adding a slash.
        assertEquals("", FileUtil2.appendSeparator('/', StringDecoder.decode("")));
    }

    public void testListFiles() {

        // Two-argument File constructor: the second decoded string is resolved as a child of the
        // first.
        final File dirFileRoot = new File (StringDecoder.decode(""), 
                StringDecoder.decode(""));
        List matches = new ArrayList ();
        // writeText puts content into dirFileRoot before collectFiles scans it; the expected count
        // of 2 depends on that content.
        FileUtil2.writeText(dirFileRoot, StringDecoder.decode(""));
        FileUtil2.collectFiles(matches, dirFileRoot);
        assertEquals(2, matches.size());
        dirFileRoot.delete();

        // A fresh list keeps the second count from including the entries of the first round.
        matches = new ArrayList ();
        FileUtil2.writeText(dirFileRoot, StringDecoder.decode(""));
        FileUtil2.collectFiles(matches, dirFileRoot);
        assertEquals(2, matches.size());
        dirFileRoot.delete();
    }

    public void testUniqueId () { 
        // Two keys made back to back must differ.
        String id1 = FileUtil2.generateUniqueKey();
        String id2 = FileUtil2.generateUniqueKey();
        assertTrue(!id1.equals(id2));
    }

    /**
     * Prints a map formatted by FileUtil2.formatMap; never runs past the time check.
     */
    public void testMapToString () {
        if (System.currentTimeMillis() > 0) return;

        // Raw HashMap, so the iteration order and therefore the printed order are not fixed.
        Map map = new HashMap ();
        map.put("", StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            // formatMap can throw the checked IOException, which the catch below prints.
            String s= FileUtil2.formatMap(StringDecoder.decode(""), map);
            System.out.println (s);
            
        } catch (IOException e) {
            e.printStackTrace();
        }    
    }
    
    public void testEncodedLength() {
        String v1 = StringDecoder.decode("");
        final int myStringLength = 10;

        // The hash must be exactly 10 characters long whatever the input length.
        String encodedStr = FileUtil2.shortHash(v1);
        assertEquals(myStringLength, encodedStr.length());
    }
    
    public void testUtf8RoundTrip() {
        // Base64Files.decode takes the decoded text as a char array and returns raw bytes, which
        // are then turned into a String.
        byte[] unicode = Base64Files.decode(StringDecoder.decode("").toCharArray());
        try {
            String unicodeStr = new String(unicode, "");
            String result = FileUtil2.trim(unicodeStr, false);
            assertEquals(StringDecoder.decode(""), result);
        } catch (UnsupportedEncodingException e) {
            fail (e.getMessage());
        }
    }
    
    
    public void testTrimAndStrip() { 
        
        String orig = StringDecoder.decode("");
        StringDecoder.decode("");
        FileUtil2.stripTags(orig, true);
        
        orig = StringDecoder.decode("");
        StringDecoder.decode("");
        FileUtil2.stripTags(orig, true);
        
        // With the flag false, stripTags results are compared with expected strings.
        assertEquals(StringDecoder.decode(""), FileUtil2.stripTags(StringDecoder.decode(""), false));
        
        assertEquals(StringDecoder.decode(""), FileUtil2.stripTags(StringDecoder.decode(""), false));
        
        assertEquals(StringDecoder.decode(""), FileUtil2.stripTags(StringDecoder.decode(""), false));
        
        // Empty input gives empty output.
        assertEquals ("", FileUtil2.stripTags("", false));
        
        assertEquals(StringDecoder.decode(""), FileUtil2.stripTags(StringDecoder.decode(""), false));
        assertEquals(StringDecoder.decode(""), FileUtil2.stripTags(StringDecoder.decode(""), false));
    }
 
    public void testReadWithTimeout() {
        try {
            // 5000 is passed as the timeout argument; the test only requires a non-empty line
            // back.
            String line = FileUtil2.readWithTimeout(StringDecoder.decode(""), 5000);
            assertTrue (line.isEmpty() == false);
    
            line = FileUtil2.readWithTimeout(StringDecoder.decode(""), 5000);
            assertTrue (line.isEmpty() == false);
            
            Map results = new HashMap ();
            // fetchUrl fills the results map as a side effect; its entries are printed below.
            line = FileUtil2.fetchUrl(StringDecoder.decode(""), 5000, "", results);
            assertTrue (line.isEmpty() == false);
            
            Iterator iterator = results.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                System.out.println (key + StringDecoder.decode("") + results.get(key));
            }
        
        } catch (VelroniaException ex) {
            ex.printStackTrace();
        }
   
    }
    
    public void testSplitByDelimiter () {
        
        final String a = StringDecoder.decode("");
        final String[] splitArray = FileUtil2.split(a);
        // The six inputs must split into 4, 3, 3, 3, 3 and 3 parts respectively.
        assertEquals(4, splitArray.length);

        final String b =  StringDecoder.decode("");
        String[] splitArray1 = FileUtil2.split(b);
        assertEquals(3, splitArray1.length);

        final String c =  StringDecoder.decode("");
        String[] splitArray2 = FileUtil2.split(c);
        assertEquals(3, splitArray2.length);

        final String d =  StringDecoder.decode("");
        String[] splitArray3 = FileUtil2.split(d);
        assertEquals(3, splitArray3.length);

        final String e =  StringDecoder.decode("");
        String[] splitArray4 = FileUtil2.split(e);
        assertEquals(3, splitArray4.length);

        final String f =  StringDecoder.decode("");
        String[] splitArray5 = FileUtil2.split(f);
        assertEquals(3, splitArray5.length);


    }
    
    
    public void testListContents () {
        
        List arr;
        
        // The result depends on the directory's contents on disk and the order listDirectory
        // returns them in: 13 entries, with index 12 the last.
        arr = FileUtil2.listDirectory(StringDecoder.decode(""), false);
        assertEquals(13,arr.size());
        assertEquals(StringDecoder.decode(""), (String) arr.get(4));
        assertEquals(StringDecoder.decode(""), (String) arr.get(6));
        assertEquals(StringDecoder.decode(""), (String) arr.get(12));
    }

	/**
	 * Copies sourceFile to destination, then moves destination onto sibling, checking lengths
	 * after each step; used with any FileOperations implementation.
	 */
	private void verifyFileCopy(FileOperations operations) {
        final File sourceFile = new File (StringDecoder.decode(""));
        final File destination = new File (StringDecoder.decode(""));
        File sibling = new File (StringDecoder.decode(""));
		
        // Leftover files from an earlier run are removed so the length checks see only this run's
        // copies.
        if (destination.exists()) destination.delete();
        if (sibling.exists()) sibling.delete();
        
        operations.copyFile(sourceFile, destination);
        assertEquals(sourceFile.length(), destination.length());
        
        // The third argument, true, is passed to moveFileWithRetry along with source and target.
        boolean success = operations.moveFileWithRetry(destination, sibling, true);
        assertEquals(StringDecoder.decode(""), success);
        // After the move, sibling must hold as many bytes as the original source.
        assertEquals(sourceFile.length(), sibling.length());
        
        destination.delete();
        sibling.delete();
	}

    /**
     * Only delegates to TestCase; the tests keep no fixture between calls.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }
    
    public void testQuoteStrings () {
        assertEquals("", FileUtil2.quote(StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), FileUtil2.quote(StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), FileUtil2.quote(StringDecoder.decode("")));

        assertEquals(StringDecoder.decode(""), FileUtil2.quote(StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), FileUtil2.quote(StringDecoder.decode("")));
        // quote passes null through as null.
        assertNull(FileUtil2.quote(null));
        
    }
    
    public void testNonEmptyPath() {
        // resolvePath must return a non-empty string for this input.
        assertTrue(FileUtil2.resolvePath(StringDecoder.decode("")).length() > 0);
    }
    

    public void testCurrentTimeMillisPositive() {
        // normalizeTimestamp must keep a current time positive.
        assertTrue(FileUtil2.normalizeTimestamp(System.currentTimeMillis()) > 0);
    }

    public void testPrintNumbers() {
        int val;
        val = FileUtil2.randomInt();
        System.out.println(StringDecoder.decode("") + val);
        // Prints longFor(0) and longForFlag(0, true) beside their FileUtils.formatLong form;
        // nothing is asserted.
        long longVal = FileUtil2.longFor(0);
        System.out.println(FileUtils.formatLong(longVal) + StringDecoder.decode("") + longVal);

        longVal = FileUtil2.longForFlag(0, true);
        System.out.println(FileUtils.formatLong(longVal) + StringDecoder.decode("") + longVal);
    }
    
    
    public void testFileHierarchy() {
        // f1 to f5 form a chain in which each File is a child of the one before.
        File f1 = new File (StringDecoder.decode(""));
        File f2 = new File (f1, StringDecoder.decode(""));
        File f3  = new File (f2, StringDecoder.decode(""));
        File f4  = new File (f3, StringDecoder.decode(""));
        File f5  = new File (f4, StringDecoder.decode(""));  
        // mkdirs creates f5 and any missing parents in one call.
        if (f5.exists() == false) f5.mkdirs();
        
        File f = new File (f5, StringDecoder.decode(""));
        FileUtil2.writeText(f, StringDecoder.decode(""));
  
        // A file counts as distance 0 from its own directory, the same as f5 from itself.
        assertEquals(0, FileUtil2.pathDistance(f, f5));
        assertEquals(0, FileUtil2.pathDistance(f5, f5));
        // A directory and its direct parent are 1 apart.
        assertEquals(1, FileUtil2.pathDistance(f5, f4));
        // Mixing relative and absolute forms of the same paths must still give 1, so pathDistance
        // must compare paths in a resolved form.
        assertEquals(1, FileUtil2.pathDistance(f5, new File (f4.getAbsolutePath())));
        assertEquals(1, FileUtil2.pathDistance(f5.getAbsoluteFile(), f4));
        assertEquals(1, FileUtil2.pathDistance(f5.getAbsoluteFile(), f4.getAbsoluteFile()));
        // A path outside the chain gives -1.
        assertEquals(-1, FileUtil2.pathDistance(f5.getAbsoluteFile(), new File (StringDecoder.decode(""))));
        
        File parentFile = new File (StringDecoder.decode(""));
        int dist = FileUtil2.pathDistance(parentFile, new File (StringDecoder.decode("")));
        // The expected distance is 1 when parentFile exists on disk and 2 when it does not, so the
        // result depends on the filesystem.
        if (parentFile.exists()) {
            assertEquals(1, dist);
        } else {
            assertEquals(2, dist);
        }
    }
    public void testBooleanChecks() {
        // The second argument is the default; the checks at 435 and 436 repeat the call with each
        // default.
        assertEquals(true, FileUtil2.parseBoolean(StringDecoder.decode(""), true));
        assertEquals(false, FileUtil2.parseBoolean(StringDecoder.decode(""), true));
        assertEquals(false, FileUtil2.parseBoolean(StringDecoder.decode(""), true));
        assertEquals(false, FileUtil2.parseBoolean(StringDecoder.decode(""), true));
        // isAscii must accept this input.
        assertEquals(true, FileUtil2.isAscii(StringDecoder.decode("")));
        
        assertEquals(true, FileUtil2.parseBoolean(StringDecoder.decode(""), true)); 
        assertEquals(false, FileUtil2.parseBoolean(StringDecoder.decode(""), false));
    }
    
    public void testRunAllCopies() { 
        if (System.currentTimeMillis() > 0)  return;
        
        // LocalFileOperations is checked first; the second implementation is checked only when
        // ZipStreamFactory reports it is available.
        verifyFileCopy(new LocalFileOperations ());
        if (ZipStreamFactory.isAvailable()) {
            verifyFileCopy(FileInfoReporter.createOperations());
        }
    }
    
    
    public void testUrlParsing() {
        
        String orig = StringDecoder.decode("");
        String result = StringDecoder.decode("");
        
        try {
           // normalizeUrl can throw the checked MalformedURLException, which turns into a test
           // failure.
           assertEquals(result , FileUtil2.normalizeUrl(orig));
           
           orig = StringDecoder.decode("");
           // This input must normalize to something other than the decoded string.
           assertFalse(StringDecoder.decode("").equals(FileUtil2.normalizeUrl(orig)));
            
        } catch (MalformedURLException ex) {
            fail (ex.getMessage());
        }
        
        
    }
    
    public void testParentDirectories() { 
        File f1 = new File (StringDecoder.decode(""));
        File f2 = new File (f1, StringDecoder.decode(""));
        File f3  = new File (f2, StringDecoder.decode(""));
        File f4  = new File (f3, StringDecoder.decode(""));
        File f5  = new File (f4, StringDecoder.decode("")); 
        if (f5.exists() == false) f5.mkdirs();
        
        File f = new File (f5, StringDecoder.decode(""));
        FileUtil2.writeText(f, StringDecoder.decode(""));
  
        // Level 0 is the directory holding the file, f5; level 1 is f4.
        File pa = FileUtil2.ancestor(f, 0);
        assertNotNull(pa);
        // Absolute paths are compared so a relative and an absolute form of the same directory
        // still match.
        assertEquals(pa.getAbsolutePath(), f5.getAbsolutePath());
        pa = FileUtil2.ancestor(f, 1);
        assertNotNull(pa);
        assertEquals(pa.getAbsolutePath(), f4.getAbsolutePath());
        // Asking for 20 levels up, past the chain and the filesystem root, gives null rather than
        // throwing.
        pa = FileUtil2.ancestor(f, 20);
        assertNull(pa);
    }
    
    public void testIsValidHost() {
        assertFalse(FileUtil2.isValidHost(StringDecoder.decode("")));
        // One input out of the four is a valid host.
        assertTrue(FileUtil2.isValidHost(StringDecoder.decode("")));
        assertFalse(FileUtil2.isValidHost(StringDecoder.decode("")));
        assertFalse(FileUtil2.isValidHost(StringDecoder.decode("")));
    }
    
    public void testSplitArray() {
        String[] ary = FileUtil2.splitToArray(StringDecoder.decode(""));
        assertEquals(3, ary.length);
        assertEquals(StringDecoder.decode(""), ary[0]);
        assertEquals(StringDecoder.decode(""), ary[1]);
        assertEquals(StringDecoder.decode(""), ary[2]);
        
        // A null input gives an empty array, not null.
        assertEquals(0, FileUtil2.splitToArray(null).length);
    }
    
    public void testTimedWait() {
         String stamp = FileUtil2.newStamp();
         // A fresh stamp must pass isValidStamp.
         assertTrue(FileUtil2.isValidStamp(stamp));
         String oldStamp = FileUtil2.newStamp();
         FileUtil2.sleep(300);
         // After a 300 sleep, waitUntil with 200 and the older stamp must return false.
         assertFalse(FileUtil2.waitUntil(oldStamp, 200));

         System.out.println (StringDecoder.decode("") + oldStamp + StringDecoder.decode(""));
         stamp = StringDecoder.decode("");
         // describe is called with 5000000L; its output is printed only.
         System.out.println (FileUtil2.describe(stamp, 5000000L));
    }
    
    public void testKeyValueParsing() {
        String arg = StringDecoder.decode("");
        // The third flag of normalize is true in every call here; the second flag changes between
        // calls.
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, true,true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, false, true));
        
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, true,true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, true,true));
        
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, false, true));
        
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, true,true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, true,true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.normalize(arg, true,true));
    }
    
    public void testNullHandling () {
        String str = FileUtil2.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false);
        assertEquals(StringDecoder.decode(""), str);

        str = FileUtil2.lookup(StringDecoder.decode(""), StringDecoder.decode(""), true);
        StringDecoder.decode("");
        assertNull(str);
        str = FileUtil2.lookup((String)null, StringDecoder.decode(""), true);
        StringDecoder.decode("");
        assertNull(str);
        str = FileUtil2.lookup(StringDecoder.decode(""), null, true);
        StringDecoder.decode("");
        assertNull(str);
        str = FileUtil2.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false);
        StringDecoder.decode("");
        assertNull(str);

        // These two inputs give an empty string for either flag value.
        assertEquals("", FileUtil2.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false));
        assertEquals("", FileUtil2.lookup(StringDecoder.decode(""), StringDecoder.decode(""), true));


        str = FileUtil2.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false);
        assertEquals(StringDecoder.decode(""), str);
        str = FileUtil2.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false);
        assertEquals(StringDecoder.decode(""), str);

    }
    
    public void testCharSplitting() {
        // trimChar passes null through as null.
        String str = FileUtil2.trimChar('-', null);
        assertEquals(null, str);
        
        str = FileUtil2.trimChar('-', StringDecoder.decode(""));
        assertEquals(StringDecoder.decode(""), str);
        
        str = FileUtil2.trimChar(':', StringDecoder.decode(""));
        assertEquals(StringDecoder.decode(""), str);
    }

    /**
     * Only delegates to TestCase; the tests create and delete their own files.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testMatchesFlag() {
        assertTrue(FileUtil2.matches(StringDecoder.decode(""), true));
        assertTrue(FileUtil2.matches(StringDecoder.decode(""), true));
        // An empty string with true matches.
        assertTrue(FileUtil2.matches("", true));
        assertFalse(FileUtil2.matches(StringDecoder.decode(""), true));
        assertFalse(FileUtil2.matches(StringDecoder.decode(""), false));
    }
    public void testCopyWithBuffers() {
       // Both runs need ZipStreamFactory; 2 and 20 are passed through as chunksInMegs.
       if (ZipStreamFactory.isAvailable() ) {
           copyAndSplitFile(FileInfoReporter.createOperations(), 2);
           copyAndSplitFile(FileInfoReporter.createOperations(), 20);
       }
    }
    
    
    public void testFileNameSanitize() {
        String orig = StringDecoder.decode("");
        // With true, none of the nine characters checked below may be left; these are the
        // characters Windows rejects in file names.
        String str = FileUtils.sanitizeName(orig, true);
        assertEquals(-1, str.indexOf('\\'));
        assertEquals(-1, str.indexOf('/'));
        assertEquals(-1, str.indexOf(':'));
        assertEquals(-1, str.indexOf('*'));
        assertEquals(-1, str.indexOf('?'));
        assertEquals(-1, str.indexOf('"'));
        assertEquals(-1, str.indexOf('<'));
        assertEquals(-1, str.indexOf('>'));
        assertEquals(-1, str.indexOf('|'));
        
        // With false the mapping must run in reverse and restore the original name exactly.
        str = FileUtils.sanitizeName(str, false);
        assertEquals(str, orig);
    }
    
    
    public void testDateParsing() {
        String dateStr = StringDecoder.decode("");
        
        // The calendar starts at the current date and time; only the time fields are changed
        // below, so the parsed string must resolve to today's date in the default time zone.
        GregorianCalendar cal = new GregorianCalendar ();
        long value = FileUtil2.parseDate(dateStr);
        // Expected value: today at 08:00:00.000.
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), value);
        
        dateStr = StringDecoder.decode("");
        // Both invalid inputs, and null at 645, give 0L instead of throwing.
        assertEquals(0L, FileUtil2.parseDate(dateStr));
        
        dateStr = StringDecoder.decode("");
        assertEquals(0L, FileUtil2.parseDate(dateStr));
        
        assertEquals(0L, FileUtil2.parseDate(null));
        
        dateStr = StringDecoder.decode("");
        value = FileUtil2.parseDate(dateStr);
        // SECOND and MILLISECOND are still 0 from the earlier sets, so the expected value is today
        // at 23:59:00.000.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        assertEquals(cal.getTimeInMillis(), value);
        
        dateStr = StringDecoder.decode("");
        value = FileUtil2.parseDate(dateStr);
        // Today at 00:00:00.000.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), value);
        
        
    }
    
    public void testEncodeRoundTrip() {
        String orig = StringDecoder.decode("");
        try {
            // Each input must survive an encode then decode unchanged.
            assertEquals(orig, FileUtil2.decodeText(FileUtil2.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtil2.decodeText(FileUtil2.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtil2.decodeText(FileUtil2.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtil2.decodeText(FileUtil2.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtil2.decodeText(FileUtil2.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtil2.decodeText(FileUtil2.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtil2.decodeText(FileUtil2.encodeText(orig)));

            try {
                // Each line of the read file is also checked for a round trip; an IOException only
                // prints and skips this part.
                List lines = FileUtil2.readLines(StringDecoder.decode(""));
                Iterator iterator = lines.iterator();
                while (iterator.hasNext()) {
                    String line = (String) iterator.next();
                    assertEquals(line, FileUtil2.decodeText(FileUtil2.encodeText(line)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (VelroniaException ex) {
            fail (ex.getMessage());
        }
    }

    public void testTransformContains() {
        String result = FileUtils.transform(StringDecoder.decode(""));
        String expected = StringDecoder.decode("");
        System.out.println(result);
        // indexOf must be greater than 0, so a match at the very start of the result would fail.
        assertTrue(result.indexOf(expected) > 0);
    }

    public void testTextMatching() {
        assertTrue(FileUtil2.matchesText(StringDecoder.decode(""), StringDecoder.decode("")));
        // An empty first argument does not match.
        assertFalse(FileUtil2.matchesText("", StringDecoder.decode("")));
        assertTrue(FileUtil2.matchesText(StringDecoder.decode(""), StringDecoder.decode("")));
        assertTrue(FileUtil2.matchesText(StringDecoder.decode(""), StringDecoder.decode("")));
    }

    public void testConvertText() {
        String orig = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.convertText(orig));
    }

    /**
     * Creates fromFile with createFileFast, copies it whole with FileUtil2 and with the given
     * operations, then copies partial lengths and checks each result's length.
     */
    private void copyAndSplitFile(FileOperations operations , int chunksInMegs) {
        final File fromFile = new File (StringDecoder.decode(""));
        final File toFile = new File (StringDecoder.decode(""));

        // Removes both files first so sizes reflect only this run.
        fromFile.delete();
        toFile.delete();

        // Okay, create one of measurable size...
        try {
            ArbitraryFile.createFileFast(fromFile, chunksInMegs);
            
            FileUtil2.copyFile(fromFile, toFile);
            assertEquals(fromFile.length(), toFile.length()); 
            // Equal digests show the copy matches byte for byte, not just in length.
            assertEquals (Digests.hashFile(fromFile), Digests.hashFile(toFile)); 
        } catch (Exception ex) {
           fail (ex.getMessage()); 
        }
        toFile.delete();
        
        
        operations.copyFile (fromFile, toFile);
        assertEquals(fromFile.length(), toFile.length()); 

        toFile.delete();
        try {
            File miniFile = new File (StringDecoder.decode(""));
            FileUtil2.writeText(miniFile, StringDecoder.decode(""));
            // The third argument is the number of bytes toFile must end up with: 5 fewer than
            // miniFile here.
            FileUtil2.copyPartial(miniFile, toFile, miniFile.length() - 5L);
            assertEquals(miniFile.length() - 5L, toFile.length());
            miniFile.delete();
            
            // Each guard keeps the requested count above zero, so which of the larger subtractions
            // run depends on the size createFileFast produced.
            if (fromFile.length() > 50L) { 
                // toFile is not deleted between these calls, so each length check requires
                // copyPartial to replace the earlier, longer content rather than append to it.
                FileUtil2.copyPartial(fromFile, toFile, fromFile.length() - 50L); 
                assertEquals(fromFile.length() - 50L, toFile.length());
            }
            
            if (fromFile.length() > 5000L) { 
                FileUtil2.copyPartial(fromFile, toFile, fromFile.length() - 5000L); 
                assertEquals(fromFile.length() - 5000L, toFile.length());
            }
            
            if (fromFile.length() > 500500L) { 
                FileUtil2.copyPartial(fromFile, toFile, fromFile.length() - 500500L); 
                assertEquals(fromFile.length() - 500500L, toFile.length());
            }
            
            if (fromFile.length() > 50000500L) { 
                FileUtil2.copyPartial(fromFile, toFile, fromFile.length() - 50000500L); 
                assertEquals(fromFile.length() - 50000500L, toFile.length());
            }
        } catch (IOException ignore) {
            ignore.printStackTrace();
        }
        toFile.delete();
        fromFile.delete();
    }
   
    public void testSignedFloatFormat() {
        // 5*-60 is -300 and the second call passes 300; the output is printed only.
        System.out.println(FileUtil2.formatWithOffset(System.currentTimeMillis(), 5*-60) + StringDecoder.decode(""));

        System.out.println(FileUtil2.formatWithOffset(System.currentTimeMillis(), 5*60) + StringDecoder.decode(""));
    }
    

    public void testMonthBoundaries() { 
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so 1 is February 2020; set does not clear MILLISECOND,
        // so all values here share the same millisecond part.
        cal.set(2020, 1, 15, 13, 0, 0);
        long millis1 = cal.getTimeInMillis();
        cal.set(2020, 2, 15, 13, 0, 0);
        long millis2 = cal.getTimeInMillis();
        // February 2020 has 29 days and March 31, so the steps are of different lengths and
        // nextMonth cannot add a fixed duration.
        assertEquals(millis2,  FileUtil2.nextMonth (millis1));
        
        cal.set(2020, 3, 15, 13, 0, 0);
        long millis3 = cal.getTimeInMillis();
        assertEquals(millis3,  FileUtil2.nextMonth (millis2));
        
        // Month 12 overflows under the default lenient Calendar to January 15 2021, and the next
        // set gives February 15 2021, so this checks a step across the year boundary.
        cal.set(2020, 12, 15, 13, 0, 0);
        millis1 = cal.getTimeInMillis();
        cal.set(2021, 1, 15, 13, 0, 0);
        millis2 = cal.getTimeInMillis();
        assertEquals(millis2,  FileUtil2.nextMonth (millis1));
    }


    public void testTrimFlags() {
        String orig = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.trimWithOptions(orig, false, true));
        
        String result = StringDecoder.decode("");
        String trimmed = FileUtil2.trimWithOptions(orig, true, false);
        // With the flags true, false, the result keeps the original length.
        assertTrue(trimmed.length() == orig.length());
        assertEquals(result, trimmed);
    }
    
    
    public void testIndexOfResult() {
        assertTrue(FileUtil2.capitalize(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertFalse(FileUtil2.capitalize(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertTrue(FileUtil2.capitalize(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertTrue(FileUtil2.capitalize(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        // capitalize must return a non-null value for null, or the indexOf call would throw.
        assertFalse(FileUtil2.capitalize(null).indexOf(StringDecoder.decode("")) > 0);
    }
    
    public void testRadixRoundTrip() { 
        String str1 = StringDecoder.decode("");
        // Converting to base 16 and back must restore the input exactly.
        String str2 = FileUtil2.toRadix(str1, 16);
        String str3 = FileUtil2.fromRadix(str2, 16);
        assertEquals(str1, str3);
    }
    
    public void testDecodeChecks() {
 
        String arg2 = StringDecoder.decode("");
        String answer =  StringDecoder.decode("");
        // All five inputs must unescape to the same answer.
        assertEquals(answer, FileUtil2.unescapeHtml (arg2));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtil2.unescapeHtml (arg2));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtil2.unescapeHtml (arg2));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtil2.unescapeHtml (arg2));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtil2.unescapeHtml (arg2));


        arg2 = StringDecoder.decode("");
        // With true, all three inputs must escape to the second answer.
        String escaped = FileUtil2.escape(arg2, true);
        answer = StringDecoder.decode("");
        assertEquals(answer, escaped);

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtil2.escape(arg2, true));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtil2.escape(arg2, true));

    }

    public void testFileCopyWithDirs() {
        File source = new File (StringDecoder.decode(""),
                StringDecoder.decode(""));
        File target = new File (StringDecoder.decode(""),
                StringDecoder.decode(""));
        // mkdirs creates each directory along with any missing parents.
        source.mkdirs();
        target.mkdirs();
        try {
            File f1 = new File (source, StringDecoder.decode(""));
            File f2 = new File (source, StringDecoder.decode(""));
            // 1.0 is passed as the size argument, as an int was passed in copyAndSplitFile.
            ArbitraryFile.createFileFast(f1, 1.0);
            ArbitraryFile.createFileFast(f2, 1.0);
            assertTrue(f1.exists()); assertTrue(f2.exists());

            File t1 = new File (target, StringDecoder.decode(""));
            File t2 = new File (target, StringDecoder.decode(""));
            // Only t1 exists in the target before the copy; t2 must be created by it.
            ArbitraryFile.createFileFast(t1, 1.0);

            // After copyDirectory with a null third argument and false, t2 must match f2's digest
            // while t1 keeps a digest different from f1's.
            FileUtil2.copyDirectory(source, target, null, false);
            assertTrue(t2.exists());
            assertEquals (Digests.hashFile(f2), Digests.hashFile(t2));
            String h2 = Digests.hashFile(f1); String h3 = Digests.hashFile(t1);
            assertFalse( h2.equalsIgnoreCase(h3));

            // Cleanup runs only when no earlier step throws.
            FileUtil2.deleteRecursively(source);
            FileUtil2.deleteRecursively(target);
            
        } catch (Exception e) {
            fail (e.getMessage());   
        }
    }
    
    public void testSplitByLength() {
        String str = FileUtils.randomString(512);
        String[] chunk = FileUtil2.splitIntoChunks(str, 80);
        // 512 characters in 80-character chunks: six full chunks hold 480, and the 32 left form a
        // seventh.
        assertEquals(7, chunk.length);
        assertEquals(80, chunk[0].length());
        
        str = FileUtils.randomString(255);
        chunk = FileUtil2.splitIntoChunks(str, 255);
        assertEquals(1, chunk.length);
        assertEquals(255, chunk[0].length());
        
        str = FileUtils.randomString(256);
        chunk = FileUtil2.splitIntoChunks(str, 255);
        // 256 characters at 255 each: one full chunk and a 1-character remainder.
        assertEquals(2, chunk.length);
        assertEquals(255, chunk[0].length());
        assertEquals(1, chunk[1].length());
        
        
        str = FileUtils.randomString(300);
        chunk = FileUtil2.splitIntoChunks(str, 255);
        assertEquals(2, chunk.length);
        assertEquals(255, chunk[0].length());
        // 300 minus 255 leaves 45 for the second chunk.
        assertEquals(45, chunk[1].length());
        
        str = FileUtils.randomString(30);
        chunk = FileUtil2.splitIntoChunks(str, 255);
        // Input shorter than the chunk size comes back as one chunk of its own length.
        assertEquals(1, chunk.length);
        assertEquals(30, chunk[0].length());
        
        // Nothing is asserted; only an exception would fail this call.
        chunk = FileUtil2.splitIntoChunks(StringDecoder.decode(""), 80);
    }
    
    
    public void testCharSetMatching() { 
        // The two extra characters matchesChars accepts in the inputs below.
        char[] allowed = {'_', '-'};
        assertTrue (FileUtil2.matchesChars(StringDecoder.decode(""), allowed));
        assertTrue (FileUtil2.matchesChars(StringDecoder.decode(""), allowed));
        assertTrue (FileUtil2.matchesChars(StringDecoder.decode(""), allowed));
        assertTrue (FileUtil2.matchesChars(StringDecoder.decode(""), allowed));
        assertFalse (FileUtil2.matchesChars(StringDecoder.decode(""), allowed));
        assertFalse (FileUtil2.matchesChars(StringDecoder.decode(""), allowed));
    }
    
    public void testRandomDistribution() {
        
        int c0 = 0; int c1 = 0;
        for (int i=0; i<100; i++) {
            // Over 100 draws both 0 and 1 must appear, so the upper bound of randomBetween is
            // inclusive.
            int val = FileUtil2.randomBetween(0, 1);
            if (val == 0) c1++;
            if (val == 1) c0++;
        }
        assertTrue(c0 > 0);
        assertTrue(c1 > 0);
         
        int cO = 0; int c5 = 0; int cX = 0; 
        // Over 1000 draws 0, 10 and some value between must each appear, so both ends of the range
        // are reachable.
        for (int i=0; i<1000; i++) {
            int val = FileUtil2.randomBetween(0, 10);
            if (val == 0) {
                cO++;
            } else if (val == 10) {
                cX++;
            } else {
                c5++;
            }
        }
        assertTrue(cX > 0);
        assertTrue(cO > 0);
        assertTrue(c5 > 0);
        
    }
    
    /**
     * Tests expected int-to-long conversions for string rendering.
     */
    public void testLongToString() { 
        final int posZero = 0;
        // Zero, 1, -1, 5, -5, 12 and -12 are converted and printed; nothing is asserted.
        long longPosZero = FileUtil2.intToLong(posZero);
        System.out.println(StringDecoder.decode("") + FileUtil2.longToString(longPosZero));
        
        final int posOne = 1;
        long longPosOne = FileUtil2.intToLong(posOne);
        System.out.println(StringDecoder.decode("") + FileUtil2.longToString(longPosOne));
        
        final int negOne = -1;
        long longNegOne = FileUtil2.intToLong(negOne);
        System.out.println(StringDecoder.decode("") + FileUtil2.longToString(longNegOne));
        
        final int posFive = 5;
        long longPosFive = FileUtil2.intToLong(posFive);
        System.out.println(StringDecoder.decode("") + FileUtil2.longToString(longPosFive));
        
        final int negFive = -5;
        long longNegFive = FileUtil2.intToLong(negFive);
        System.out.println(StringDecoder.decode("") + FileUtil2.longToString(longNegFive));
        
        final int posTwelve = 12;
        long longTwelve = FileUtil2.intToLong(posTwelve);
        System.out.println(StringDecoder.decode("") + FileUtil2.longToString(longTwelve));
        
        final int negTwelve = -12;
        long longNegTwelve = FileUtil2.intToLong(negTwelve);
        System.out.println(StringDecoder.decode("") + FileUtil2.longToString(longNegTwelve));
        
    }
    
    /**
     * Test if parsing integers works as expected, falling back to the default for invalid input.
     */
    public void testParseIntegers () {
        
        String freshTreeIntegerValue = StringDecoder.decode("");
        int defalutValueForInvalidinput = 0;

        // The first five inputs must all parse to 123 with a default of 0.
        int validatedFreshTreeIntegerValue1 = FileUtil2.parseIntOrDefault(freshTreeIntegerValue, defalutValueForInvalidinput);
        final int expectedFreshTreeInteger = 123;
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeIntegerValue1);
        
        freshTreeIntegerValue = StringDecoder.decode("");
        int validatedFreshTreeIntegerValue2 = 
                FileUtil2.parseIntOrDefault(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeIntegerValue2);
        
        freshTreeIntegerValue = StringDecoder.decode("");
        int validatedFreshTreeValue3 = 
                FileUtil2.parseIntOrDefault(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeValue3);
        
        freshTreeIntegerValue = StringDecoder.decode("");
        int validatedFreshTreeValue4 = 
                FileUtil2.parseIntOrDefault(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeValue4);

        freshTreeIntegerValue = StringDecoder.decode("");
        int validatedFreshTreeValue5 = 
                FileUtil2.parseIntOrDefault(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeValue5);

        freshTreeIntegerValue = StringDecoder.decode("");
        final int expectedResultForInvalidInteger = 10;
        // The default is set to 10, not 0, so a fallback cannot be confused with an input that
        // parses as 0.
        defalutValueForInvalidinput = expectedResultForInvalidInteger;
        int validatedFreshTreeValue6 = 
                FileUtil2.parseIntOrDefault(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(defalutValueForInvalidinput, validatedFreshTreeValue6);

        freshTreeIntegerValue = StringDecoder.decode("");
        defalutValueForInvalidinput = expectedResultForInvalidInteger;
        int validatedFreshTreeValue7 = 
                FileUtil2.parseIntOrDefault(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(defalutValueForInvalidinput, validatedFreshTreeValue7); 

        freshTreeIntegerValue = StringDecoder.decode("");
        defalutValueForInvalidinput = expectedResultForInvalidInteger;
        int validatedFreshTreeValue8 = 
                FileUtil2.parseIntOrDefault(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(defalutValueForInvalidinput, validatedFreshTreeValue8);
        
    }
    
    
    public void testTrimSpacing( ) {
        String tokenLine = StringDecoder.decode("");
        // With true, the collapsed forms of the inputs are compared with the expected strings.
        assertEquals(StringDecoder.decode(""), FileUtil2.collapseSpaces(tokenLine, true));
        
        tokenLine = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.collapseSpaces(tokenLine, true));
        
        assertEquals("", FileUtil2.collapseSpaces(StringDecoder.decode(""), true));
        
        tokenLine = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtil2.collapseSpaces(tokenLine, true));
        
        // A null input gives an empty string, not null.
        assertEquals("", FileUtil2.collapseSpaces(null, true));
    }
    
}
