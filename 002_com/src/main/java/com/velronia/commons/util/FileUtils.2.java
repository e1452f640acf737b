package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.progress.ProgressListener2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

import java.awt.Color;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import unnamed.StringDecoder;

public class FileUtils {

    public static final long MILLIS_PER_DAY = 86400000L;
    public static final int ONE = 1;
    public static final String EMPTY = "";
    public static final long BYTES_PER_KB = 1024L;
    private static final int NOT_FOUND = -1;

    public static final String EMPTY_FOOTER = "";
    private static final String EMPTY_VALUE = "";
    public static final String NEWLINE = "\r\n";
    public static final long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;
    public static final long BYTES_PER_GB = BYTES_PER_MB * BYTES_PER_KB;
    public static final long BYTES_PER_TB = BYTES_PER_GB * BYTES_PER_KB;
    public static final int DEFAULT_MODE;
    public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
    public static final String DEFAULT_SEPARATOR;

    private static String cachedValue;

    public static long copyFileToStream(File file, OutputStream stream) throws IOException {
        return copyFileWithProgress(file, stream, (ProgressListener2) null);
    }

    public static String formatElapsed(long elapsedTime) {
        StringBuffer displayValue = new StringBuffer(32);

        long h = (int) (elapsedTime / (60 * 60 * 1000));
        long m = (int) ((elapsedTime - h * 60 * 60 * 1000) / (60 * 1000));
        long s = (int) ((elapsedTime - h * 60 * 60 * 1000 - m * 60 * 1000) / (1000));
        long millis = (int) (elapsedTime - h * 60 * 60 * 1000 - m * 60 * 1000 - s * 1000);

        if (h > 0) {
            displayValue.append(formatPaddedLong(h, 2)).append(StringDecoder.decode("")).append(formatPaddedLong(m, 2))
                    .append(StringDecoder.decode(""));
        } else if (m > 0) {
            displayValue.append(formatPaddedLong(m, 2)).append(StringDecoder.decode("")).append(formatPaddedLong(s, 2))
                    .append(StringDecoder.decode(""));
        } else if (s > 0) {
            displayValue.append(formatPaddedLong(s, 2)).append(StringDecoder.decode("")).append(formatPaddedLong(millis, 3))
                    .append(StringDecoder.decode(""));
        } else {
            displayValue.append(elapsedTime).append(StringDecoder.decode(""));
        }

        return displayValue.toString();
    }

    public static String parseTwoPartCode(String rsCode) {

        if (rsCode != null && rsCode.length() == 4) {
            return formatTime(parseIntOrDefault2(rsCode.substring(0, 2), 0), parseIntOrDefault2(rsCode.substring(2, 4), 0));
        }
        return StringDecoder.decode("");
    }

    public static long getTodayStartMillis() {

        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Writes the string form of each value to the file, sorted if asked. Does
     * nothing when the values or the file are null.
     */
    public static void writeSetToFile(Set<?> values, File file, boolean sort) throws IOException {
        if (values != null && file != null) {
            List<String> lines = new ArrayList<>(values.size());
            for (Object value : values) {
                lines.add(value.toString());
            }
            if (sort) {
                Collections.sort(lines);
            }
            writeLines(lines, file);
        }
    }

    public static long parseLongFromText(String text) throws InvalidInputException {
        if (text == null) {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
        String match = RegexUtils.findMatch(text, StringDecoder.decode(""));
        try {
            return Long.parseLong(match);
        } catch (NumberFormatException e) {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
    }

    public static byte[] toBytes(String text) throws VelroniaException {
        return toBytes(text, (StringBuffer) null);
    }

    public static boolean isFileSystemRoot(File file) {
        if (file == null) {
            return false;
        }
        File[] roots = File.listRoots();
        if (roots == null) {
            return false;
        }
        for (int i = 0; i < roots.length; i++) {
            if (file.equals(roots[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns protocol and host of the URL, with the port only when it differs
     * from the protocol's default port.
     */
    public static String getServerUrl(String strUrl) throws MalformedURLException {
        URL url = new URL(strUrl);
        String host = url.getHost();
        String protocol = url.getProtocol();
        int port = url.getPort();
        int defaultPort = url.getDefaultPort();
        if (port != -1 && (defaultPort == -1 || defaultPort != port)) {
            return protocol + StringDecoder.decode("") + host + StringDecoder.decode("") + port;
        }
        return protocol + StringDecoder.decode("") + host;
    }

    public static boolean isLong(String text) {
        try {
            if (text == null) {
                return false;
            }
            if (text.length() > StringDecoder.decode("").length()) {
                return false;
            }
            char[] characters = text.toCharArray();
            for (int idx = 0; idx < characters.length; idx++) {
                // only a leading minus sign is allowed besides digits
                if ((idx != 0 || characters[idx] != '-') && !Character.isDigit(characters[idx])) {
                    return false;
                }
            }
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static int parseIntIgnoringLeadingZeros(String text) {
        char[] characters = text.toCharArray();
        int idx = 0;
        while (idx < characters.length && (characters[idx] == '0' || characters[idx] == ' ')) {
            idx++;
        }
        if (idx == characters.length) {
            return 0;
        }
        return Integer.parseInt(text.substring(idx, text.length()));
    }

    public static String toHexColor(Color color) {
        return padRight(Integer.toHexString(color.getRed()), 2, '0')
                + padRight(Integer.toHexString(color.getGreen()), 2, '0')
                + padRight(Integer.toHexString(color.getBlue()), 2, '0');
    }

    public static List<String> splitAndTrim(String text) {
        StringTokenizer st = new StringTokenizer(text, StringDecoder.decode(""));
        List<String> tokens = new ArrayList<>();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.trim().length() > 0) {
                tokens.add(token.trim());
            }
        }
        return tokens;
    }

    /**
     * Returns the length of a file, or the total length of all files below a
     * directory.
     */
    public static long getSize(File file) {
        if (!file.exists()) {
            return 0L;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            long total = 0L;
            if (children == null) {
                return 0L;
            }
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    total += getSize(children[i]);
                } else {
                    total += children[i].length();
                }
            }
            return total;
        }
        return file.length();
    }

    public static String removeLeadingMatch(String regex, String text) {
        String match = RegexUtils.findMatch(text, regex);
        if (match.length() == 0) {
            return text;
        }
        return text.substring(match.length());
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    public static String formatDateDigits(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) + zeroPad(calendar.get(Calendar.MONTH) + 1, 2)
                + zeroPad(calendar.get(Calendar.DAY_OF_MONTH), 2);
    }

    public static String joinList(List<?> items, String delimiter) {
        if (items == null) {
            return EMPTY;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            if (i == 0) {
                sb.append(items.get(i).toString());
            } else {
                sb.append(delimiter).append(items.get(i).toString());
            }
        }
        return sb.toString();
    }

    public static String formatDateInTimeZone(long millis, float offset) {
        try {
            DateFormat df;
            TimeZone tz = TimeZone.getDefault();
            int originalOffset = tz.getRawOffset();
            if (originalOffset == -23232) {
                System.out.println(StringDecoder.decode(""));
            }
            int offset2 = (int) offset * 60 * 1000;
            String[] ids = TimeZone.getAvailableIDs(offset2);
            if (ids != null && ids.length > 0) {
                tz = TimeZone.getTimeZone(ids[0]);
                for (String id : ids) {
                    if (id.equalsIgnoreCase(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")))) {
                        TimeZone newTz = TimeZone.getTimeZone(id);
                        if (tz.getRawOffset() == offset2) {
                            tz = newTz;
                            break;
                        }
                    }
                }
                df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                df.setTimeZone(tz);
                return df.format(new Date(millis));
            } else {
                return formatDateTime2(millis);
            }
        } catch (Exception e) {
            // ignore
            return EMPTY;
        }

    }

    /**
     * Prompts the user to input a value and ensures that the default value is
     * not overwritten by an empty value.
     */
    public static String promptInput(String label, String defaultValue) {

        String input = null;

        // /-----------------------------------------------------------/
        // Read Input (With a Default Value)
        // /-----------------------------------------------------------/
        if (defaultValue.length() > 0) {
            System.out.print((new StringBuilder()).append(label).append(StringDecoder.decode("")).append(defaultValue)
                    .append(StringDecoder.decode("")).toString());
        } else {
            System.out.print((new StringBuilder()).append(label).append(StringDecoder.decode("")).toString());
        }

        input = readConsoleLine().trim();

        // /-----------------------------------------------------------/
        // If Just Enter Was Pressed, set Default Value
        // /-----------------------------------------------------------/
        if (input.length() == 0) {
            input = defaultValue;
        }

        return input;
    }

    /**
     * Copies the files of a directory, recursively if asked, without changing
     * the permissions of the copies.
     * 
     * @see #copyDirectory(File, File, FileFilter, boolean, int)
     */
    public static int copyDirectory(File source, File destination, FileFilter filter, boolean recursive) throws IOException {
        return copyDirectory(source, destination, filter, recursive, -1);
    }

    /**
     * Copies the files of a directory, recursively if asked.
     * 
     * @param permissions
     *            -1 leaves the permissions of the copies as they are;
     *            otherwise bit 1 decides whether the copies are readable and
     *            bit 2 whether they are writable
     * @param overwrite
     *            whether files that already exist at the destination are
     *            replaced
     * @return the number of files copied, -1 if the source is not a directory,
     *         -2 if the destination cannot be created, -3 if the destination
     *         is not a directory
     * @throws IOException
     *             if error occurs
     */
    public static int copyDirectoryWithPermissions(File source, File destination, FileFilter filter, boolean recursive, int permissions, boolean overwrite) throws IOException {

        if (!source.exists() || !source.isDirectory()) {
            return -1;
        }

        if (!destination.exists() && !destination.mkdirs()) {
            return -2;
        }

        if (!destination.isDirectory()) {
            return -3;
        }

        File[] files = null;
        if (filter != null) {
            files = source.listFiles(filter);
        } else {
            files = source.listFiles();
        }

        int count = 0;

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory() && recursive) {
                File srcDir = new File(source.getPath(), files[i].getName());
                File destDir = new File(destination.getPath(), files[i].getName());
                copyDirectory(srcDir, destDir, filter, recursive, permissions);
            } else if (files[i].isFile()) {

                File destFile = null;
                if (recursive) {
                    destFile = new File(destination.getPath(), files[i].getName());
                    if (!destFile.getParentFile().exists()) {
                        destFile.getParentFile().mkdirs();
                    }
                } else {
                    destFile = new File(destination.getAbsolutePath() + DEFAULT_SEPARATOR + files[i].getName());
                }

                // If a file that has to be copied already exists and we should
                // not overwrite it, then don't delete the destFile (to be on
                // the safe side).
                boolean copy = true;
                if (destFile.exists()) {
                    if (!overwrite) {
                        copy = false;
                    } else {
                        destFile.delete();
                    }
                }

                if (copy) {
                    copyFile(files[i], destFile);
                    if (permissions != -1) {
                        destFile.setReadable((permissions & 0x1) == 0x1, false);
                        destFile.setWritable((permissions & 0x2) == 0x2, false);
                    }
                    count++;
                }
            }
        }
        return count;
    }


    public static File[] chooseFiles(Component ref, String topDir, String[] pairs, int fileChooserSelectionMode) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        String dialogTitle = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        chooser.setDialogTitle(dialogTitle);

        switch (fileChooserSelectionMode) {
            case 1:
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                break;
            case 2:
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                break;
            case 3:
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                break;
            default:
                break;
        }

        if (pairs != null) {
            String extension = null;
            String description = null;

            for (int i = 0; i < pairs.length; i++) {
                StringTokenizer st = new StringTokenizer(pairs[i], "");
                extension = st.nextToken();
                description = st.nextToken();

                final String tokenExt = extension;
                final String tokenDesc = description;

                chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    private String extension = tokenExt;
                    private String description = tokenDesc;

                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return true;
                        }
                        return file.getName().endsWith(extension);
                    }

                    @Override
                    public String getDescription() {
                        return description;
                    }
                });

            }
        }

        if (topDir == null || topDir.trim().length() == 0) {
            if (cachedValue != null) {
                topDir = cachedValue;
            } else {
                topDir = System.getProperty(StringDecoder.decode(""));
            }
        }

        if (topDir != null && topDir.trim().length() > 0) {
            chooser.setCurrentDirectory(new File(topDir));
        }
        chooser.setMultiSelectionEnabled(true);

        int status = chooser.showOpenDialog(ref);
        if (status == JFileChooser.APPROVE_OPTION) {
            cachedValue = chooser.getSelectedFile().getPath();
            return chooser.getSelectedFiles();

        } else {
            return null;
        }
    }
    

    
    public static String joinObjects(Object[] os, String delimiter) {
        StringBuffer sb = new StringBuffer(1024);
        if (os == null) {
            return EMPTY;
        }

        boolean first = true;
        for (int i = 0; i < os.length; i++) {
            if (os[i] == null) {
                continue;
            }
            if (!first) {
                sb.append(delimiter);
            }
            sb.append(os[i].toString());
            first = false;
        }
        return sb.toString();
    }
    
    public static String readTextFile(File file, String charset) throws FileNotFoundException, IOException {
        StringBuffer sb = new StringBuffer(2048);
        InputStreamReader isr = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), charset);
        LineNumberReader lnr = new LineNumberReader(isr);
        String line;
        while ((line = lnr.readLine()) != null) {
            sb.append(line).append(LINE_SEPARATOR);
        }
        isr.close();
        return sb.toString();
    }

    
    public static String joinStrings(List<? extends Object> tokens, String delimiter) {
        if (tokens == null) {
            return EMPTY;
        }
        int size = tokens.size();
        StringBuffer sb = new StringBuffer(size * 20);
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {
                sb.append(tokens.get(i).toString());
            } else {
                sb.append(tokens.get(i).toString()).append(delimiter);
            }
        }
        return sb.toString();
    }
    
    public static String firstToken(String text, String delimiters) {
        if (text == null || delimiters == null) {
            return EMPTY;
        }
        StringTokenizer st = new StringTokenizer(text, delimiters);
        if (st.hasMoreTokens()) {
            return st.nextToken();
        }
        return text;
    }
    
    public static String formatMapEntries(Map<?, ?> map, Set<String> securePropertyKeys) {
        StringBuffer sb = new StringBuffer();
        for (Iterator<?> iter = map.keySet().iterator(); iter.hasNext();) {
            String key = iter.next().toString();
            Object value = (Object) map.get(key);
            if(securePropertyKeys != null && securePropertyKeys.contains(key)) { // Check for secure entry
                if (value != null) {
                    if (value instanceof byte[]) {
                        byte[] bytesToWrite = (byte[]) value;
                        String convertedToString = new String(bytesToWrite, StandardCharsets.UTF_8);
                        sb.append(EMPTY).append(key.toString()).append(StringDecoder.decode(""))
                        .append(padRight(EMPTY, convertedToString.toString().length(), 'X'))
                        .append(StringDecoder.decode("")).append(convertedToString.toString().length()).append(StringDecoder.decode(""));
                    } else {
                        sb.append(EMPTY).append(key.toString()).append(StringDecoder.decode(""))
                        .append(padRight(EMPTY, value.toString().length(), 'X')).append(StringDecoder.decode(""))
                        .append(value.toString().length()).append(StringDecoder.decode(""));
                    }
                } else {
                    sb.append(EMPTY).append(key.toString()).append(StringDecoder.decode(""))
                    .append(StringDecoder.decode("")).append(NEWLINE);
                }
            } else {
                if (value instanceof byte[]) {
                    byte[] bytesToWrite = (byte[]) value;
                    String convertedToString = new String(bytesToWrite, StandardCharsets.UTF_8);
                    sb.append(EMPTY).append(key.toString()).append(StringDecoder.decode("")).append(convertedToString.toString()).append(StringDecoder.decode(""));
                } else {
                    sb.append(EMPTY).append(key.toString()).append(StringDecoder.decode("")).append(value.toString()).append(StringDecoder.decode(""));
                }
            }
        }
        return sb.toString();
    }


    public static String removeChar(String text, char char2remove) {

        StringBuffer sb = new StringBuffer();
        char[] characters = text.toCharArray();

        for (int idx = 0; idx < characters.length; idx++) {
            if (characters[idx] != char2remove) {
                sb.append(characters[idx]);
            }
        }
        return sb.toString();
    }
    
    public static boolean writeBytesToFile(String srcLocnFileNm, byte[] bytesToWrite) {
        return writeBytesToFile(new File(srcLocnFileNm), bytesToWrite);
    }
    
    public static String getUrlOrigin(String strUrl) {
        try {
            URL url = new URL(strUrl);
            int port = url.getPort();
            if (port <= 0)
                return url.getProtocol() + StringDecoder.decode("") + url.getHost();
            return url.getProtocol() + StringDecoder.decode("") + url.getHost() + StringDecoder.decode("")
                    + port;
        } catch (Exception e) {
            LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + strUrl
                    + StringDecoder.decode("") + e.getMessage());
        }

        return null;
    }
    
    public static long startOfDay(long millis) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
    

    
    public static boolean isNumericText(String input, boolean allowSpace) {
        if (null == input) {
            return false;
        }

        for (char ch : input.toCharArray()) {
            if (allowSpace && Character.isWhitespace(ch)) {
                continue;
            }
            switch (ch) {
                case '.':
                    continue;
                case '-':
                    continue;
                case ',':
                    continue;
            }

            if (!Character.isDigit(ch)) {
                return false;
            }
        }
        return true;
    }
    
    

    public static int randomInRange(int start, int stop) {
        int lowerBound = start;
        if (start > stop) {
            lowerBound = stop;
            stop = start;
        }
        return (int) (Math.random() * (stop - lowerBound + ONE)) + lowerBound;
    }


    public static String promptInputDialog(Component parent, String prompt) {
        String result = JOptionPane.showInputDialog(parent, prompt, StringDecoder.decode(""),
                JOptionPane.QUESTION_MESSAGE);
        return result;
    }
    public static String formatTimestamp2(long timestamp) {
        String format = StringDecoder.decode("");
        return new SimpleDateFormat(format).format(new Date(timestamp));
    }
}
