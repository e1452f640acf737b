package com.velronia.commons.util;

import com.velronia.commons.util.regex.RegexUtils;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import unnamed.StringDecoder;

/**
 * Provides various utility methods around File Handling
 *
 */
public class FileUtils {

    public static final long BYTES_PER_KB = 1024L;

    /**
     * Converts the given HTML into plain text by dropping the tags and collapsing blank lines
     *
     * @param aHtml The HTML to convert
     * @return The plain text, or an empty string when aHtml is null
     */
    public static String htmlToText(String aHtml) {

        if (aHtml == null) {
            return"";
        }

        // Skip whatever comes before the matched position
        int ix=0;
        ix=RegexUtils.indexOf(aHtml, StringDecoder.decode(""));
        if (ix > 0) {
            aHtml = aHtml.substring(ix);
        }

        StringBuffer sb = new StringBuffer(aHtml.length());

        // Just expand the list as needed
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), "");
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), "\r\n\r\n");
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), "\r\n");
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), "\r\n");
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), "\r\n");

        // State
        // IN_CODE means we are in between < and >
        final int IN_CODE=0, IN_TEXT=1, NOT_INITIALIZED=-1;
        int state=NOT_INITIALIZED;
        char[] c=aHtml.toCharArray();

        for (int i=0; i < c.length; i++) {
            switch (c[i]) {
                case '<':
                    state=IN_CODE;
                    break;

                case '>':
                    state=IN_TEXT;
                    break;

                default:
                    if (state == IN_TEXT || state == NOT_INITIALIZED) {
                        sb.append(c[i]);
                    }
            }
        }

        aHtml=sb.toString();

        aHtml=aHtml.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
        aHtml=aHtml.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));

        LineNumberReader lnr = new LineNumberReader(new StringReader(aHtml));
        String line=null;
        int blankLinesCount=0;
        sb.setLength(0);
        try {
            while ((line=lnr.readLine()) != null) {
                if (line.trim().length() > 0) {
                    sb.append(line).append("\r\n");
                    blankLinesCount=0;
                } else {
                    if (blankLinesCount <= 2) {
                        sb.append("\r\n");
                    }
                    blankLinesCount++;
                }
            }
            aHtml=sb.toString();
        } catch (IOException e) {
            // Keep the text as it was before collapsing blank lines
        }

        aHtml=aHtml.replaceAll(StringDecoder.decode(""), "\r\n");

        return aHtml;
    }

    /**
     * Convenience method to read all the lines in the given file
     *
     * @param aFile The file to read
     * @return The lines of the file
     * @throws IOException
     */
    public static List<String> readLines(File aFile) throws IOException {
        return readLines(aFile, false);
    }

    /**
     * Convenience method that will deserialize the given byte array into an object
     *
     * @param aIsCompressed true when the bytes are GZIP compressed
     * @param aObject The serialized bytes
     * @return The deserialized object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object deserialize(boolean aIsCompressed, byte[] aObject) throws IOException, ClassNotFoundException {

        // Place the byte array into a stream and create an ObjectReader wrapper around the stream
        ByteArrayInputStream bais = new ByteArrayInputStream(aObject);
        ObjectInputStream ois=null;
        if (aIsCompressed) {
            GZIPInputStream giz = new GZIPInputStream(bais);
            ois = new ObjectInputStream(giz);
        } else {
            ois = new ObjectInputStream(bais);
        }

        // read in object
        Object o=ois.readObject();
        bais.close();

        return o;
    }

    /**
     * Will split a given path into a string array
     *
     * @param aPath The path to split
     * @return The parts of the path, or null when aPath is null
     */
    public static String[] splitPath(String aPath) {
        String splitCharacter = "";

        if (aPath == null) {
            return null;
        }

        // Convert to Unix path as the separator
        aPath = aPath.replace('\\','/');

        // Remove the starting character if it is the split character
        if (aPath.startsWith(splitCharacter)) {
            aPath=aPath.substring(1);
        }

        // Execute the split on the above clean string
        return aPath.split(Matcher.quoteReplacement(splitCharacter));

    }

 
}
