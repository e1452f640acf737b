package com.velronia.core.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

/**
 * Contains static methods that do not fit any other place
 */

public class FileUtil {
    public final static long KILOBYTE =  1024L;
    public final static long MEGABYTE = KILOBYTE << 10;
    public final static long TERABYTE = MEGABYTE << 20;

    public final static long TEN_MINUTES = 10 * 60 * 1000L ;
    public final static String EMPTY = "" ;

    private static final String BLANK = "" ;
    public static final String DEFAULT_TEXT ;

    public static final String DEFAULT_VALUE ;
    public static final String PROPERTY_VALUE = System.getProperty(StringDecoder.decode("")) ;
    public static final int PROPERTY_VALUE_LENGTH = PROPERTY_VALUE.length() ;


    /**
     * Formats the elapsed time, showing only its two largest units out of hours, minutes, seconds and milliseconds.
     */

    static public String formatDuration3(long elapsedTime) {
            StringBuffer buffer = new StringBuffer(32);
            long hours       = (int) (elapsedTime / (3600 * 1000L));
            long minutes  = (int) ((elapsedTime - hours * 3600 * 1000) / (1000 * 60)) ;
            long seconds     = (int) ((elapsedTime - hours * 3600 * 1000 - minutes * 60 * 1000) / 1000);
            long millis = (int) (elapsedTime - hours * 3600 * 1000 - minutes * 60 * 1000 - seconds * 1000);

            if (hours > 0) {
                buffer.append(formatElapsedTime(hours, 2)).append(StringDecoder.decode("")).append(formatElapsedTime(minutes, 2)).append(StringDecoder.decode(""));
            } else if (minutes > 0) {
                buffer.append(formatElapsedTime(minutes, 2)).append(StringDecoder.decode("")).append(formatElapsedTime(seconds, 2)).append(StringDecoder.decode(""));
            } else if (seconds > 0) {
                buffer.append(formatElapsedTime(seconds, 2)).append(StringDecoder.decode("")).append(formatElapsedTime(millis, 3)).append(StringDecoder.decode(""));
            } else {
                buffer.append(elapsedTime).append(StringDecoder.decode(""));
            }

            return buffer.toString() ;
    }


    // --------------------------------------------------------------------------
    //
    // Memory related
    //
    // --------------------------------------------------------------------------
    /**
     * Returns the total memory (heap) of the VM
     * @return the total memory in MB
     */
    public static String totalMemoryMb() {
        return Runtime.getRuntime().totalMemory()/(1024 * 1000) + StringDecoder.decode("") ;
    }

    public static float parseFloatOrDefault(String s, float defaultValue) {
        if (s == null) {
            return 0.0f;
        }


        try {
            float f = Float.parseFloat(s.trim()) ;
            return f;
        } catch (NumberFormatException nfe) {
            return defaultValue ;
        }
    }

    public static String expandVariables(String s, Map<String, String> variables) throws IOException {
        return fetchUrl(s, variables, 0)  ;
    }

    /**
     * @param topLevelDirectory specify the top level directory to be searched
     * @param filter specify an optional filter to filter out files and directories before adding the newest timestamp
     * @param depth specify the max number of subdirectories to look through. A depth value of "0" searches only the files in the base directory
     * @returns the newest modification timestamp found in the specified top level directory
     */
    public static long newestModified(File topLevelDirectory, FilenameFilter filter, int depth) {
        File[] files;
        long newestModified = 0L ;

        if (depth < 0) {
            return 0L ;
        }

        // If the specified directory does not exist
        if (!topLevelDirectory.exists()) {
            return 0L ;
        }

        // If the specified directory is actually a file, return its timestamp immediately
        if (topLevelDirectory.isFile()) {
            return topLevelDirectory.lastModified() ;
        }

        // If no filter was specified, return all files
        if (filter == null) {
            files = topLevelDirectory.listFiles() ;
        } else {
            files = topLevelDirectory.listFiles(filter) ;
        }

        // Return "0", indicating nothing was found
        if (files == null) {
            return 0L ;
        }

        for (int i=0; i<files.length; i++) {
            long tempNum = 0L ;

            // If it is a directory, process it
            if (files[i].isDirectory()) {
                tempNum = FileUtil.newestModified(files[i], filter, depth -1) ;
            }

            // If it is a file, process it
            if (files[i].isFile()) {
                tempNum = files[i].lastModified() ;
            }

            // If a time stamp was found, use it for comparision
            if (tempNum > newestModified) {
                newestModified = tempNum ;
            }
        }

        return newestModified ;
    }


    /**
     * Returns the specified string with every occurrence of the specified character removed.
     *
     * NPE safe  : YES
     *
     * @param s the text
     * @param c the character to remove
     * @return the text without the character, or null if the text is null
     */
    public static String removeChar(String s, char c) {
        if (s == null) {
            return null ;
        }

        StringBuffer buffer = new StringBuffer() ;
        for (char ca : s.toCharArray()) {
            if (ca != c) {
                buffer.append(ca) ;
            }
        }

        return buffer.toString() ;
    }


    /**
     * Splits a text string into a list of words. The calling class can specify whether to use java.text.BreakIterator or to use the hand-rolled method.
     *
     * @param s the text to be split into a list of words
     * @param useBreakIterator set to "true" to use java.text.BreakIterator; "false" to use the hand-rolled method
     */
    public static List<String> splitWords(String s, boolean useBreakIterator) {
        List<String> list = new ArrayList<String>() ;

        if (s == null || s.isEmpty()) {
            return list ;
        }
        if (useBreakIterator) {
            BreakIterator wordIterator = BreakIterator.getWordInstance();
            wordIterator.setText(s);
            int start = wordIterator.first();
            int end = wordIterator.next();
            while (end != BreakIterator.DONE) {
                // If the word starts with a letter or digit
                if (Character.isLetterOrDigit(s.charAt(start))) {
                    list.add(s.substring(start, end)) ;
                }
                start = end;
                end = wordIterator.next();
            }
            return list ;
        }

        // Split on every character that is not a letter or digit
        StringBuffer buffy  = new StringBuffer() ;
        for (int i=0; i<s.length(); i++) {
            if (!Character.isLetterOrDigit(s.charAt(i))) {
                if (buffy.length() > 0) {
                    list.add(buffy.toString()) ;
                    buffy.setLength(0) ;
                }
            } else {
                buffy.append(s.charAt(i)) ;
            }
        }
        if (buffy.length() > 0) {
            list.add(buffy.toString()) ;
        }

        return list ;
    }


    /**
     * Writes the byte array to a file
     * @param file the file to write the information to
     * @param data the byte[] to write to the file
     * @param append set to true to append to the existing file; false to overwrite the existing one
     * @return true if function was executed successfully; false otherwise
     */
    public static boolean writeBytes(File file, byte[] data, boolean append) {
        if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            sleepQuietly(1000) ;
            return true ;
        }

        try {
            FileOutputStream fos = new FileOutputStream(file, append) ;
            BufferedOutputStream bos = new BufferedOutputStream(fos) ;
            bos.write(data) ;
            bos.close() ;
            fos.close() ;
            return true ;
        } catch (IOException e) {
            LoggingFW.logException(40000, "", e.getMessage(), e) ;
            return false ;
        }
    }


    /**
     * Returns the text for the day of the week of the specified time
     * @param millisecs the day, in milliseconds
     * @return the text for the day of the week. If the day of the week is not recognized, then a zero length string is returned.
     */
    public static String dayName(long millisecs) {
        GregorianCalendar cal = new GregorianCalendar() ;
        cal.setTimeInMillis(millisecs) ;
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) ;
        if (dayOfWeek == Calendar.SUNDAY) {
            return StringDecoder.decode("") ;
        } else if (dayOfWeek == Calendar.MONDAY) {
            return StringDecoder.decode("") ;
        } else if (dayOfWeek == Calendar.TUESDAY) {
            return StringDecoder.decode("") ;
        } else if (dayOfWeek == Calendar.WEDNESDAY) {
            return StringDecoder.decode("") ;
        } else if (dayOfWeek == Calendar.THURSDAY) {
            return StringDecoder.decode("") ;
        } else if (dayOfWeek == Calendar.FRIDAY) {
            return StringDecoder.decode("") ;
        } else if (dayOfWeek == Calendar.SATURDAY) {
            return StringDecoder.decode("") ;
        } else {
            return EMPTY ;
        }
    }


    /**
     * Returns a normalized search text from the specified text
     *
     * @param rawSearchStr the search text that is entered, for example, by the user
     * @return the normalized search text
     */
    public static String normalizeSearchText(String rawSearchStr) {
        if (rawSearchStr == null || rawSearchStr.trim().length() == 0) {
            return EMPTY ;
        }

        // Only the part before the @ sign is used. Text without an @ sign is returned unchanged.
        int whereAt = rawSearchStr.indexOf('@');
        if (whereAt == -1) {
            return rawSearchStr ;
        }
        String s = rawSearchStr.substring(0, whereAt) ;
        char[] ca = s.toCharArray() ;
        StringBuffer rc = new StringBuffer(s.length()) ;

        for(int i=0; i<s.length(); i++) {
            switch (ca[i]) {
            // Transform periods and dashes to spaces
            case ' ':
            case ',':
            case '_':
            case ':':
            case ';':
            case '-':
            case '.':
                rc.append(' ') ;
                break ;
                // Remove numbers and other stuff
            case '<':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '0':
            case '!':
            case '\'':
            case '"':
            case '%':
            case '^':
            case '~':
            case '>':
                // continue is ok here
                continue ;
            default:
                rc.append(ca[i]) ;
                break ;
            }
        }

        s = FileUtil.capitalizeWords(rc.toString()) ;
        return s ;

    }


    /**
     * Formats the specified time stamp
     */
    public static String formatDate2(long timestamp){
        try {
            SimpleDateFormat sdf =  new SimpleDateFormat (StringDecoder.decode("")) ;
            return sdf.format(new Date(timestamp)) ;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return EMPTY ;
    }



    /**
     * @returns the Levenshtein distance between the two specified strings. It is sometimes refered to as edit distance.
     *
     * @param s the first input string
     * @param t the second input string
     * @return the Levenshtein distance, as an integer, between the two strings
     */
    public static int levenshteinDistance(String s, String t) {
        int d[][] ;

        int n = s.length();
        int m = t.length();
        int i;
        int j;

        char s_i;
        char t_j;

        int cost; // cost

        if (n == 0) {
            return m;
        }

        if (m == 0) {
            return n;
        }

        d = new int[n + 1][m + 1];

        for (i = 0; i <= n; i++) {
            d[i][0] = i;
        }

        for (j = 0; j <= m; j++) {
            d[0][j] = j;
        }

        for (i = 1; i <= n; i++) {
            s_i = s.charAt(i - 1);
            for (j = 1; j <= m; j++) {
                t_j = t.charAt(j - 1);
                if (s_i == t_j) {
                    cost = 0;
                } else {
                    cost = 1;
                }

                d[i][j] = minOfThree(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost);

            }
        }

        return d[n][m];
    }

    /**
     * Converts the specified number into a binary string
     * @param value the value to convert
     */
    public static String toBinaryString(int value) {
        return Integer.toBinaryString(value) ;
    }

    public static boolean matchesFile(File file, String s) {
        return writeTextFile(file, s, null) ;
    }

    public static boolean isValidChecksum(String lineOfText) {
        if (lineOfText == null || lineOfText.length() < (2+1+7)) {
            return false ;
        }

        try {
            int whereEnds = Integer.parseInt(lineOfText.substring(0, 2)) ;
            String dataIn = lineOfText.substring(2, whereEnds+2) ;
            String cs = lineOfText.substring(whereEnds+2) ;

            String whatItShouldBe = computeChecksum(dataIn, StringDecoder.decode("")) ;
            return cs.equals(whatItShouldBe) ;
        } catch (Exception e) {
            return false ;
        }
    }

    public static String formatTimestamp(long millisecs) {
        try {
            java.text.SimpleDateFormat sdf =  new java.text.SimpleDateFormat(StringDecoder.decode("")) ;
            return sdf.format(new java.util.Date(millisecs)) ;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return EMPTY ;
    }



    public static String escapeBytes(byte[] ba, String separator) {
        StringBuffer buffer = new StringBuffer(1024) ;
        if (ba == null) {
            return EMPTY ;
        }

        boolean firstTime = true ;
        for (int i=0; i<ba.length; i++) {
            if (!firstTime) {
                buffer.append(separator) ;
            }
            if (ba[i] == 0) {
                buffer.append(StringDecoder.decode("")) ;
            } else if (ba[i] == 10) {
                buffer.append(StringDecoder.decode("")) ;
            } else if (ba[i] == 13) {
                buffer.append(StringDecoder.decode("")) ;
            } else if (ba[i] == 9) {
                buffer.append(StringDecoder.decode("")) ;
            } else if (ba[i] == 8) {
                buffer.append(StringDecoder.decode("")) ;
            } else if (ba[i] == 32) {
                buffer.append(StringDecoder.decode("")) ;
            } else if (ba[i] >= 33 && ba[i] <= 126) {
                buffer.append((char) ba[i]) ;
            } else {
                buffer.append(StringDecoder.decode("")).append(ba[i]).append(StringDecoder.decode("")) ;
            }

            firstTime = false ;
        }

        return buffer.toString() ;
    }


    /**
     * Splits the specified path into an equivalent array
     * @param path the path to split
     */
    public static String[] splitPath(String path) {
        if (path == null) {
            return null ;
        }

        path = path.replace('\\', '/') ;
        if (path.startsWith("")) {
            path = path.substring(1) ;
        }
        String pattern = "" ;
        return path.split(Matcher.quoteReplacement(pattern)) ;
    }

    /**
     * Converts the specified string into an input stream
     * @param s the string to extract the data from
     * @param encoding the name of the character encoding to use
     * @return the input stream, or null if the encoding is not supported
     */
    public static InputStream toInputStream(String s, String encoding) {
        try {
            return new ByteArrayInputStream(s.getBytes(encoding)) ;
        } catch (UnsupportedEncodingException e) {
            return null ;
        }
    }

    /**
     * Adds a fixed offset to the specified number or subtracts it from it
     * @param number the number to convert
     * @param addOffset set to true to add the offset; false to subtract it.
     */
    public static long adjustTimestamp(long number, boolean addOffset) {
        final int SWITCH =  11_078_652 ;

        if (addOffset) {
            return number + SWITCH ;
        } else {
            return number - SWITCH ;
        }
    }

    /**
     * URL encodes the specified input string, using the specified encoding, often UTF-8
     *
     * @param inputString the input string to encode
     * @param encoding the encoding to use. If this value is "null", the method returns the escaped input string.
     * @return the URL encoded version of the specified string
     */
    public static String urlEncode(String inputString, String encoding) {
        if (inputString == null) {
            return "" ;
        }

        inputString = FileUtil.escapeString(inputString, false) ;

        if (encoding != null) {
            try {
                return java.net.URLEncoder.encode(inputString, encoding) ;
            } catch (UnsupportedEncodingException e) {
                LoggingFW.logMessage(40000, "", e.getMessage()) ;
            }
        }

        return inputString ;
    }

    /**
     * Creates a string that contains the individual tokens of the original string, each followed by the separator.
     *
     * @param originalString the original string to tokenize
     * @param delimiter the delimiter separating the tokens in the original string
     * @param separator the string appended after each token in the new string. For instance, to split the words with a hyphen, the delimiter would be a whitespace and the separator would be a hyphen.
     *
     * @return a string containing the tokens, each followed by the separator
     */
    static public String joinTokens(String originalString, String delimiter, String separator) {
        if (originalString == null || delimiter == null) {
            return EMPTY ;
        }

        StringBuffer buffer = new StringBuffer(originalString.length()) ;
        StringTokenizer tokens = new StringTokenizer(originalString, delimiter) ;
        while (tokens.hasMoreTokens()) {
            buffer.append(tokens.nextToken()).append(separator) ;
        }

        return buffer.toString() ;
    }

    static public byte[] serialize(boolean compress, Object inputObject) throws IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream oos = null;
        GZIPOutputStream gzos = null ;

        if (compress) {
            gzos = new GZIPOutputStream(buffer);
            oos = new java.io.ObjectOutputStream(gzos);
        } else {
            oos = new java.io.ObjectOutputStream(buffer);
        }

        oos.writeObject(inputObject);
        oos.flush();

        if (compress) {
            gzos.finish() ;
        }

        buffer.close();
        return buffer.toByteArray();
    }


    public static boolean showConfirmDialog(Component parent, String title, String question, String[] buttonNames) {
        JOptionPane optionPane = new JOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttonNames);

        JDialog dialog = optionPane.createDialog(parent, title);
        dialog.setVisible(true);

        Object ob = optionPane.getValue();
        if (ob == null) {
            return false ;
        } else {
            return ob.equals(buttonNames[0]) ;
        }
    }






    /**
     * Generates a file name from the name of the specified file and the hash code of its absolute path.
     *
     * @param file the file for which the generated file name must be computed.
     * @param includeDigest specify whether a digest of the absolute path of the file is also added to the name
     * @param suffix additional string appended at the end of the name
     * @return the generated file name as a string
     */
    public static String cacheFileName(File file, boolean includeDigest, String suffix) {
        int rowid = file.getAbsolutePath().hashCode() ;
        String rn_s = DigestUtil.digestText(DigestUtil.digestText(file.getAbsolutePath())) ;
        String fileString = null ;
        if (includeDigest) {
            fileString = file.getName() + "" + rowid + "" + rn_s + suffix ;
        } else {
            fileString = file.getName() + "" + rowid + suffix ;
        }

        return fileString ;
    }


    /**
     * Computes the checksum of the specified text
     */

    static public String splitWhitespace(String s) {
        return computeChecksum(s, StringDecoder.decode("")) ;
    }


    /**
     * Converts the specified string to an input stream
     */
    public static InputStream stringToStream(String s) {
        return new ByteArrayInputStream(s.getBytes()) ;
    }


    static public boolean isValidIpAddress(String ipAddr, boolean validateFully) {
        if (ipAddr == null || ipAddr.trim().length() == 0) {
            return false ;
        }

        StringDecoder.decode("") ;
        StringDecoder.decode("") ;
        final String text = StringDecoder.decode("")  ;

        if (validateFully) {
            try {
                InetAddress ia = InetAddress.getByName(ipAddr) ;
                if (ia instanceof java.net.Inet4Address) {
                    return ia.getHostAddress().equals(ipAddr) ;
                } else if (ia instanceof java.net.Inet6Address) {
                    int numColons = FileUtil.countChar(ipAddr, ':') ;
                    return numColons >= 2 ;
                } else {
                    if (text.length() > 50) {
                        System.out.println("") ;
                    }
                    return false ;
                }
            } catch (Exception e) {
                // The address was not a valid IP address.
                return false ;
            }
        }

        // Without full validation, only IPv4 addresses are accepted
        try {
            InetAddress ia = InetAddress.getByName(ipAddr) ;
            if (ia instanceof java.net.Inet4Address) {
                return ia.getHostAddress().equals(ipAddr) ;
            } else if (ia instanceof java.net.Inet6Address) {
                return false ;
            } else {
                return false ;
            }
        } catch (Exception e) {
            // The address was not a valid IP address.
            return false ;
        }
    }

    /**
     * Generates a formatted timestamp of the current time
     */
    public static String currentTimestamp() {
        return formatDateTime2(System.currentTimeMillis()) ;
    }


    /**
     * Formats the map into a string for logging purposes
     * @param keysToMap a hash map containing the keys and values. The values are converted to strings using the toString method
     * @param objectsToMask optional objects that need to be masked rather than logged.
     */
    public static String toLogString(Map<?,?> keysToMap, Set<String> objectsToMask) {
        StringBuffer buffer = new StringBuffer() ;

        for (Iterator iter = keysToMap.keySet().iterator() ; iter.hasNext() ; ) {

            Object eachKey = iter.next() ;
            Object value = keysToMap.get(eachKey.toString()) ;

            // If the value needs to be masked
            if (objectsToMask != null && objectsToMask.contains(eachKey.toString())) {
                // If the value is null, still indicate that it is null
                if (value == null) {
                   buffer.append("").append(eachKey.toString()).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append("\r\n") ;
                } else {
                    if (value instanceof byte[]) {
                        String s = new String((byte[]) value, StandardCharsets.UTF_8) ;
                        buffer.append("").append(eachKey.toString()).append(StringDecoder.decode("")).append(padRight("", s.toString().length(), 'X')).append(StringDecoder.decode("")).append(s.toString().length()).append(StringDecoder.decode("")) ;
                    } else {
                        buffer.append("").append(eachKey.toString()).append(StringDecoder.decode("")).append(padRight("", value.toString().length(), 'X')).append(StringDecoder.decode("")).append(value.toString().length()).append(StringDecoder.decode("")) ;
                    }
                }
            } else {
                // Non-blank
                if (value instanceof byte[]) {
                    String s = new String((byte[]) value, StandardCharsets.UTF_8) ;
                    buffer.append("").append(eachKey.toString()).append(StringDecoder.decode("")).append(s.toString()).append(StringDecoder.decode("")) ;
                } else {
                    buffer.append("").append(eachKey.toString()).append(StringDecoder.decode("")).append(value.toString()).append(StringDecoder.decode("")) ;
                }
            }
        }

        return buffer.toString() ;
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, null) ;
    }

    public static String randomAlphanumeric(int length) {
        if (length < 1) {
            return EMPTY ;
        }

        char[] ca = new char[62] ;
        StringBuffer sb = new StringBuffer(length) ;
        int i = 0 ;
        for (char c = '0'; c <= 'z'; c++) {
            if ((c >= '0' && c < '9' +1) || (c >= 'A' && c < 'Z' +1) || (c >= 'a' && c < 'z' +1)) {
                ca[i++] = c ;
            }
        }

        for (int j=0; j<length; j++) {
            int number = randomIntInRange(0, ca.length-1) ;
            sb.append( ca[number] ) ;
        }

        return sb.toString() ;
    }



}
