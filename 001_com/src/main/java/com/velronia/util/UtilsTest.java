package com.velronia.util;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.config.ProcessingException;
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

public class UtilsTest extends TestCase {

    /**
     * Test FileUtils.writeStream by writing a given number of bytes from a stream into a freshly deleted file.
     */
    public void testFileWriteAndLength() {
        final int weObjSize = 1100;
        String str1 = FileUtils.randomString(weObjSize);
        ByteArrayInputStream bais = new ByteArrayInputStream(str1.getBytes());
        File fle = new File(StringDecoder.decode(""));
        if (fle.exists()) {
            fle.delete();
        }
        FileUtils.writeStream(fle, weObjSize - 50, bais);
        assertEquals(fle.length(), weObjSize - 50);

        bais.reset();
        if (fle.exists()) {
            fle.delete();
        }
        FileUtils.writeStream(fle, weObjSize - 76, bais);
        assertEquals(fle.length(), weObjSize - 76);

        bais.reset();
        if (fle.exists()) {
            fle.delete();
        }
        FileUtils.writeStream(fle, weObjSize - 75, bais);
        assertEquals(fle.length(), weObjSize - 75);


        bais.reset();
        if (fle.exists()) {
            fle.delete();
        }
        FileUtils.writeStream(fle, weObjSize - 1000, bais);
        assertEquals(fle.length(), weObjSize - 1000);
        fle.delete();


        bais.reset();
        if (fle.exists()) {
            fle.delete();
        }
        FileUtils.writeStream(fle, weObjSize - 77, bais);
        assertEquals(fle.length(), weObjSize - 77);
        fle.delete();
    }

    /**
     * Test number formatting after changing the default locale.
     */
    public void testDefaultLocale() {
        Locale.setDefault(new Locale("", StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), FileUtils.formatDouble(45.523212));
    }

    public void testRandomStrings() {
        for (int i = 0; i < 10; i++) {
            String genString = FileUtils.generateToken();
            
            assertTrue(FileUtils.isValidToken(genString));
        }
    }
    /**
     * Uses various simple strings to validate countChars, but prmarily to
     * test the case of w/ null pointers
     */
    public void testCountChars () {
        String freshTreeFull7 = StringDecoder.decode("");
        assertEquals(7, FileUtils.countChars(freshTreeFull7));
        
        final String freshTreeEmpty0 = null;
        assertEquals(0, FileUtils.countChars(freshTreeEmpty0));
        
        final String freshTreeTwoCharsEmptyTree0 = "";
        assertEquals(0, FileUtils.countChars(freshTreeTwoCharsEmptyTree0));
        
        final String freshTreeOneCharsEmptyTree0 = StringDecoder.decode("");
        assertEquals(0, FileUtils.countChars(freshTreeOneCharsEmptyTree0));
        
        final String textNumberBranches1 = StringDecoder.decode("");
        assertEquals(4, FileUtils.countChars(textNumberBranches1));
        
        final String textNumberBranches2 = StringDecoder.decode("");
        assertEquals(8, FileUtils.countChars(textNumberBranches2));
        
        final String textNumberBranches3 = StringDecoder.decode("");
        assertEquals(7, FileUtils.countChars(textNumberBranches3));
        
        final String stringInvalid = StringDecoder.decode("");
        assertEquals(0, FileUtils.countChars(stringInvalid));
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
        final String actualOutput1 = FileUtils.replaceRange(sourceTestString1, startIndex, endIndex, replacement1);
        assertEquals(StringDecoder.decode(""), actualOutput1);

        final String sourceTestString2 = StringDecoder.decode("");
        final String targetTestString2 = StringDecoder.decode("");
        final String actualOutput2 = FileUtils.replaceText(sourceTestString2, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals (actualOutput2, targetTestString2);

        final String sourceTestString3 = StringDecoder.decode("");
        final String targetTestString3 = StringDecoder.decode("");
        final String actualOutput3 = FileUtils.replaceText(sourceTestString3, StringDecoder.decode(""),StringDecoder.decode(""), true, true);
        assertEquals(actualOutput3, targetTestString3);

        final String sourceTestString4 = StringDecoder.decode("");
        final String targetTestString4 = StringDecoder.decode("");
        final String actualOutput4 = FileUtils.replaceText(sourceTestString4, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals (actualOutput4, targetTestString4);

        final String sourceTestString5 = StringDecoder.decode("");
        final String targetTestString5 = StringDecoder.decode("");
        final String actualOutput5;
        assertEquals (actualOutput5= FileUtils.replaceText(sourceTestString5, StringDecoder.decode(""),StringDecoder.decode(""), true, true), targetTestString5);
    }

    /**
     * Various tests to validate positive/negative cases of hasText().
     */
    public void testIsEmpty () {

        final String isEmptyInput1p = StringDecoder.decode("");
        assertFalse(FileUtils.hasText(isEmptyInput1p));

        final String isEmptyInput1q = StringDecoder.decode("");
        assertFalse(FileUtils.hasText(isEmptyInput1q));

        final String isEmptyInput1r = "";
        assertFalse(FileUtils.hasText(isEmptyInput1r));

        final String isEmptyInput1s = StringDecoder.decode("");
        assertTrue(FileUtils.hasText(isEmptyInput1s));

        final String isEmptyInput1t = StringDecoder.decode("");
        assertTrue(FileUtils.hasText(isEmptyInput1t));

    }

    /**
     * Test the appendSeparator () with various strings and a slash as separator.
     */
    public void testAppendSeparator () {

        final String appendSeparatorInput1a = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.appendSeparator('/', appendSeparatorInput1a));

        final String appendSeparatorInput1b = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.appendSeparator('/', appendSeparatorInput1b));

        assertEquals("", FileUtils.appendSeparator('/', StringDecoder.decode("")));
    }

    public void testListFiles() {

        final File dirFileRoot = new File (StringDecoder.decode(""), 
                StringDecoder.decode(""));
        List matches = new ArrayList ();
        FileUtils.writeText(dirFileRoot, StringDecoder.decode(""));
        FileUtils.collectFiles(matches, dirFileRoot);
        assertEquals(2, matches.size());
        dirFileRoot.delete();

        matches = new ArrayList ();
        FileUtils.writeText(dirFileRoot, StringDecoder.decode(""));
        FileUtils.collectFiles(matches, dirFileRoot);
        assertEquals(2, matches.size());
        dirFileRoot.delete();
    }

    public void testUniqueId () { 
        String id1 = FileUtils.uniqueId();
        String id2 = FileUtils.uniqueId();
        assertTrue(!id1.equals(id2));
    }

    /**
     * Prints a map formatted by FileUtils.formatMap; never runs past the time check.
     */
    public void testMapToString () {
        if (System.currentTimeMillis() > 0) return;

        Map map = new HashMap ();
        map.put("", StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), StringDecoder.decode(""));
        map.put(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            String s= FileUtils.formatMap(StringDecoder.decode(""), map);
            System.out.println (s);
            
        } catch (IOException e) {
            e.printStackTrace();
        }    
    }
    
    public void testEncodedLength() {
        String v1 = StringDecoder.decode("");
        final int myStringLength = 10;

        String encodedStr = FileUtils.shortHash(v1);
        assertEquals(myStringLength, encodedStr.length());
    }
    
    public void testUtf8RoundTrip() {
        byte[] unicode = Base64Files.decode(StringDecoder.decode("").toCharArray());
        try {
            String unicodeStr = new String(unicode, "");
            String result = FileUtils.trim(unicodeStr, false);
            assertEquals(StringDecoder.decode(""), result);
        } catch (UnsupportedEncodingException e) {
            fail (e.getMessage());
        }
    }
    
    
    public void testTrimAndStrip() { 
        
        String orig = StringDecoder.decode("");
        StringDecoder.decode("");
        FileUtils.strip(orig, true);
        
        orig = StringDecoder.decode("");
        StringDecoder.decode("");
        FileUtils.strip(orig, true);
        
        assertEquals(StringDecoder.decode(""), FileUtils.strip(StringDecoder.decode(""), false));
        
        assertEquals(StringDecoder.decode(""), FileUtils.strip(StringDecoder.decode(""), false));
        
        assertEquals(StringDecoder.decode(""), FileUtils.strip(StringDecoder.decode(""), false));
        
        assertEquals ("", FileUtils.strip("", false));
        
        assertEquals(StringDecoder.decode(""), FileUtils.strip(StringDecoder.decode(""), false));
        assertEquals(StringDecoder.decode(""), FileUtils.strip(StringDecoder.decode(""), false));
    }
 
    public void testReadWithTimeout() {
        try {
            String line = FileUtils.readWithTimeout(StringDecoder.decode(""), 5000);
            assertTrue (line.isEmpty() == false);
    
            line = FileUtils.readWithTimeout(StringDecoder.decode(""), 5000);
            assertTrue (line.isEmpty() == false);
            
            Map results = new HashMap ();
            line = FileUtils.fetch(StringDecoder.decode(""), 5000, "", results);
            assertTrue (line.isEmpty() == false);
            
            Iterator iterator = results.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                System.out.println (key + StringDecoder.decode("") + results.get(key));
            }
        
        } catch (ProcessingException ex) {
            ex.printStackTrace();
        }
   
    }
    
    public void testSplitByDelimiter () {
        
        final String a = StringDecoder.decode("");
        final String[] splitArray = FileUtils.splitByDelimiter(a);
        assertEquals(4, splitArray.length);

        final String b =  StringDecoder.decode("");
        String[] splitArray1 = FileUtils.splitByDelimiter(b);
        assertEquals(3, splitArray1.length);

        final String c =  StringDecoder.decode("");
        String[] splitArray2 = FileUtils.splitByDelimiter(c);
        assertEquals(3, splitArray2.length);

        final String d =  StringDecoder.decode("");
        String[] splitArray3 = FileUtils.splitByDelimiter(d);
        assertEquals(3, splitArray3.length);

        final String e =  StringDecoder.decode("");
        String[] splitArray4 = FileUtils.splitByDelimiter(e);
        assertEquals(3, splitArray4.length);

        final String f =  StringDecoder.decode("");
        String[] splitArray5 = FileUtils.splitByDelimiter(f);
        assertEquals(3, splitArray5.length);


    }
    
    
    public void testListContents () {
        
        List arr;
        
        arr = FileUtils.listDirectory(StringDecoder.decode(""), false);
        assertEquals(13,arr.size());
        assertEquals(StringDecoder.decode(""), (String) arr.get(4));
        assertEquals(StringDecoder.decode(""), (String) arr.get(6));
        assertEquals(StringDecoder.decode(""), (String) arr.get(12));
    }

	private void verifyFileCopy(FileOperations operations) {
        final File sourceFile = new File (StringDecoder.decode(""));
        final File destination = new File (StringDecoder.decode(""));
        File sibling = new File (StringDecoder.decode(""));
		
        if (destination.exists()) destination.delete();
        if (sibling.exists()) sibling.delete();
        
        operations.copyFile(sourceFile, destination);
        assertEquals(sourceFile.length(), destination.length());
        
        boolean success = operations.moveFileWithRetry(destination, sibling, true);
        assertEquals(StringDecoder.decode(""), success);
        assertEquals(sourceFile.length(), sibling.length());
        
        destination.delete();
        sibling.delete();
	}

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }
    
    public void testQuoteStrings () {
        assertEquals("", FileUtils.quote(StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), FileUtils.quote(StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), FileUtils.quote(StringDecoder.decode("")));

        assertEquals(StringDecoder.decode(""), FileUtils.quote(StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), FileUtils.quote(StringDecoder.decode("")));
        assertNull(FileUtils.quote(null));
        
    }
    
    public void testNonEmptyPath() {
        assertTrue(FileUtils.resolvePath(StringDecoder.decode("")).length() > 0);
    }
    

    public void testCurrentTimeMillisPositive() {
        assertTrue(FileUtils.normalizeTimestamp(System.currentTimeMillis()) > 0);
    }

    public void testPrintNumbers() {
        int val;
        val = FileUtils.randomInt();
        System.out.println(StringDecoder.decode("") + val);
        long longVal = FileUtils.longFor(0);
        System.out.println(FileUtils.formatLong(longVal) + StringDecoder.decode("") + longVal);

        longVal = FileUtils.longForFlag(0, true);
        System.out.println(FileUtils.formatLong(longVal) + StringDecoder.decode("") + longVal);
    }
    
    
    public void testFileHierarchy() {
        File f1 = new File (StringDecoder.decode(""));
        File f2 = new File (f1, StringDecoder.decode(""));
        File f3  = new File (f2, StringDecoder.decode(""));
        File f4  = new File (f3, StringDecoder.decode(""));
        File f5  = new File (f4, StringDecoder.decode(""));  
        if (f5.exists() == false) f5.mkdirs();
        
        File f = new File (f5, StringDecoder.decode(""));
        FileUtils.writeText(f, StringDecoder.decode(""));
  
        assertEquals(0, FileUtils.pathDistance(f, f5));
        assertEquals(0, FileUtils.pathDistance(f5, f5));
        assertEquals(1, FileUtils.pathDistance(f5, f4));
        assertEquals(1, FileUtils.pathDistance(f5, new File (f4.getAbsolutePath())));
        assertEquals(1, FileUtils.pathDistance(f5.getAbsoluteFile(), f4));
        assertEquals(1, FileUtils.pathDistance(f5.getAbsoluteFile(), f4.getAbsoluteFile()));
        assertEquals(-1, FileUtils.pathDistance(f5.getAbsoluteFile(), new File (StringDecoder.decode(""))));
        
        File parentFile = new File (StringDecoder.decode(""));
        int dist = FileUtils.pathDistance(parentFile, new File (StringDecoder.decode("")));
        if (parentFile.exists()) {
            assertEquals(1, dist);
        } else {
            assertEquals(2, dist);
        }
    }
    public void testBooleanChecks() {
        assertEquals(true, FileUtils.parseBoolean(StringDecoder.decode(""), true));
        assertEquals(false, FileUtils.parseBoolean(StringDecoder.decode(""), true));
        assertEquals(false, FileUtils.parseBoolean(StringDecoder.decode(""), true));
        assertEquals(false, FileUtils.parseBoolean(StringDecoder.decode(""), true));
        assertEquals(true, FileUtils.isAscii(StringDecoder.decode("")));
        
        assertEquals(true, FileUtils.parseBoolean(StringDecoder.decode(""), true)); 
        assertEquals(false, FileUtils.parseBoolean(StringDecoder.decode(""), false));
    }
    
    public void testRunAllCopies() { 
        if (System.currentTimeMillis() > 0)  return;
        
        verifyFileCopy(new LocalFileOperations ());
        if (ZipStreamFactory.isAvailable()) {
            verifyFileCopy(FileInfoReporter.createOperations());
        }
    }
    
    
    public void testUrlParsing() {
        
        String orig = StringDecoder.decode("");
        String result = StringDecoder.decode("");
        
        try {
           assertEquals(result , FileUtils.normalizeUrl(orig));
           
           orig = StringDecoder.decode("");
           assertFalse(StringDecoder.decode("").equals(FileUtils.normalizeUrl(orig)));
            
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
        FileUtils.writeText(f, StringDecoder.decode(""));
  
        File pa = FileUtils.ancestor(f, 0);
        assertNotNull(pa);
        assertEquals(pa.getAbsolutePath(), f5.getAbsolutePath());
        pa = FileUtils.ancestor(f, 1);
        assertNotNull(pa);
        assertEquals(pa.getAbsolutePath(), f4.getAbsolutePath());
        pa = FileUtils.ancestor(f, 20);
        assertNull(pa);
    }
    
    public void testIsValidHost() {
        assertFalse(FileUtils.isValidHost(StringDecoder.decode("")));
        assertTrue(FileUtils.isValidHost(StringDecoder.decode("")));
        assertFalse(FileUtils.isValidHost(StringDecoder.decode("")));
        assertFalse(FileUtils.isValidHost(StringDecoder.decode("")));
    }
    
    public void testSplitArray() {
        String[] ary = FileUtils.splitArray(StringDecoder.decode(""));
        assertEquals(3, ary.length);
        assertEquals(StringDecoder.decode(""), ary[0]);
        assertEquals(StringDecoder.decode(""), ary[1]);
        assertEquals(StringDecoder.decode(""), ary[2]);
        
        assertEquals(0, FileUtils.splitArray(null).length);
    }
    
    public void testTimedWait() {
         String stamp = FileUtils.newStamp();
         assertTrue(FileUtils.isValidStamp(stamp));
         String oldStamp = FileUtils.newStamp();
         FileUtils.sleep(300);
         assertFalse(FileUtils.waitUntil(oldStamp, 200));

         System.out.println (StringDecoder.decode("") + oldStamp + StringDecoder.decode(""));
         stamp = StringDecoder.decode("");
         System.out.println (FileUtils.describe(stamp, 5000000L));
    }
    
    public void testKeyValueParsing() {
        String arg = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, true,true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, false, true));
        
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, true,true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, true,true));
        
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, false, true));
        
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, true,true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, true,true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, false, true));
        arg =StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.normalize(arg, true,true));
    }
    
    public void testNullHandling () {
        String str = FileUtils.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false);
        assertEquals(StringDecoder.decode(""), str);

        str = FileUtils.lookup(StringDecoder.decode(""), StringDecoder.decode(""), true);
        StringDecoder.decode("");
        assertNull(str);
        str = FileUtils.lookup((String)null, StringDecoder.decode(""), true);
        StringDecoder.decode("");
        assertNull(str);
        str = FileUtils.lookup(StringDecoder.decode(""), null, true);
        StringDecoder.decode("");
        assertNull(str);
        str = FileUtils.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false);
        StringDecoder.decode("");
        assertNull(str);

        assertEquals("", FileUtils.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false));
        assertEquals("", FileUtils.lookup(StringDecoder.decode(""), StringDecoder.decode(""), true));


        str = FileUtils.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false);
        assertEquals(StringDecoder.decode(""), str);
        str = FileUtils.lookup(StringDecoder.decode(""), StringDecoder.decode(""), false);
        assertEquals(StringDecoder.decode(""), str);

    }
    
    public void testCharSplitting() {
        String str = FileUtils.trimChar('-', null);
        assertEquals(null, str);
        
        str = FileUtils.trimChar('-', StringDecoder.decode(""));
        assertEquals(StringDecoder.decode(""), str);
        
        str = FileUtils.trimChar(':', StringDecoder.decode(""));
        assertEquals(StringDecoder.decode(""), str);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testMatchesFlag() {
        assertTrue(FileUtils.matches(StringDecoder.decode(""), true));
        assertTrue(FileUtils.matches(StringDecoder.decode(""), true));
        assertTrue(FileUtils.matches("", true));
        assertFalse(FileUtils.matches(StringDecoder.decode(""), true));
        assertFalse(FileUtils.matches(StringDecoder.decode(""), false));
    }
    public void testCopyWithBuffers() {
       if (ZipStreamFactory.isAvailable() ) {
           copyAndSplitFile(FileInfoReporter.createOperations(), 2);
           copyAndSplitFile(FileInfoReporter.createOperations(), 20);
       }
    }
    
    
    public void testFileNameSanitize() {
        String orig = StringDecoder.decode("");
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
        
        str = FileUtils.sanitizeName(str, false);
        assertEquals(str, orig);
    }
    
    
    public void testDateParsing() {
        String dateStr = StringDecoder.decode("");
        
        GregorianCalendar cal = new GregorianCalendar ();
        long value = FileUtils.parseDate(dateStr);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), value);
        
        dateStr = StringDecoder.decode("");
        assertEquals(0L, FileUtils.parseDate(dateStr));
        
        dateStr = StringDecoder.decode("");
        assertEquals(0L, FileUtils.parseDate(dateStr));
        
        assertEquals(0L, FileUtils.parseDate(null));
        
        dateStr = StringDecoder.decode("");
        value = FileUtils.parseDate(dateStr);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        assertEquals(cal.getTimeInMillis(), value);
        
        dateStr = StringDecoder.decode("");
        value = FileUtils.parseDate(dateStr);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), value);
        
        
    }
    
    public void testEncodeRoundTrip() {
        String orig = StringDecoder.decode("");
        try {
            assertEquals(orig, FileUtils.decodeText(FileUtils.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtils.decodeText(FileUtils.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtils.decodeText(FileUtils.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtils.decodeText(FileUtils.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtils.decodeText(FileUtils.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtils.decodeText(FileUtils.encodeText(orig)));

            orig = StringDecoder.decode("");
            assertEquals(orig, FileUtils.decodeText(FileUtils.encodeText(orig)));

            try {
                List lines = FileUtils.readLines(StringDecoder.decode(""));
                Iterator iterator = lines.iterator();
                while (iterator.hasNext()) {
                    String line = (String) iterator.next();
                    assertEquals(line, FileUtils.decodeText(FileUtils.encodeText(line)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (ProcessingException ex) {
            fail (ex.getMessage());
        }
    }

    public void testTransformContains() {
        String result = FileUtils.transform(StringDecoder.decode(""));
        String expected = StringDecoder.decode("");
        System.out.println(result);
        assertTrue(result.indexOf(expected) > 0);
    }

    public void testTextMatching() {
        assertTrue(FileUtils.matchesText(StringDecoder.decode(""), StringDecoder.decode("")));
        assertFalse(FileUtils.matchesText("", StringDecoder.decode("")));
        assertTrue(FileUtils.matchesText(StringDecoder.decode(""), StringDecoder.decode("")));
        assertTrue(FileUtils.matchesText(StringDecoder.decode(""), StringDecoder.decode("")));
    }

    public void testConvertText() {
        String orig = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.convertText(orig));
    }

    private void copyAndSplitFile(FileOperations operations , int chunksInMegs) {
        final File fromFile = new File (StringDecoder.decode(""));
        final File toFile = new File (StringDecoder.decode(""));

        fromFile.delete();
        toFile.delete();

        // Okay, create one of measurable size...
        try {
            ArbitraryFile.createFileFast(fromFile, chunksInMegs);
            
            FileUtils.copyFile(fromFile, toFile);
            assertEquals(fromFile.length(), toFile.length()); 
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
            FileUtils.writeText(miniFile, StringDecoder.decode(""));
            FileUtils.copyPartial(miniFile, toFile, miniFile.length() - 5L);
            assertEquals(miniFile.length() - 5L, toFile.length());
            miniFile.delete();
            
            if (fromFile.length() > 50L) { 
                FileUtils.copyPartial(fromFile, toFile, fromFile.length() - 50L); 
                assertEquals(fromFile.length() - 50L, toFile.length());
            }
            
            if (fromFile.length() > 5000L) { 
                FileUtils.copyPartial(fromFile, toFile, fromFile.length() - 5000L); 
                assertEquals(fromFile.length() - 5000L, toFile.length());
            }
            
            if (fromFile.length() > 500500L) { 
                FileUtils.copyPartial(fromFile, toFile, fromFile.length() - 500500L); 
                assertEquals(fromFile.length() - 500500L, toFile.length());
            }
            
            if (fromFile.length() > 50000500L) { 
                FileUtils.copyPartial(fromFile, toFile, fromFile.length() - 50000500L); 
                assertEquals(fromFile.length() - 50000500L, toFile.length());
            }
        } catch (IOException ignore) {
            ignore.printStackTrace();
        }
        toFile.delete();
        fromFile.delete();
    }
   
    public void testSignedFloatFormat() {
        System.out.println(FileUtils.formatWithOffset(System.currentTimeMillis(), 5*-60) + StringDecoder.decode(""));

        System.out.println(FileUtils.formatWithOffset(System.currentTimeMillis(), 5*60) + StringDecoder.decode(""));
    }
    

    public void testMonthBoundaries() { 
        Calendar cal = Calendar.getInstance();
        cal.set(2020, 1, 15, 13, 0, 0);
        long millis1 = cal.getTimeInMillis();
        cal.set(2020, 2, 15, 13, 0, 0);
        long millis2 = cal.getTimeInMillis();
        assertEquals(millis2,  FileUtils.nextMonth (millis1));
        
        cal.set(2020, 3, 15, 13, 0, 0);
        long millis3 = cal.getTimeInMillis();
        assertEquals(millis3,  FileUtils.nextMonth (millis2));
        
        cal.set(2020, 12, 15, 13, 0, 0);
        millis1 = cal.getTimeInMillis();
        cal.set(2021, 1, 15, 13, 0, 0);
        millis2 = cal.getTimeInMillis();
        assertEquals(millis2,  FileUtils.nextMonth (millis1));
    }


    public void testTrimFlags() {
        String orig = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.trimWithOptions(orig, false, true));
        
        String result = StringDecoder.decode("");
        String trimmed = FileUtils.trimWithOptions(orig, true, false);
        assertTrue(trimmed.length() == orig.length());
        assertEquals(result, trimmed);
    }
    
    
    public void testIndexOfResult() {
        assertTrue(FileUtils.capitalize(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertFalse(FileUtils.capitalize(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertTrue(FileUtils.capitalize(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertTrue(FileUtils.capitalize(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertFalse(FileUtils.capitalize(null).indexOf(StringDecoder.decode("")) > 0);
    }
    
    public void testRadixRoundTrip() { 
        String str1 = StringDecoder.decode("");
        String str2 = FileUtils.toRadix(str1, 16);
        String str3 = FileUtils.fromRadix(str2, 16);
        assertEquals(str1, str3);
    }
    
    public void testDecodeChecks() {
 
        String arg2 = StringDecoder.decode("");
        String answer =  StringDecoder.decode("");
        assertEquals(answer, FileUtils.unescape (arg2));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtils.unescape (arg2));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtils.unescape (arg2));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtils.unescape (arg2));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtils.unescape (arg2));


        arg2 = StringDecoder.decode("");
        String escaped = FileUtils.escape(arg2, true);
        answer = StringDecoder.decode("");
        assertEquals(answer, escaped);

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtils.escape(arg2, true));

        arg2 = StringDecoder.decode("");
        assertEquals(answer, FileUtils.escape(arg2, true));

    }

    public void testFileCopyWithDirs() {
        File source = new File (StringDecoder.decode(""),
                StringDecoder.decode(""));
        File target = new File (StringDecoder.decode(""),
                StringDecoder.decode(""));
        source.mkdirs();
        target.mkdirs();
        try {
            File f1 = new File (source, StringDecoder.decode(""));
            File f2 = new File (source, StringDecoder.decode(""));
            ArbitraryFile.createFileFast(f1, 1.0);
            ArbitraryFile.createFileFast(f2, 1.0);
            assertTrue(f1.exists()); assertTrue(f2.exists());

            File t1 = new File (target, StringDecoder.decode(""));
            File t2 = new File (target, StringDecoder.decode(""));
            ArbitraryFile.createFileFast(t1, 1.0);

            FileUtils.copyDirectory(source, target, null, false);
            assertTrue(t2.exists());
            assertEquals (Digests.hashFile(f2), Digests.hashFile(t2));
            String h2 = Digests.hashFile(f1); String h3 = Digests.hashFile(t1);
            assertFalse( h2.equalsIgnoreCase(h3));

            FileUtils.deleteDir(source);
            FileUtils.deleteDir(target);
            
        } catch (Exception e) {
            fail (e.getMessage());   
        }
    }
    
    public void testSplitByLength() {
        String str = FileUtils.randomString(512);
        String[] chunk = FileUtils.splitByLength(str, 80);
        assertEquals(7, chunk.length);
        assertEquals(80, chunk[0].length());
        
        str = FileUtils.randomString(255);
        chunk = FileUtils.splitByLength(str, 255);
        assertEquals(1, chunk.length);
        assertEquals(255, chunk[0].length());
        
        str = FileUtils.randomString(256);
        chunk = FileUtils.splitByLength(str, 255);
        assertEquals(2, chunk.length);
        assertEquals(255, chunk[0].length());
        assertEquals(1, chunk[1].length());
        
        
        str = FileUtils.randomString(300);
        chunk = FileUtils.splitByLength(str, 255);
        assertEquals(2, chunk.length);
        assertEquals(255, chunk[0].length());
        assertEquals(45, chunk[1].length());
        
        str = FileUtils.randomString(30);
        chunk = FileUtils.splitByLength(str, 255);
        assertEquals(1, chunk.length);
        assertEquals(30, chunk[0].length());
        
        chunk = FileUtils.splitByLength(StringDecoder.decode(""), 80);
    }
    
    
    public void testCharSetMatching() { 
        char[] allowed = {'_', '-'};
        assertTrue (FileUtils.matchesChars(StringDecoder.decode(""), allowed));
        assertTrue (FileUtils.matchesChars(StringDecoder.decode(""), allowed));
        assertTrue (FileUtils.matchesChars(StringDecoder.decode(""), allowed));
        assertTrue (FileUtils.matchesChars(StringDecoder.decode(""), allowed));
        assertFalse (FileUtils.matchesChars(StringDecoder.decode(""), allowed));
        assertFalse (FileUtils.matchesChars(StringDecoder.decode(""), allowed));
    }
    
    public void testRandomDistribution() {
        
        int c0 = 0; int c1 = 0;
        for (int i=0; i<100; i++) {
            int val = FileUtils.randomBetween(0, 1);
            if (val == 0) c1++;
            if (val == 1) c0++;
        }
        assertTrue(c0 > 0);
        assertTrue(c1 > 0);
         
        int cO = 0; int c5 = 0; int cX = 0; 
        for (int i=0; i<1000; i++) {
            int val = FileUtils.randomBetween(0, 10);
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
        long longPosZero = FileUtils.intToLong(posZero);
        System.out.println(StringDecoder.decode("") + FileUtils.longToString(longPosZero));
        
        final int posOne = 1;
        long longPosOne = FileUtils.intToLong(posOne);
        System.out.println(StringDecoder.decode("") + FileUtils.longToString(longPosOne));
        
        final int negOne = -1;
        long longNegOne = FileUtils.intToLong(negOne);
        System.out.println(StringDecoder.decode("") + FileUtils.longToString(longNegOne));
        
        final int posFive = 5;
        long longPosFive = FileUtils.intToLong(posFive);
        System.out.println(StringDecoder.decode("") + FileUtils.longToString(longPosFive));
        
        final int negFive = -5;
        long longNegFive = FileUtils.intToLong(negFive);
        System.out.println(StringDecoder.decode("") + FileUtils.longToString(longNegFive));
        
        final int posTwelve = 12;
        long longTwelve = FileUtils.intToLong(posTwelve);
        System.out.println(StringDecoder.decode("") + FileUtils.longToString(longTwelve));
        
        final int negTwelve = -12;
        long longNegTwelve = FileUtils.intToLong(negTwelve);
        System.out.println(StringDecoder.decode("") + FileUtils.longToString(longNegTwelve));
        
    }
    
    /**
     * Test if parsing integers works as expected, falling back to the default for invalid input.
     */
    public void testParseIntegers () {
        
        String freshTreeIntegerValue = StringDecoder.decode("");
        int defalutValueForInvalidinput = 0;

        int validatedFreshTreeIntegerValue1 = FileUtils.parseInt(freshTreeIntegerValue, defalutValueForInvalidinput);
        final int expectedFreshTreeInteger = 123;
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeIntegerValue1);
        
        freshTreeIntegerValue = StringDecoder.decode("");
        int validatedFreshTreeIntegerValue2 = 
                FileUtils.parseInt(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeIntegerValue2);
        
        freshTreeIntegerValue = StringDecoder.decode("");
        int validatedFreshTreeValue3 = 
                FileUtils.parseInt(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeValue3);
        
        freshTreeIntegerValue = StringDecoder.decode("");
        int validatedFreshTreeValue4 = 
                FileUtils.parseInt(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeValue4);

        freshTreeIntegerValue = StringDecoder.decode("");
        int validatedFreshTreeValue5 = 
                FileUtils.parseInt(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(expectedFreshTreeInteger, validatedFreshTreeValue5);

        freshTreeIntegerValue = StringDecoder.decode("");
        final int expectedResultForInvalidInteger = 10;
        defalutValueForInvalidinput = expectedResultForInvalidInteger;
        int validatedFreshTreeValue6 = 
                FileUtils.parseInt(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(defalutValueForInvalidinput, validatedFreshTreeValue6);

        freshTreeIntegerValue = StringDecoder.decode("");
        defalutValueForInvalidinput = expectedResultForInvalidInteger;
        int validatedFreshTreeValue7 = 
                FileUtils.parseInt(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(defalutValueForInvalidinput, validatedFreshTreeValue7); 

        freshTreeIntegerValue = StringDecoder.decode("");
        defalutValueForInvalidinput = expectedResultForInvalidInteger;
        int validatedFreshTreeValue8 = 
                FileUtils.parseInt(freshTreeIntegerValue, defalutValueForInvalidinput);
        assertEquals(defalutValueForInvalidinput, validatedFreshTreeValue8);
        
    }
    
    
    public void testTrimSpacing( ) {
        String tokenLine = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.collapseSpaces(tokenLine, true));
        
        tokenLine = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.collapseSpaces(tokenLine, true));
        
        assertEquals("", FileUtils.collapseSpaces(StringDecoder.decode(""), true));
        
        tokenLine = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), FileUtils.collapseSpaces(tokenLine, true));
        
        assertEquals("", FileUtils.collapseSpaces(null, true));
    }
    
}
