package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.Ipv4Utils;
import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;
import org.apache.commons.lang.StringEscapeUtils;
import unnamed.StringDecoder;

public class FileUtils {

	public final static long MILLIS_PER_SECOND = 1000L;
	public final static long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60L;
	public final static long MILLIS_PER_TEN_MINUTES = MILLIS_PER_MINUTE * 10L;
	public final static long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60L;
	public final static long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24L;
	public final static long BYTES_PER_KB = 1024L;
	public final static long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;
	public final static long BYTES_PER_GB = BYTES_PER_MB * BYTES_PER_KB;
	public final static long BYTES_PER_TB = BYTES_PER_GB * BYTES_PER_KB;
	public final static int ONE = 1;
	public final static int TWO = 2;
	public final static int DEFAULT_INT = 0;
	public final static String EMPTY = "";
	public final static String EMPTY_LABEL = "";
	public final static String EMPTY_HEADER = "";
	public final static String EMPTY_FOOTER = "";
	public final static String CRLF = "\r\n";
	public final static String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	public final static int DEFAULT_MODE = LINE_SEPARATOR.length();
	private final static String BLANK = "";
	public final static String PATH_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	public final static String DEFAULT_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	public static int counter = 0;

	private static String cachedValue = null;
	private static final int NOT_FOUND = -1;

	public static String nowAsString() {
		return formatDateTime2(System.currentTimeMillis());
	}

	public static String wrapText(String text, int length, String newLine)
			throws VelroniaException {
		return downloadUrl(text, length, newLine, null);
	}

	public static Vector<String[]> readResultSet(ResultSet rs, int limit) throws SQLException {
		return resultSetToRows(rs, limit, false);
	}

	/**
	 * Returns the String that has been unescaped for an HTML of XML document
	 *
	 * @param html The html to unescape
	 */
	public static String htmlUnescape(String html) {
		return StringEscapeUtils.unescapeHtml(html);
	}

	/**
	 * Returns true if the part of the string before the character, or the whole
	 * string if the character is absent, is set. Returns false for a null or empty
	 * string.
	 */
	public static boolean isValidBeforeChar(String value, char ch) {
		if (value == null || value.length() == 0) {
			return false;
		}
		int pos = value.indexOf(ch);
		if (pos >= 0) {
			return FileUtils.isSet(value.substring(0, pos));
		}
		return FileUtils.isSet(value);
	}

	/**
	 * Copies an input stream into a file. Caller is responsible for creating, and
	 * closing, the in stream
	 *
	 * @param dest The destination file
	 * @param in   the source input stream
	 * @return True if successful. False otherwise
	 * @param maxBytes the maximum number of bytes copied
	 */
	public static boolean copyStreamToFile(File dest, long maxBytes, InputStream in) {

		// Create stream on the destination
		BufferedOutputStream bostr = null;
		try {
			bostr = new BufferedOutputStream(new FileOutputStream(dest));
			byte[] buf = new byte[8192];
			int len = 0;
			int chunkSize = maxBytes >= buf.length ? buf.length : (int) maxBytes;
			long byteLen = 0;
			while ((len = in.read(buf, 0, chunkSize)) != NOT_FOUND) {
				byteLen += len;
				bostr.write(buf, 0, len);
				if (byteLen >= maxBytes) {
					return true;
				}
				if (byteLen + chunkSize > maxBytes) {
					chunkSize = (int) (maxBytes - byteLen);
				}
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
			return false;
		} finally {
			try {
				if (bostr != null) {
					bostr.close();
				}
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	/**
	 * <p>
	 * Wraps String at specific line length. Works even if the string already
	 * include line breaks.
	 * </p>
	 * 
	 * @param s             String to wrap.
	 * @param maxLineLength line length before wrapping.
	 * @param lineSeparator line separator
	 * @return wrapped text.
	 */
	public static String wrapLines(String s, int maxLineLength, String lineSeparator) {

		if (s == null || s.length() == 0) {
			return EMPTY;
		}

		LineNumberReader r = new LineNumberReader(new StringReader(s));
		StringBuffer result = new StringBuffer(s.length() + 100);
		try {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				result.append(wrapText2(line, maxLineLength, lineSeparator));
				result.append(lineSeparator);
			}
		} catch (IOException e) {
			return s;
		}
		return result.toString();
	}

	/**
	 * Prints a header line and the JVM memory figures to standard output.
	 *
	 * @param test Text shown in the header line
	 */
	public static void printSystemInfo(String test) {
		System.out.println(StringDecoder.decode("") + test + StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + totalMemoryMb());
		System.out.println(StringDecoder.decode("") + usedMemoryMb());
		System.out.println(StringDecoder.decode("") + maxMemoryMb());
	}

	/**
	 * Returns a randomly generated uppercase letter.
	 *
	 * @return uppercase letter randomly generated.
	 */
	private static char randomUpperLetter() {
		return (char) randomInRange(65, 90);
	}

	/**
	 * <p>
	 * Returns a user-friendly representation of duration.
	 * </p>
	 * 
	 * @param d Duration length in milliseconds
	 * @return Displayable format
	 */
	public static String formatDuration2(long d) {

		StringBuffer sb = new StringBuffer(32);

		// Do hours, minutes, and seconds
		long hours = (int) (d / MILLIS_PER_HOUR);
		long minutes = (int) ((d - (hours * MILLIS_PER_HOUR)) / MILLIS_PER_MINUTE);
		long seconds = (int) ((d - (hours * MILLIS_PER_HOUR) - (minutes * MILLIS_PER_MINUTE)) / 1000);
		long milis = (int) (d - (hours * MILLIS_PER_HOUR) - (minutes * MILLIS_PER_MINUTE)
				- (seconds * MILLIS_PER_SECOND));

		// Always output minute and seconds
		if (hours > 0) {
			if (hours > 24) {
				int days = (int) hours / 24;
				hours = (int) (hours - (days * 24));
				sb.append(days).append(StringDecoder.decode(""));
			}
			sb.append(formatPaddedLong(hours, 2)).append(StringDecoder.decode(""));
		}
		sb.append(formatPaddedLong(minutes, 2)).append(StringDecoder.decode(""));
		sb.append(formatPaddedLong(seconds, 2)).append(StringDecoder.decode(""));
		sb.append(formatPaddedLong(milis, 3));
		return sb.toString();
	}

	/**
	 * Returns true if the file was modified within a range. Valid input parameters
	 * are: start > 0, end == 0 start == 0, end > 0 start > 0, end > 0
	 *
	 * @param f     The file to examine
	 * @param start Start time in milli seconds
	 * @param end   End time in milli seconds
	 */
	public static boolean isModifiedBetween(File f, long start, long end) {

		if (start == 0 && end == 0) {
			return true;
		}

		if (end < start) {
			return false;
		}

		long modifiedDate = f.lastModified();

		if (start == 0 && modifiedDate < end) {
			return true;
		}

		if (end == 0 && modifiedDate > start) {
			return true;
		}

		if (start < modifiedDate && modifiedDate < end) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the text holds a two-digit length, a payload of that length
	 * and the fingerprint of that payload.
	 */
	public static boolean isValidChecksum(String txt) {
		if (txt == null || txt.length() < 10) {
			return false;
		}
		try {
			int l = Integer.parseInt(txt.substring(0, 2));
			String text = txt.substring(2, 2 + l);
			String hash = txt.substring(2 + l);
			return hash.equals(fingerprint(text, StringDecoder.decode("")));
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns the start-of-day millis for a date given as an int.
	 *
	 * @param d
	 */
	public static long toLongValue(int d) {
		return startOfDayMillis(d, false);
	}

	/**
	 * Returns the free memory as MMM
	 */
	public static String freeMemoryMb() {
		long free = Runtime.getRuntime().freeMemory();
		free = free / 1024000L; // Bytes to kb to Megabyte
		return Long.toString(free) + StringDecoder.decode("");
	}

	/**
	 * Returns the first file in a folder and its children
	 *
	 * @param f The file or folder
	 */
	public static File findFirstFile(File f) {
		if (f.isFile()) {
			return f;
		}
		if (!f.exists() || !f.isDirectory()) {
			return null;
		}
		File[] list = f.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile()) {
				return list[i];
			} else if (list[i].isDirectory()) {
				File f2 = findFirstFile(list[i]);
				if (f2 != null) {
					return f2;
				}
			}
		}
		return null;
	}

	/**
	 * Strip a string from non-alphanumeric characters
	 */
	public static String stripNonAlphanumeric2(String original) {
		if (original == null || original.length() == 0) {
			return EMPTY;
		}
		StringBuffer buff = new StringBuffer(original.length());
		for (int i = 0; i < original.length(); i++) {
			if (Character.isLetterOrDigit(original.charAt(i))) {
				buff.append(original.charAt(i));
			}
		}
		return buff.toString();
	}

	/**
	 * Parses an integer or return the default.
	 *
	 * @param s     The string to parse
	 * @param deflt The default value to return if parsing fails
	 */
	public static int parseIntOrDefault(String s, int deflt) {
		int i = deflt;
		try {
			i = parseIntLeniently(s);
		} catch (VelroniaException e) {
			// Don't do anything
		}
		return i;
	}

	/**
	 * Display a yes/no confirmation dialog.
	 *
	 * @param parent Parent component
	 * @param text   The text of the the confirmation dialog
	 */
	public static boolean confirmDialog(Component parent, String text) {
		if (JOptionPane.showConfirmDialog(parent, text, StringDecoder.decode(""), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Splits a text into lines and returns them in an array.
	 *
	 * @param text The text to split
	 */
	public static String[] splitLines(String text) {
		List<String> lines = new ArrayList<String>(20);
		if (text == null) {
			return new String[0];
		}
		LineNumberReader lnr;
		String line;
		try {
			lnr = new LineNumberReader(new StringReader(text));
			while ((line = lnr.readLine()) != null) {
				lines.add(line);
			}
			lnr.close();
		} catch (IOException e) {
			// Keep the lines read so far
		}

		String[] ret = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			ret[i] = (String) lines.get(i);
		}
		return ret;
	}

	/**
	 * Returns a list of files. You can optionally filter the list of files. The
	 * files will be sorted.
	 *
	 * @param path      The path that contains the files
	 * @param filter    (Optional) Filter
	 * @param sortField The field to sort
	 */
	public static List<SortableFile> listFiles(String path, FilenameFilter filter, int sortField, boolean reverse) {
		List<SortableFile> files = new ArrayList<SortableFile>();
		File f = new File(path);
		File[] fileList = null;
		if (filter == null) {
			fileList = f.listFiles();
		} else {
			fileList = f.listFiles(filter);
		}

		for (int i = 0; i < fileList.length; i++) {
			files.add(new SortableFile(fileList[i], sortField, reverse));
		}
		Collections.sort(files);
		return files;
	}

	/**
	 * Formats millis as a date string
	 *
	 * @param d The date as millis
	 */
	public static String formatDate3(long d) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(StringDecoder.decode(""));
			return f.format(new Date(d));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMPTY;
	}

	/**
	 * Returns true if the text matches the host pattern or starts with one of the
	 * known prefixes.
	 *
	 * @param txt
	 */
	public static boolean isUrl(String txt) {
		if (txt == null) {
			return false;
		} else if (Ipv4Utils.matchesHostPattern(txt, StringDecoder.decode(""))) {
			return true;
		} else if (txt.startsWith(StringDecoder.decode("")) || txt.startsWith(StringDecoder.decode(""))
				|| txt.startsWith(StringDecoder.decode("")) || txt.startsWith(StringDecoder.decode(""))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the number of lines in a file.
	 *
	 * @param file The file to count the lines for. If the file is empty, it will
	 *             return 0
	 *
	 * @return Number of lines in a file or -1 if the file does not exist.
	 */
	public static int countLines(File file) {

		if (!file.exists()) {
			return -1;
		}

		int result = 0;
		LineNumberReader lnr;
		try {
			lnr = new LineNumberReader(new FileReader(file));
			while (lnr.readLine() != null) {
				result++;
			}
			lnr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + file + StringDecoder.decode("")
					+ e.getMessage());
		}
		return result;
	}

	/**
	 * Checks if content has only allowed characters. Valid inputs are letters,
	 * digits, whitespace and specified exceptions.
	 *
	 * @param content The content to check
	 * @param except  Exception list
	 */
	public static boolean containsOnlyAllowed(String content, char[] except) {
		if (content == null) {
			return false;
		}
		for (char c : content.toCharArray()) {

			boolean found = false;
			if (except != null) {
				for (char e : except) {
					if (c == e) {
						found = true;
						break;
					}
				}
				if (found) {
					continue;
				}
			}

			if (!Character.isLetter(c) && !Character.isDigit(c) && !Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the total memory as MMM. This memory is smaller than max memory as it
	 * is the initial value given to the JVM when it started or the amount allocated
	 * in the current point in time. Max memory is the hard limit set by the JVM.
	 */
	public static String totalMemoryMb() {
		long total = Runtime.getRuntime().totalMemory();
		total = total / 1024000L; // Bytes to kb to Megabyte
		return Long.toString(total) + StringDecoder.decode("");
	}

	/**
	 * Prints details of a file or folder followed by its recursive listing.
	 *
	 * @param f The file or folder
	 */
	public static void printFileDetails(File f) {
		System.out.println(StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode("") + f.isFile()
				+ StringDecoder.decode("") + f.isDirectory() + StringDecoder.decode("") + f.isAbsolute());
		List<String> list = new ArrayList<String>();
		listFilesRecursive(f, list);
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i));
		}
		System.out.println(StringDecoder.decode(""));
	}

	/**
	 * Returns the fingerprint of a string. The hash is for the string, and not for
	 * the file represented by the string.
	 *
	 * @param input The string
	 */
	public static String hashString(String input) {
		return fingerprint(input, StringDecoder.decode(""));
	}

	/**
	 * Escapes an HTML string
	 *
	 * @param str The HTML string to escape
	 */
	public static String escapeHtmlText(String str) {

		// Escape the important characters
		StringBuilder sb = new StringBuilder();
		boolean lastWasSpace = false;
		for (char c : str.toCharArray()) {
			if (c == ' ') {
				if (lastWasSpace) {
					sb.append(StringDecoder.decode(""));
					lastWasSpace = false;
				} else {
					lastWasSpace = true;
					sb.append(c);
				}
			} else {
				lastWasSpace = false;
				switch (c) {
					case '<' :
						sb.append(StringDecoder.decode(""));
						break;
					case '>' :
						sb.append(StringDecoder.decode(""));
						break;
					case '"' :
						sb.append(StringDecoder.decode(""));
						break;
					case '&' :
						sb.append(StringDecoder.decode(""));
						break;
					case '\t' :
						sb.append(StringDecoder.decode(""));
						break;
					case '\n' :
						sb.append(StringDecoder.decode(""));
						break;
					default :
						sb.append(c);
						break;
				}
			}
		}

		// Apply a final regex replacement to the escaped text
		Pattern pattern = Pattern.compile(StringDecoder.decode(""));
		Matcher matcher = pattern.matcher(sb.toString());
		return matcher.replaceAll(StringDecoder.decode(""));
	}

	/**
	 * Returns a substring from the beginning of the source <em>input</em> up to but
	 * not including <em>delimiter</em>.
	 * 
	 * @param input     the source text
	 * @param delimiter the character that delimits the desired substring
	 * @return the substring, or the complete string if the first occurrence of
	 *         <em>delimiter</em> does not exist
	 */
	public static String substringBefore(String input, char delimiter) {

		StringBuffer ret = new StringBuffer();

		for (char c : input.toCharArray()) {
			if (c == delimiter) {
				break;
			}
			ret.append(c);
		}
		return ret.toString();
	}

	/**
	 * Splits a string into chunks of specific size.
	 * 
	 * @return Array of strings representing chunks.
	 */
	public static String[] splitIntoChunks(String text, int size) {
		int numChunks = text.length() % size == 0 ? text.length() / size : text.length() / size + 1;
		char[] chars = text.toCharArray();
		List<StringBuffer> h = new ArrayList<StringBuffer>();
		for (int i = 0; i < numChunks; i++) {
			h.add(new StringBuffer());
		}
		for (int i = 0; i < chars.length; i++) {
			StringBuffer sb = h.get(i / size);
			sb.append(chars[i]);
		}
		String[] ret = new String[numChunks];
		for (int i = 0; i < h.size(); i++) {
			ret[i] = h.get(i).toString();
		}
		return ret;
	}

	/**
	 * Parses a date into a long.
	 *
	 * @param str  The date string
	 * @param defa The default output is the parsing fails
	 */
	public static long parseDateMillis(String str, long defa) {
		SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
		long d = defa;
		try {
			d = sdf.parse(str).getTime();
		} catch (ParseException e) {
			return defa;
		}
		return d;
	}

	/**
	 * Extracts the substring contained between two characters. The return value
	 * does not include the characters.
	 *
	 * @param source String to parse
	 * @param c1     First character
	 * @param c2     Second character
	 * @param trim   If true, trims the whitespace. If the user wants to preserve
	 *               white space, the user can pass 'false
	 */
	public static String extractBetween(String source, char c1, char c2, boolean trim) {
		StringBuffer buff = new StringBuffer();
		boolean isCollecting = false;
		for (char c : source.toCharArray()) {
			if (c == c1) {
				if (c1 == c2 && isCollecting) {
					break;
				}
				if (!isCollecting) {
					isCollecting = true;
					buff = new StringBuffer();
				}
			} else if (c == c2) {
				if (isCollecting) {
					break;
				}
			} else {
				buff.append(c);
			}
		}
		return trim ? buff.toString().trim() : buff.toString();
	}

	public static boolean readFileText(File f, String filterStr) {
		return writeText(f, filterStr, null);
	}
}
