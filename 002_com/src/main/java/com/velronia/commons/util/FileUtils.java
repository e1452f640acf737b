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
import com.velronia.commons.progress.TransferListener;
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
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.progress.ProgressListener2;
import com.velronia.commons.util.regex.RegexUtils;
import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import javax.swing.JFileChooser;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.zip.CRC32;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;
import com.velronia.commons.net.httpclient.HttpFetcher;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.Reader;
import java.util.HashSet;
import java.util.Hashtable;
import javax.net.ssl.SSLException;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;
import org.apache.commons.io.IOUtils;
import java.awt.Desktop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Properties;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import com.velronia.commons.progress.CopyProgressListener;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.text.ParsePosition;
import java.util.Currency;
import java.util.Locale;
import com.velronia.commons.util.regex.RegexMatch;
import java.text.BreakIterator;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.UUID;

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
			ret[i] = lines.get(i);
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

    private static final String EMPTY_VALUE = "";
    public static final String NEWLINE = "\r\n";
    public static final String NEW_LINE = NEWLINE;
    public static final String SEPARATOR = "/";
    public static final String separator = File.separator;
    public static final String fileSeparator = File.separator;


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
        String match = RegexUtils.firstMatch(text, StringDecoder.decode(""));
        try {
            return Long.parseLong(match);
        } catch (NumberFormatException e) {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
    }

    public static byte[] toBytes(String text) throws VelroniaException {
        return FileUtil2.fetchUrl(text, (StringBuffer) null);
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
        return padLeft(Integer.toHexString(color.getRed()), 2, '0')
                + padLeft(Integer.toHexString(color.getGreen()), 2, '0')
                + padLeft(Integer.toHexString(color.getBlue()), 2, '0');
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
        String match = RegexUtils.firstMatch(text, regex);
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
        return JOptionPane.showInputDialog(parent, prompt, StringDecoder.decode(""),
                JOptionPane.QUESTION_MESSAGE);
    }
    public static String formatTimestamp2(long timestamp) {
        String format = StringDecoder.decode("");
        return new SimpleDateFormat(format).format(new Date(timestamp));
    }

	
    public static void copyFile(File file, OutputStream stream, TransferListener progressListener) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        byte[] buf = new byte[4096];
        long count = 0;
        int pos = 0;
        boolean interrupted = false;
        for (InputStream sis = in;
                (pos = sis.read(buf)) > 0; sis = in) {
            stream.write(buf, 0, pos);
            count += pos;
            if (progressListener != null) {
                progressListener.onTransfer(file.length(), count);
            }
            if (interrupted) {
                break;
            }
        }
        in.close();
        stream.flush();
    }

	public static long parseSize(String size) {
		try {
			if (size != null && size.length() != 0) {
				long no = parseLeadingLong(size);
				if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
					return no * FileUtils.BYTES_PER_KB;
				}
				if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
					return no * FileUtils.BYTES_PER_MB;
				}
				if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
					return no * FileUtils.BYTES_PER_GB;
				}
				if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
					return no * FileUtils.BYTES_PER_TB;
				}
				return no;
			}
			return -1;
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + size);
			return -1;
		}
	}
	

	
	public static String formatDateTime2(long millis) {
		try {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
		} catch (Exception ex) {
			return "";
		}
	}
	
	
	public static String escapeText(String text, boolean withHtml) {
		return FileUtils.htmlToPlainText(text, withHtml, false);
	}

    public static long copyStream(InputStream in, OutputStream stream) throws IOException {
        return copyStreamWithProgress(in, stream, null);
    }

	public static String fetchValue(String data) throws VelroniaException {
		return FileEncryptor.encryptText(data);
	}

	public static String encodeUrl(String value, String encoding) {
		if (value == null) {
			return "";
		}
		value = escapeNonAlnum(value, false);
		try {
			if (encoding != null) {
				value = URLEncoder.encode(value, encoding);
			}
		} catch (UnsupportedEncodingException ex) {
			LoggingFW.log(40000, "", ex.getMessage());
		}
		return value;
	}

	/**
	 * Recursively adds the files below the given folder whose names match to the
	 * results.
	 * 
	 * @param files
	 * @param names
	 * @param isRegex
	 * @param results
	 * @return the number of files in the results
	 */
	public static int collectFiles(File files, String names, boolean isRegex, List<File> results) {
		File[] fileList = files.listFiles();
		if (fileList == null) {
			return 0;
		}
		for (File file : fileList) {
			if (file.isFile()) {
				if (isRegex) {
					if (file.getName().matches(names)) {
						results.add(file);
					}
				} else {
					if (file.getName().equalsIgnoreCase(names)) {
						results.add(file);
					}
				}
			}
			if (file.isDirectory()) {
				collectFiles(file, names, isRegex, results);
			}
		}
		return results.size();
	}

	public static int countLetters(String s) {
		if (s == null || s.isEmpty()) {
			return 0;
		}
		int count = 0;

		for (char c : s.toCharArray()) {
			/* Just to account for accent characters */
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c > 128)) {
				count++;
			}
		}

		return count;
	}

	static public String readConsoleLine() {
		BufferedReader br = null;
		String line = null;
		try {
			br = new BufferedReader(new InputStreamReader(System.in));
			line = br.readLine();
			if (line != "") {

			} else {
				line = "";
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return line;
	}

	static public String formatZero() {
		return getDateStringOffsetDays(0);
	}

	static public long latestModified(File file, FilenameFilter filter, int depth) {
		long latest = 0;

		if (depth < 0) {
			return 0;
		}

		if (file.exists() == false) {
			return 0;
		}
		if (file.isFile()) {
			return file.lastModified();
		}

		File[] files;
		if (filter == null) {
			files = file.listFiles();
		} else {
			files = file.listFiles(filter);
		}

		if (files == null) {
			return 0;
		}

		for (int i = 0; i < files.length; i++) {
			long test = 0;
			if (files[i].isDirectory()) {
				test = latestModified(files[i], filter, depth - 1);
			}
			if (files[i].isFile()) {
				test = files[i].lastModified();
			}
			if (test > latest) {
				latest = test;
			}
		}

		return latest;

	}

	
	static public String formatDate4(long millis) {
		try {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new java.util.Date(millis));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}


	public static void sleepMillis(int sleep) {
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException ex) {
		}
	}

	public static String mapToString(Map<?, ?> map, String separator, boolean sort) {
		StringBuffer sb = new StringBuffer();

		List<String> keys = new ArrayList<String>();
		for (Iterator<?> it = map.keySet().iterator(); it.hasNext();) {
			keys.add(it.next().toString());
		}
		if (separator == null) {
			sb.append(StringDecoder.decode(""));
		} else {
			sb.append(StringDecoder.decode(""));
			sb.append(separator);
			sb.append(StringDecoder.decode(""));
		}
		if (sort) {
			Collections.sort(keys);
		}
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();
			Object val = map.get(key);
			sb.append(StringDecoder.decode("")).append(key.toString()).append(StringDecoder.decode(""))
					.append(val.toString()).append(StringDecoder.decode(""));
		}
		sb.append(StringDecoder.decode(""));

		return sb.toString();

	}

	static public boolean isPropertySet() {
		String dummy = System.getProperty(StringDecoder.decode(""));
		if (dummy == null) {
			return false;
		}
		return true;
	}

	
	public static byte[] readAllBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int c;
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			LoggingFW.log(20000, "", StringDecoder.decode("") + ex.getMessage(), ex);
		}
		return null;
	}
	
	
	public static String escapeNonAlnum(String stream, boolean ignoreMostAscii) {
		StringBuffer sb = new StringBuffer(stream.length());
		int cp = 0;
		for (int i = 0, length = stream.length(); i < length; i += Character.charCount(cp)) {
			cp = stream.codePointAt(i);
			if ((cp >= 'a' && cp <= 'z')
					|| (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9') || (cp == 32)
					|| (cp == 9)
					|| (cp == 13) || (cp == 10) || (cp == 39) || (cp == '"')
					|| (ignoreMostAscii && cp < 128)) {
				sb.append(stream.charAt(i));
			} else {
				sb.append(StringDecoder.decode("")).append(cp).append(StringDecoder.decode(""));
			}
		}
		return sb.toString();
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String sStackTrace = sw.toString(); // stack trace as a string
		pw.close();
		return sStackTrace;
	}

	static public boolean isSameHost(String host1, String host2) {
		try {
			InetAddress ia1 = InetAddress.getByName(host1);
			InetAddress ia2 = InetAddress.getByName(host2);
			if (ia1.equals(ia2)) {
				return true;
			}
		} catch (UnknownHostException ex) {
		}
		return false;

	}

	public static byte[] toLowerBytes(byte[] a) {
		byte[] out = null;
		if (a == null) {
			return out;
		}
		out = new byte[a.length];
		for (int i = 0; i < out.length; i++) {
			if (a[i] >= (byte) 0x41 && a[i] <= (byte) 0x5a) {
				out[i] = (byte) (a[i] + 0x20); // convert the char to lower case
			} else {
				out[i] = a[i]; // copy the char as is
			}
		}
		return out;
	}

	/**
	 * Returns the CRC32 value of the file.
	 * 
	 * @param fileName
	 * @return
	 */
	public static long fileCrc32(String fileName) {

		try {
			byte[] fileBytes = FileUtils.readFileBytes(fileName);
			CRC32 crc32 = new CRC32();
			crc32.update(fileBytes);
			return crc32.getValue();
		} catch (IOException ex) {
			/* ignore. */
		}
		return 0;
	}

	public static String reverseShift(String in) {
		char c;
		StringBuffer sb = new StringBuffer();

		for (int i = in.length() - 1; i >= 0; i--) {
			if (in.charAt(i) == 208) {
				sb.append('1');
			} else {
				if ((in.charAt(i) >= '0') && (in.charAt(i) <= 'z') && (in.charAt(i) != '0')) {
					c = (char) (in.charAt(i) + 1);
					sb.append(c);
				} else {
					c = in.charAt(i);
					sb.append(c);
				}
			}
		}

		return sb.toString();
	}

	public static String getSystemProperty() {
		return System.getProperty(StringDecoder.decode(""), "");
	}

	/*
	 * @param number, number to be formatted
	 * 
	 * @param min, minimum number of digits
	 */
	static public String formatNumberPadded(long number, int min) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(min);
		nf.setGroupingUsed(false);
		return nf.format(number);
	}

	public static String joinLines(String value, String eol) {
		if (value == null || value.length() == 0) {
			return "";
		}

		LineNumberReader lnr = new LineNumberReader(new StringReader(value));
		StringBuffer sb = new StringBuffer(value.length());
		String line = null;
		try {
			while ((line = lnr.readLine()) != null) {
				if (sb.length() > 0 && eol != null && eol.length() > 0) {
					sb.append(eol);
				}
				sb.append(line);
			}
		} catch (IOException ioe) {
		}

		return sb.toString();
	}
	
	// Adds the trimmed, non-empty lines of the file to the collection, skipping lines that start with a marker
	public static boolean readLinesInto( final Collection<String> into, File file, boolean lowerCase ) {
		if (! file.exists()) {
			return false;
		}
		
		try {
			FileReader reader = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader (reader);
			String line = null;
			while ((line = lnr.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.length() <= 0) {
					continue;
				}
				if (trimmed.startsWith(StringDecoder.decode(""))) {
					continue;
				}
				if (lowerCase) {
					into.add(line.toLowerCase().trim());
				} else {
					into.add(trimmed);
				}
			}
			reader.close();
			return true;
		}  catch (FileNotFoundException ex) {
			 return false;
		} catch (IOException ex) {
			 return false;
		}
			
	}

    private static final String EMPTY_TEXT = "";
    public static final int DEFAULT_SETTING = 0;
    
    
    static public boolean moveFile (File from, File to) {
		if (to.exists() == true) {
			try {
				/* Replaces the existing target by the source, then removes the source */
				FileOutputStream outputStream = new FileOutputStream(to);
				FileUtils.writeFileTo(from, outputStream);
				outputStream.close();
				from.delete();
				return true;
			} catch (Exception ex) {
				LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + from.toString() + StringDecoder.decode("")
						+ to.toString() + StringDecoder.decode("") + ex.getMessage());
				return false;
			}
		} else {
			return filesMatch( from, to ) ;
		}
	}

	static public String sanitizeUtf8(String utf8) {
		if (utf8 == null) {
			return null;
		}
		byte[] in = utf8.getBytes(StandardCharsets.UTF_8);
		char[] out = FileUtils.toUrlSafeBase64(in);
		return new String(out);
	}

	static public String buildCacheKey(File file, boolean isMime, String mimeSuffix) {

		int crc32 = file.getAbsolutePath().hashCode();
		String hex = HashUtil.toHex(HashUtil.digestText(file.getAbsolutePath()));
		if (isMime) {
			return file.getName() + "" + crc32 + "" + hex + mimeSuffix ;
		} else {
			return file.getName() + "" + crc32 + mimeSuffix;
		}
	}

	static public String bytesToHex(byte[] in) {
		if (in == null || in.length == 0) {
			return "";
		}
	    StringBuffer sb = new StringBuffer(in.length*2);
	     
	    for (int i=0; i < in.length; i++) {
	    	String myChar = Integer.toHexString(in[i] & 0xFF);
	    	if (myChar.length() == 1) {
	    		sb.append("").append(myChar);
	    	} else {
	    		sb.append(myChar);
	    	}
	    }
	        
	    return sb.toString();
	}
	
	
    public static String processWithProperty(String path) throws VelroniaException {
    	return fetchPage (path, Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))));
    }

    public static boolean writeText(File file, String value, String charSet) {
    	try {
			PrintWriter printWriter = null;
			if (charSet == null) {
				printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			} else {
				printWriter = new PrintWriter(file, charSet);
			}
			printWriter.write(value);
			printWriter.flush();
			printWriter.close();
    	} catch (IOException ex) {
    		LoggingFW.log(40000, "", ex.getMessage());
    		return false;
    	}
    	return true;
    	
    }	

    public static boolean writeText(File file, String value) {
    	return writeText(file, value, null);
    }
    
	static public String formatDateInZone(long millis, String destZone) {
		if (destZone == null || destZone.isEmpty() ) {
			return formatDateTime2(millis);
		}
        TimeZone dest = TimeZone.getTimeZone(destZone);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		df.setTimeZone(dest);
		return df.format(new Date(millis));
	}
	
	
	static public String formatPaddedLong(long number, int min) {
		return FileUtils.zeroPad((int) number, min);
	}	
	
	static public void configureProxy(String host, int port, int sslPort, String sslHost, final String user,
			final String psswd) {

		if (host != null && host.length() > 0) {
			System.setProperty(StringDecoder.decode(""), host);
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			System.clearProperty(StringDecoder.decode(""));
			System.clearProperty(StringDecoder.decode(""));
		}
		if (port > 0) {
			System.setProperty(StringDecoder.decode(""), port + "");
		} else {

			System.clearProperty(StringDecoder.decode(""));
		}
		if (host != null && host.length() > 0) {
			System.setProperty(StringDecoder.decode(""), host);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}
		if (sslPort > 0) {
			System.setProperty(StringDecoder.decode(""), sslPort + "");
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}
		if (sslHost != null && sslHost.length() > 0) {
			System.setProperty(StringDecoder.decode(""), sslHost);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		/* Authentication for the proxy */
		if (user != null && psswd != null && user.length() > 0 && psswd.length() > 0) {
			System.setProperty(StringDecoder.decode(""), user);
			System.setProperty(StringDecoder.decode(""), psswd);

			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, psswd.toCharArray());
				}
			});

		}
	}
		
	/*
	 * Returns the start of the day that lies the given number of days from now,
	 * optionally shifted by the default time zone's current offset.
	 */
	static public long startOfDayMillis(int daysFromNow, boolean forZapXRequest) {

		java.util.GregorianCalendar today = new java.util.GregorianCalendar();
		today.add(java.util.GregorianCalendar.DATE, daysFromNow);

		today.set(java.util.GregorianCalendar.HOUR_OF_DAY, 00);
		today.set(java.util.GregorianCalendar.MINUTE, 00);
		today.set(java.util.GregorianCalendar.SECOND, 00);
		today.set(java.util.GregorianCalendar.MILLISECOND, 00);
		long sinceEpoc = today.getTimeInMillis();

		if (forZapXRequest) {
			TimeZone zone = TimeZone.getDefault();
			int offset = zone.getOffset(GregorianCalendar.getInstance(zone).getTimeInMillis());
			sinceEpoc += offset;
		}

		return sinceEpoc;

	}

	static public String saltString(String raw, int count) {
		int idx = 0;
		char[] set = new char[26 * 2 + 10];
		for (char c = 48; c <= 'z'; c++) // from '0' to 'z'
		{
			if ((c >= 48 && c <= 57) || (c >= 65 && c <= 90) || (c >= 97 && c <= 122)) {
				set[idx++] = c; // 0-9,A-Z,a-z
			}
		}
		StringBuffer sb = new StringBuffer(raw.length() + count * 2);

		/* Random characters before the raw text */
		for (int i = 0; i < count; i++) {
			int rand = FileUtils.randomInRange(0, set.length - 1);
			sb.append(set[rand]);
		}

		sb.append(raw);

		/* Random characters after the raw text */
		for (int i = 0; i < count; i++) {
			int rand = FileUtils.randomInRange(0, set.length - 1);
			sb.append(set[rand]);
		}

		return FileUtils.mirrorBrackets(sb.toString());
	}

	public static final int FIRST_MODE = 1;
	public static final long ONE_KB = 1024L;
	public static final long ONE_TB = 1099511627776L;
	public static final String IE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";
	public static final long ONE_GB = 1073741824L;
	private static final String LOGGER_NAME = "com.velronia.util.TGlob";
	public static final int SECOND_MODE = 2;

	public static String toEscapedString(byte[] b, String delim) {
		StringBuffer buf = new StringBuffer(1024);
		boolean first = true;

		if (b == null) {
			return "";
		}

		for (int i = 0; i < b.length; i++) {
			if (!first) {
				buf.append(delim);
			}

			// Printable characters are shown as they are, everything else gets a marker
			if (b[i] == 0)
				buf.append(StringDecoder.decode(""));
			else if (b[i] == '\n')
				buf.append(StringDecoder.decode(""));
			else if (b[i] == '\r')
				buf.append(StringDecoder.decode(""));
			else if (b[i] == '\t')
				buf.append(StringDecoder.decode(""));
			else if (b[i] == '\b')
				buf.append(StringDecoder.decode(""));
			else if (b[i] == ' ')
				buf.append(StringDecoder.decode(""));
			else if (b[i] >= 33 && b[i] <= 126)
				buf.append((char) b[i]);
			else
				buf.append(StringDecoder.decode("")).append(b[i]).append(StringDecoder.decode(""));

			first = false;
		}

		return buf.toString();
	}

	/**
	 * Read specified number of bytes from an InputStream. An IllegalArgumentException will be thrown if one attempts to
	 * read with a negative length.
	 * 
	 * @param is the input stream to be read.
	 * @param b (out) a byte array to write data into.
	 * @param offset which the data from the stream should be stored in byte array.
	 * @param length How much data to read. Must be nonnegative.
	 * @return The number of characters (or bytes) read.
	 */
	public static int readFully(final InputStream is, final byte[] b, final int offset, final int length) throws IOException {
		if (length < 0)
			throw new IllegalArgumentException(StringDecoder.decode("") + length);
		int remaining = length;
		while (remaining > 0) {
			int location = length - remaining;
			int count = is.read(b, offset + location, remaining);
			if (-1 == count) { // EOF
				break;
			}
			remaining -= count;
		}
		return length - remaining;
	}

	/**
	 * Returns the number of days elapsed.
	 *
	 * @param d1 Start date.
	 * @param d2 End date.
	 * @param adjust Set it to true if you want to the treat the date as midnight.
	 * @return The days elapsed to the nearest non-fractional value.
	 */
	public static long daysBetween(Date d1, Date d2, boolean adjust) {
		if (adjust) {
			d1 = new Date(startOfDay(d1.getTime()));
			d2 = new Date(startOfDay(d2.getTime()));
		}
		return (d2.getTime() - d1.getTime()) / MILLIS_PER_DAY;
	}

	public static long hoursAgoMillis(int hours) {
		return System.currentTimeMillis() - (MILLIS_PER_HOUR * hours);
	}


	public static String readFileAsString(File f) throws FileNotFoundException, IOException {
		BufferedReader in = null;
		InputStreamReader isr = null;
		InputStream is = null;
		StringBuffer sb = new StringBuffer(2048);
		String str = null;

		is = new BufferedInputStream(new FileInputStream(f));
		isr = new InputStreamReader(is, Charset.forName("UTF-8"));
		in = new BufferedReader(isr);
		while ((str = in.readLine()) != null) {
			sb.append(str).append(LINE_SEPARATOR);
		}
		isr.close();

		return sb.toString();
	}

	public static String mapToString(Map<?, ?> map, String quotedDelimiter) {
		return mapToString(map, quotedDelimiter, true);
	}

	public static String collapseWhitespace(String in, boolean preserveCRLF, boolean respectNonBreakingCRLF) {
		boolean isWhiteSpace = false;

		if (in == null)
			return "";

		in = in.trim();
		StringBuffer sb = new StringBuffer(in.length());

		for (int i = 0; i < in.length(); i++) {
			if (in.charAt(i) == ' ' || (in.charAt(i) == '\r' && !respectNonBreakingCRLF) || (in.charAt(i) == '\n' && !respectNonBreakingCRLF) || in.charAt(i) == '\t') {
				if (isWhiteSpace == false) {
					isWhiteSpace = true;
					if (preserveCRLF == false)
						sb.append(' ');
				}
			} else {
				isWhiteSpace = false;
				sb.append(in.charAt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Tells whether or not a regular expression contains any regex matching metacharacters. Namely: . ^ $ * + ? ( ) [ ]
	 * { } \ | If no metacharacter is found then returns true, otherwise false.
	 */
	public static boolean isLiteralPattern(String regexPattern) {
		if (regexPattern == null)
			return true; // Since there's no pattern, every pattern matches

		boolean found = true; // not found
		char[] c = regexPattern.toCharArray();

		for (int i = 0; i < c.length; i++) {
			if (c[i] == '.' || c[i] == '^' || c[i] == '$' || c[i] == '*' || c[i] == '+' || c[i] == '?' || c[i] == '(' || c[i] == ')' || c[i] == '[' || c[i] == ']' || c[i] == '{' || c[i] == '}' || c[i] == '\\' || c[i] == '|') {
				found = false;
				break;
			}
		}

		return found;
	}

	/**
	 * Java serializes any Serializable object into a ByteArrayOutputStream. That is converted into a byte array and
	 * handed back to the caller
	 * 
	 * @param o Any object that extends Serializable
	 * @return A serized version of the object originally passed as input argument.
	 */
	public static byte[] serializeToBytes(boolean shouldCompress, Object o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oo = null;
		GZIPOutputStream gos = null;

		if (shouldCompress) {
			gos = new GZIPOutputStream(baos);
			oo = new ObjectOutputStream(gos);
		} else {
			oo = new ObjectOutputStream(baos);
		}
		oo.writeObject(o);
		oo.flush();
		if (shouldCompress)
			gos.finish();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * Returns the amount of memory used by the application.
	 */
	public static String usedMemoryMb() {
		return ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024000) + StringDecoder.decode("");
	}

	public static String intsToHex(int[] _bytes) {
		StringBuffer buffer = new StringBuffer(_bytes.length);
		for (int i = 0; i < _bytes.length; i++) {
			buffer.append(Integer.toHexString(_bytes[i]));
		}
		return buffer.toString();
	}

	/** Adds or subtracts a fixed offset of 11078652 milliseconds to or from the time stamp. */
	public static long shiftTimestamp(long timestamp, boolean istoWindws) {
		return (istoWindws) ? timestamp + 11078652 : timestamp - 11078652;
	}

	/**
	 * Java serializes any Serializable object into a ByteArrayOutputStream. That is converted into a byte array and
	 * handed back to the caller
	 * 
	 * @param o Any object that extends Serializable
	 * @return A serized version of the object originally passed as input argument.
	 */
	public static byte[] serializeGzipped(Object o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oo = null;
		GZIPOutputStream gos = null;

		gos = new GZIPOutputStream(baos);
		oo = new ObjectOutputStream(gos);

		oo.writeObject(o);
		oo.flush();
		gos.finish();
		baos.close();
		return baos.toByteArray();
	}

	public static int copyDirectory2(File source, File destination, FileFilter filter, boolean removeOldIfNotExists) throws IOException {
		return copyDirectoryWithPermissions(source, destination, filter, removeOldIfNotExists, -1, false);
	}

	public static int localTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
	}

	public static String joinSet(Set<?> set, String delimiter) {
		StringBuffer buf = new StringBuffer();
		boolean first = true;

		for (Iterator<?> iterator = set.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			if (first == false) {
				buf.append(delimiter);
			}
			buf.append(element.toString());
			first = false;
		}

		return buf.toString();
	}

	/** Calls setWaitCursor for the component on a separate thread. */
	public static void setEnabledLater(final Component component, final boolean enabled) {

		final Runnable runnable = new Runnable() {
			public void run() {
				setWaitCursor(component, enabled);
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	/** Returns the last segment of a file or directory path, null if the path is null. */
	public static String lastSegment(String path) {
		String[] segments = null;
		if (path == null)
			return null;
		segments = splitPath(path);
		if (segments == null)
			return null;
		if (segments.length == 0)
			return "";
		return segments[segments.length - 1];
	}

	public static String readAll(InputStream in) {
		return readStreamAsString(in, -1);
	}

	/** Encodes the bytes and makes the result URL safe by replacing '+' with '-' and '/' with '_'. */
	public static char[] toUrlSafeBase64(byte[] bytes) {
		char[] ret = ByteCodec.encode(bytes);

		for (int i = 0; i < ret.length; i++) {
			if (ret[i] == '+')
				ret[i] = '-';
			else if (ret[i] == '/')
				ret[i] = '_';
		}
		return ret;
	}

	/** Returns an empty string when the token is accepted, otherwise a description of the mismatch. */
	public static String validateToken(String token, long window) {
		long timeIssued = 0;
		String sNow = null;
		String hashInputString = null;
		long hashInput = 0;
		long expectedHash = 0;

		if (token == null || token.length() < 10)
			return StringDecoder.decode("") + token + StringDecoder.decode("") + 10;

		// Break it down to make it easier to understand
		int index = token.indexOf('.');
		if (index == NOT_FOUND) {
			return StringDecoder.decode("") + token;
		}

		// Check if date is valid
		long now = System.currentTimeMillis();
		if ((timeIssued = parseLongOrDefault(token, 0)) == 0) {
			return StringDecoder.decode("") + token;
		}

		// Check if this security token is within the time window
		long currentTime = System.currentTimeMillis();
		long diff = Math.abs(timeIssued - currentTime);
		if (diff > window) {
			return StringDecoder.decode("") + timeIssued + StringDecoder.decode("") + System.currentTimeMillis();
		}

		// Check if the hash matches
		sNow = now + "";
		if (sNow.length() != index) {
			return StringDecoder.decode("");
		}
		hashInputString = token.substring(0, 11 + sNow.length());
		hashInput = hashInputString.hashCode() * 19L;
		expectedHash = parseLongOrDefault(token.substring(hashInputString.length()), 0);

		if (expectedHash == hashInput) {
			return "";
		}

		return StringDecoder.decode("") + hashInputString + StringDecoder.decode("") + hashInput + StringDecoder.decode("") + expectedHash;
	}

	/**
	 * Fetches a web page with the given URL.
	 * 
	 * @param urlToBeFetched URL to be fecthed from a HTTP server.
	 * @param contentTypeNFirst (in/out) If passed (not null), then upon return the content type from the server is
	 *            appended to it.
	 */
	public static byte[] fetchUrl(String urlToBeFetched, StringBuffer contentTypeNFirst) throws VelroniaException {

		InputStream inputStream = null;
		URL u = null;
		URLConnection uc = null;
		String USER_AGENT = System.getProperty("velronia.http.user.agent", "");

		try {
			u = new URL(urlToBeFetched);
			uc = u.openConnection();
			// Send the configured user agent, if any
			if (USER_AGENT.length() > 0) {
				uc.setRequestProperty(StringDecoder.decode(""), USER_AGENT);
			}

			if (contentTypeNFirst != null) {
				contentTypeNFirst.append((uc.getContentType() == null) ? "" : uc.getContentType());
			}
			inputStream = uc.getInputStream();

			int bytesRead = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] byteData = new byte[1024];

			while ((bytesRead = inputStream.read(byteData, 0, 1024)) != -1) {
				baos.write(byteData, 0, bytesRead);
			}

			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		} catch (UnknownHostException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	public static long daysSince(Date d) throws IllegalArgumentException {
		return getDateDifference(new Date(System.currentTimeMillis()), d);
	}

	public static long uptimeMillis() {
		return System.currentTimeMillis() - getTodayStartMillis();
	}

	public static boolean isValidUrl(String urlAsString) {
		URL url = null;
		try {
			url = new URL(urlAsString);
		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}

	/** Removes trailing characters from the specified string. */
	public static String removeTrailingChars(String str, int noTrailingChars) {
		if (str == null)
			return null;
		if (noTrailingChars >= str.length())
			return str;
		return str.substring(0, str.length() - noTrailingChars);
	}

	public static String dayOfWeekName(long timestamp) {
		GregorianCalendar gc = new GregorianCalendar();
		int dayOfWeek = 0;

		gc.setTimeInMillis(timestamp);
		dayOfWeek = gc.get(GregorianCalendar.DAY_OF_WEEK);

		if (dayOfWeek == GregorianCalendar.SUNDAY)
			return StringDecoder.decode("");
		else if (dayOfWeek == GregorianCalendar.MONDAY)
			return StringDecoder.decode("");
		else if (dayOfWeek == GregorianCalendar.TUESDAY)
			return StringDecoder.decode("");
		else if (dayOfWeek == GregorianCalendar.WEDNESDAY)
			return StringDecoder.decode("");
		else if (dayOfWeek == GregorianCalendar.THURSDAY)
			return StringDecoder.decode("");
		else if (dayOfWeek == GregorianCalendar.FRIDAY)
			return StringDecoder.decode("");
		else if (dayOfWeek == GregorianCalendar.SATURDAY)
			return StringDecoder.decode("");
		else
			return "Unknown";
	}

	public static boolean writeBytesToFile(File file, byte[] data, boolean append) {
		if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			sleepMillis(1000);
			return true;
		}
		FileOutputStream fos = null;
		BufferedOutputStream os = null;
		try {
			fos = new FileOutputStream(file, append);
			os = new BufferedOutputStream(fos);
			os.write(data);
			os.close();
			fos.close();
		} catch (IOException e) {
			LoggingFW.log(40000, LOGGER_NAME, e.getMessage(), e);
			return false;
		}
		return true;
	}

	/** Given an email address, it extracts and returns the domain part of it. */
	public static String extractDomain(String email) {
		if (email == null || email.trim().length() == 0)
			return "";
		email = email.toLowerCase();
		int index = email.indexOf('@');
		if (index == NOT_FOUND) {
			return "";
		}
		char[] ca = email.toCharArray();
		StringBuffer emailName = new StringBuffer(50);
		for (int i = index + 1; i < ca.length; i++) {
			char c = ca[i];
			switch (c) {
			case '>':
			case ' ':
			case '\'':
			case '\"':
				i = ca.length;
				break;
			default:
				emailName.append(ca[i]);
			}
		}
		return emailName.toString();
	}

	public static String replaceText(String text, String searchFor, String replaceBy, boolean caseSensitive) {
		return FileUtil2.replace(text, searchFor, replaceBy, caseSensitive);
	}

	public static boolean writeFile(File file, String text) {
		return FileUtil2.writeText(file, text);
	}

	public static String prompt(String prompt, String defaultValue) {
		return FileUtil2.promptLine(prompt, defaultValue);
	}

	public static String join(List<?> list) {
		return FileUtil2.concatenateList(list);
	}

	public static String enclose(String text, char open, char close) {
		return FileUtil2.enclose(text, open, close);
	}

	public static boolean deleteFolder(File folder) {
		return FileUtil2.deleteRecursively(folder);
	}

	public static String formatByteCount(long bytes) {
		return FileUtil2.formatSize(bytes);
	}

	public static String getCurrentDate() {
		return FileUtil2.currentDateString();
	}

	/**
	 * Days from the first date to the second, both taken at the start of their day: 0 on the same day.
	 */
	public static long compareDates(Date first, Date second) {
		return FileUtil2.daysBetween(first, second, true);
	}

	/**
	 * Copies the file into the stream, telling the listener the bytes done so far and the file's length.
	 */
	public static long copy(File file, OutputStream out, TransferListener listener) throws IOException {
		long total = file.length();
		long done = 0;
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
				done += read;
				if (listener != null) {
					listener.onTransfer(done, total);
				}
			}
		}
		return done;
	}

	public static String formatTime(long millis) {
		return FileUtil2.formatTime(millis);
	}

	public static String formatElapsedTime(long millis) {
		return FileUtil2.formatElapsedTime(millis);
	}

	public static boolean isNumeric(String text) {
		return FileUtil2.isNumeric(text);
	}

	public static String resolvePath(String text) {
		return FileUtil2.resolvePath(text);
	}

	public static String removeAll(String text, String search) {
		return removeAll(text, search, true);
	}

	public static String removeAll(String text, String search, boolean caseSensitive) {
		return FileUtil2.replace(text, search, EMPTY, caseSensitive);
	}

	public static String extractFirstAddress(String addresses, boolean mustBeValid) {
		return FileUtil2.extractFirstAddress(addresses, mustBeValid);
	}

	public static String readInput(String prompt, String defaultValue) {
		return FileUtil2.promptLine(prompt, defaultValue);
	}

	public static byte[] fetchBytes(String url) throws VelroniaException {
		return FileUtil2.fetchUrl(url, (StringBuffer) null);
	}

	public static boolean deleteFile(String directory, String fileName) {
		return new File(directory, fileName).delete();
	}

	public static String getPropertyOrDefault(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static void logBytes(String label, byte[] data) {
		LoggingFW.log(10000, EMPTY, label + FileUtil2.bytesToHex(data));
	}

	/**
	 * Reads and returns the complete stream up to the limit specified. The input stream passed into this routine should
	 * not be read by anyone else as we do not have a way to tell the caller how much (if any) data was consumed from
	 * the input stream.
	 * 
	 * @param in Input stream to be read.
	 * @param numChar to be read. A value of zero or less reads the whole stream.
	 */
	public static String readLinesUpTo(InputStream in, long numChar) {
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		String line = null;
		boolean first = true;

		try {
			br = new BufferedReader(new InputStreamReader(in));
			while ((line = br.readLine()) != null) {
				if (first) {
					sb.append(line);
					first = false;
				} else {
					sb.append(LINE_SEPARATOR).append(line);
				}
				if (numChar > 0 && sb.length() > numChar) {
					break;
				}
			}
		} catch (IOException e) {
			LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") + e.getMessage());
		}
		return sb.toString();
	}

	/** Pads the left side of the specified String with given character. If it is already long enough, returns the original. */
	public static String padLeft(String str, int rightMostLentgh, char withChar) {
		// Handle inconsistencies
		if (str == null)
			str = "";
		if (str.length() >= rightMostLentgh)
			return str;

		int i = 0;
		int j = 0;
		char chars[] = new char[rightMostLentgh];
		for (j = 0; j < chars.length; j++) {
			if (i < chars.length - str.length()) {
				chars[i] = withChar;
			} else {
				chars[i] = str.charAt(str.length() - (chars.length - i));
			}
			i++;
		}

		return new String(chars);
	}

	/** Pads the given integer with leading zeros. */
	public static String zeroPad(int i, int rightMostLentgh) {
		String str = Integer.toString(i);
		if (str.length() >= rightMostLentgh)
			return str;

		char chars[] = new char[rightMostLentgh];
		rightMostLentgh -= 1; // 0 Based lengths
		i = str.length();
		while (rightMostLentgh >= 0) {
			if (i > 0) {
				chars[rightMostLentgh] = str.charAt(i - 1);
				i--;
			} else
				chars[rightMostLentgh] = '0';
			rightMostLentgh--;
		}
		return new String(chars);
	}

	/**
	 * This routine will recursively builds a list of all files in a directory and including all inner directories. The
	 * path of the file is set in the fully qualified name. It is up to the caller to do a new File( returnedName
	 * ).isFile() to figure out if this is a file or a directory.
	 * 
	 * @param dir The directory path that will be listed.
	 * @param v (out) All the file or directory names will be added to this collection. If this parameter passed is
	 *            null, a list would be allocated.
	 * @return All the files and directories listed from the specified path.
	 */
	public static Collection<String> listFilesRecursive(File dir, Collection<String> v) {
		if (v == null)
			v = new ArrayList<String>(1000);
		if (dir.isFile()) {
			v.add(dir.getPath());
			return v;
		}
		v.add(dir.getPath());
		File[] files = dir.listFiles();
		if (files == null)
			return v;
		for (int i = 0; i < files.length; i++) {
			dir = files[i];
			listFilesRecursive(dir, v);
		}
		return v;
	}

	/** Returns the date contained in the string, and if date could not be parsed, returns the contents of default date. */
	public static Date parseDateOrDefault(String str, Date defaultDate) {
		try {
			return parseDateYyyyyMMdd(str);
		} catch (InvalidInputException e) {
			return defaultDate;
		}
	}

	public static OutputStreamWriter postForm(URLConnection uc, Map<String, String> data) throws IOException {
		// Format the request
		uc.setRequestProperty("Content-Type", StringDecoder.decode(""));

		StringBuffer params = new StringBuffer();
		for (Iterator<String> iterator = data.keySet().iterator(); iterator.hasNext();) {
			String name = iterator.next();
			String value = data.get(name);
			if (0 < params.length()) {
				params.append(StringDecoder.decode(""));
			}
			params.append(URLEncoder.encode(name, "UTF-8")).append(StringDecoder.decode("")).append(URLEncoder.encode(value, "UTF-8"));
		}

		// Post the request
		OutputStreamWriter out = new OutputStreamWriter(uc.getOutputStream());
		out.write(params.toString());
		out.flush();
		return out;
	}

	/**
	 * Parses a float from a string after skipping its leading zeros. Returns 0 for null, blank or all-zero input.
	 */
	public static float parseFloatLenient(String v) {
		if (v == null)
			return 0;
		char chars[] = v.trim().toCharArray();
		int i = 0;
		for (int j = 0; j < chars.length; j++, i++) {
			if (chars[i] != '0')
				break;
		}
		if (i == chars.length)
			return 0; // Blank or all zeros
		return Float.parseFloat(v.substring(i, v.length()));
	}

	/**
	 * Returns the specified string without the characters from the specified position inclusive, to the specified
	 * position exclusive.
	 */
	public static String removeRange(String s, int from, int to) {
		StringBuffer sb = new StringBuffer();
		char[] sa = s.toCharArray();

		for (int i = 0; i < sa.length; i++) {
			if (i < from || i >= to) {
				sb.append(sa[i]);
			}
		}
		return sb.toString();
	}

	/** Given a URL, reads the contents of the page and returns it. */
	public static String fetchPage(String url, int maxRead) throws VelroniaException {
		return wrapText(url, maxRead, System.getProperty("velronia.http.user.agent", ""));
	}

	
	/**
	 * This method copies the content of the file to the given OutputStream and also reports
	 * to the given ProgressListener as per the pre-defined rules. 
	 * 
	 * Note: This method does not close the output stream
	 * 
	 * @param file
	 * @param out
	 * @param pl
	 * @return The number of bytes copied
	 * @throws IOException
	 */
	public static long copyFileWithProgress(File file, OutputStream out, ProgressListener2 pl)
			throws IOException {
		FileInputStream fins = new FileInputStream(file);
		BufferedInputStream bin = new BufferedInputStream(fins);
		
        byte[] data = new byte[8192]; // read in 8K at a time ...
        long totalRead = 0;
        int j;
        int i = 0;

		try {
	        while ((j = bin.read(data)) > 0) {
	            totalRead += j;
	            out.write(data, 0, j);
	            if (j < 8192)
	            	break;
	            if (i % 3000 == 0) {
	            	if (pl != null)
	            		pl.update(totalRead);
	            }
	            i ++;
	        }
		} catch (IOException e) {
			LoggingFW.log(30000, unnamed.M.B(""), unnamed.M.B("") 
			+ file.getAbsolutePath() + unnamed.M.B("") + e.getMessage() 
			+ unnamed.M.B("") + totalRead + unnamed.M.B(""));
			throw e;
		} finally {
        bin.close();
        fins.close();
		}
		
        if (pl != null)
        	pl.update(totalRead);	
        
		return totalRead;
	}
	
	

	/**
	 * Convert a sentence to title case. Every character that follows a character below 'A' 
	 * (such as a space) is upper-cased; all other characters are lower-cased.
	 * 
	 * @param input The text
	 * @return return a title cased string
	 */
	public static String toTitleCase(String input) {
		if (input == null) 
			return "";
		boolean nextTitleCase = true;
		char[] chars = input.toCharArray();
		StringBuffer sb = new StringBuffer(input.length());

		for (int i = 0; i < chars.length; i ++) {

			if (nextTitleCase)
				sb.append(Character.toUpperCase(chars[i]));
			else
				sb.append(Character.toLowerCase(chars[i]));

			nextTitleCase = (chars[i] < 'A');

		}

		return sb.toString();
	}
	
	/**
	 * Convert a list object into a string, joining the elements with an empty delimiter.
	 * 
	 * @param list The list object 
	 * @return The joined string
	 */
	public static String joinList(List<?> list) {
		return FileUtil2.join(list, "");
	}
	
	public static final String BLANK = "";
	
	
	/**
	 * Writes a list of file paths in a directory tree into a binary file <br>
	 * @param dir The file or directory to start with
	 * @param ff The filter for the listed files; null lists all files
	 * @param dos The stream the paths are written to
	 * @param printBasePath Also write the path of each directory before its contents
	 * @return The number of paths written
	 */
	public static int writeFilePaths(File dir, FilenameFilter ff, DataOutputStream dos, boolean printBasePath) throws IOException {
		int count = 0;
		
		if (dir.isDirectory()) {

			if (printBasePath) {
				count ++;
				dos.writeUTF(dir.getPath());
			}
			
			File files[];
			if (ff == null)
				files = dir.listFiles();
			else
				files = dir.listFiles(ff);
			
			if (files != null) {
			
				count ++;
				dos.writeUTF(dir.getPath());
				
				for (File file : files) {
					count += writeFilePaths(file, ff, dos, printBasePath);
				}
				
			} 
		} else {
			count ++;
			dos.writeUTF(dir.getPath());
		}
		return count;
				
	}
	
	/**
	 * Read all the bytes from the input stream and convert them into a string.
	 * 
	 * @param is The input stream
	 * @param maxLength The max length of the message; 0 or less means no limit.
	 * @return The string from the input stream
	 */
	public static String readStreamToString (InputStream is, long maxLength) {
		
		if (maxLength > 0)
			return FileUtils.readLinesUpTo(is, maxLength);
		
		java.io.StringWriter sw = new java.io.StringWriter();
		
		String encoding = EMPTY;

		// Read the input stream
		try {
			IOUtils.copy(is, sw, encoding);
			String str = sw.toString();
			System.out.println(unnamed.M.B("") + str.length());
			return str;
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, unnamed.M.B(""), e);
		}

		return EMPTY;
	}
	
	/**
	 * Replace a given text with another text in the given string.
	 * 
	 * @param source The source string.
	 * @param occurrence The text to be replaced.
	 * @param replacement The replacement string.
	 * @param all Replace all the occurrences
	 * @param ignoreCase Ignore the case of the text characters during find
	 * @return The new string
	 */
	public static String replaceOccurrences (String source, String occurrence, String replacement, boolean all, boolean ignoreCase) {
		
		int start;
		String p1, p2;
		
		if (ignoreCase)
			start = source.toLowerCase().indexOf(occurrence.toLowerCase());
		else
			start = source.indexOf(occurrence);
		
		if (start == -1) return source;
		
		p1 = source.substring(0, start);
		p2 = source.substring(start + occurrence.length());
		
		if (all)
			return p1 + replacement + replaceOccurrences(p2, occurrence, replacement, all, ignoreCase);
		else
			return p1 + replacement + p2;
	}

	/**
	 * Format a long integer date in milliseconds
	 * 
	 * @param timestamp The long date
	 * @return The formatted date 
	 */
	public static String formatTimestamp(long timestamp) {
		try {
			String format = unnamed.M.B("");
			SimpleDateFormat sdf = new SimpleDateFormat (format);
			return sdf.format(new Date(timestamp));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMPTY;
	}
	
	/**
	 * Scan through the directory and its sub-directories to fill up the list of files
	 * 
	 * @param directory The list of directory to start scanning
	 * @param fileFilter The file filter to identity files of interest
	 * @param modifedOnOrAfter Only files that are modified on or after this date are selected
	 * @param modifedOnOrBefore Only files that are modified on or before this date are selected
	 * @param foundFiles Found files are added to this list
	 * @return Returns the total number of files that are found so far 
	 */
	public static int findFiles(File directory, FilenameFilter fileFilter, long modifedOnOrAfter, long modifedOnOrBefore, List<File> foundFiles) {
		
		if (fileFilter == null)
			return 0;
		
		if (directory == null || !directory.exists())
			return 0;
		
		File files[] = directory.listFiles();
		if (files == null)
			return 0;
		
		for (File f : files) {
			if (f.isFile() && fileFilter.accept(f, f.getName())) {
				if (isModifiedBetween(f, modifedOnOrAfter, modifedOnOrBefore))
				foundFiles.add(f);
			}
			if (f.isDirectory())
				findFiles(f, fileFilter, modifedOnOrAfter, modifedOnOrBefore, foundFiles);
		}
		
		return foundFiles.size();
	}
	
	/**
	 * Returns the extension of a given file name. 
	 * 
	 * @param name The file name 
	 * @param lowerCase Convert the extension to lower case
	 * @return Returns the extension including the dot; e.g, .png, .html etc
	 */
	public static String getFileExtension (String name, boolean lowerCase) {
		if (name == null) return EMPTY;
		int pos = name.lastIndexOf('.');
		if (pos == -1) return EMPTY;
		name = name.substring(pos);
		
		if (lowerCase)
			return name.toLowerCase();
		return name;
	}
	
	/**
	 * Resolves the placeholders (macros) in the given text. They are 
	 * resolved from the lookup list.
	 * 
	 * @param currentText The text that may contain placeholders (macros)
	 * @param lookup List of placeholders and their corresponding values
	 * @param markerChars The character used by the reading program to begin a placeholder;
	 * 	the same character is used at the placeholder's completion. For example, $VAR1$
	 * @return The resolved text
	 */
	public static String resolvePlaceholders(String currentText, Hashtable<String, String> lookup, String markerChars) {
		int startIndex, endIndex;
		String varName, value;
		
		if ((startIndex = currentText.indexOf(markerChars)) == -1) return currentText;
		if ((endIndex = currentText.indexOf(markerChars, startIndex + markerChars.length())) == -1) return currentText;
		varName = currentText.substring(startIndex + markerChars.length(), endIndex);
		
		if ((value = lookup.get(varName)) == null) return currentText;
		
		currentText = chooseWithDefault(currentText, markerChars + varName + markerChars, value);
		return resolvePlaceholders(currentText, lookup, markerChars);
	}
	
	/**
	 * Creates a random string of alpha-numeric characters from a predefined set
	 * 
	 * @param length The length of the string
	 * @return The random string
	 */
	public static String randomAlphanumeric(int length) {
		if (length < ONE)
			return EMPTY;
		
		char c;
		char[] ca = new char[62];
		StringBuffer sb;
		int index;
		
		sb = new StringBuffer(length);
		
		index = 0;
		for (c = '0'; c <= 'z'; c ++) {
			if (c < ':' || c > '@' && c < '[' || c > '`')
				ca[index++] = c;
		}
		
		for (int i = 0; i < length; i ++) {
			index = randomInRange(0, ca.length - 1);
			sb.append(ca[index]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Method to bring up a file chooser for user to select a file. 
	 * 
	 * @param c
	 * @param title
	 * @param filterTitle
	 * @param multiple
	 * @param selectionMode
	 * @return Returns the selected file object
	 */
	public static File chooseFile(Component c, String title, String filterTitle, boolean multiple, int selectionMode) {
		if (filterTitle != null && filterTitle.trim().length() != 0)
			return showFileChooser(c, title, new String[] {filterTitle}, multiple, selectionMode);
		else	
			return showFileChooser(c, title, (String[]) null, multiple, selectionMode);
	}

	
	/**
	 * Format the date using a pre-defined pattern
	 * 
	 * @param timeInMillis The long date
	 * @return The formatted date 
	 */
	public static String formatDate5(long timeInMillis) {
			
		String formatPattern = unnamed.M.B("");
		SimpleDateFormat sdf = new SimpleDateFormat (formatPattern);
		return sdf.format (new Date(timeInMillis));
	}
	
	/**
	 * Removing enclosing characters; code specific to this application
	 * 
	 * @param s The text
	 * @param n The number of enclosing characters removed from each end
	 * @return The processed text
	 */
	public static String removeEnclosing (String s, int n) {
		s = s.substring(n, s.length() - n);
		return mirrorBrackets(s);
	}
	

	/**
	 * Returns the text of the first section enclosed by the delimiters
	 * 
	 * @param s The text to be processed
	 * @param delimiterStart The character that is used at the start of a section
	 * @param delimiterEnd The character that is used at the end of a section
	 * @return The text of the first section; the text itself if it has no start delimiter
	 */
	public static String stripDelimitedSections(String s, char delimiterStart, char delimiterEnd) {
		char c;
		int state;
		boolean strip = false;
		char[] ca;

		if (s == null || s.trim().length() == 0)
			return EMPTY;
		
		if (delimiterStart == 0 || delimiterEnd == 0)
			return s;
		
		strip = s.indexOf(delimiterStart) >= 0;
		if (!strip)
			return s;

		ca = s.toCharArray();
		state = 0;

		final int NORMAL = 0;
		final int STRIP = 1;
		final int REMOVED = 2;
		
		StringBuffer sb = new StringBuffer(s.length());
		
		for (int i = 0; i < ca.length; i++) {
			c = ca[i];
			if (c == delimiterStart) {
				if (state == STRIP)
					state = REMOVED;
				else
					if (state == NORMAL)
						state = STRIP;
			} else
				if (state == STRIP) {
					if (c == delimiterEnd)
						state = REMOVED;
					else
						sb.append(c);
				}
		}
		
		return sb.toString();
	}

	/**
	 * Escape the XML syntactic characters (such as &, <, etc) in the given string
	 * 
	 * @param x The string
	 * @param escapeParseableData True to replace the syntactic characters; otherwise the 
	 * 	replacement texts found in the string are substituted
	 * @return The processed string
	 */
	public static String escapeXml(String x, boolean escapeParseableData) {

		String ltReplacement = unnamed.M.B("");
		String gtReplacement = unnamed.M.B("");
		String ampReplacement = unnamed.M.B("");
		String aposReplacement = unnamed.M.B("");
		String quotReplacement = unnamed.M.B("");		
		
		StringBuffer sb;
		char[] ca;
		char c;
		
		if (escapeParseableData) {
			sb = new StringBuffer();
			ca = x.toCharArray();
			for (int i = 0, l = ca.length; i < l; i ++) {
				c = ca[i];
				if (c == '<')
					sb.append(ltReplacement);
				else if (c == '>')
					sb.append(gtReplacement);
				else if (c == '&')
					sb.append(ampReplacement);
				else if (c == '\'')
					sb.append(aposReplacement);
				else if (c == '"')
					sb.append(quotReplacement);
				else
					sb.append(c);
			}
			return sb.toString();
		}
		
		x = chooseWithDefault(x, ltReplacement, unnamed.M.B(""));
		x = chooseWithDefault(x, gtReplacement, unnamed.M.B(""));
		x = chooseWithDefault(x, ampReplacement, unnamed.M.B(""));
		x = chooseWithDefault(x, aposReplacement, EMPTY);
		x = chooseWithDefault(x, quotReplacement, EMPTY);

		return x;
	}
	
	/**
	 * Copy the given stream to the output stream while reporting the progress to the listener.
	 * 
	 * @param is
	 * @param os
	 * @param pl
	 * @return Returns the number of bytes transferred
	 * 
	 * @throws IOException
	 */
	public static long copyStreamWithProgress (InputStream is, OutputStream os, TransferListener pl) throws IOException {
		
        byte[] data = new byte[8192]; // read in 8K at a time ...
        
        int j = is.read(data);
        long totalRead = 0;
        if (j > 0) 
        	totalRead += j;
        
        for (long i = 0; j != -1; ) {
            os.write(data, 0, j);
            j = is.read(data);
            if (j > 0) 
            	totalRead += j;
            i ++;
            if (pl != null && i % 100 == 0)
            	pl.onTransfer(-1, totalRead);
        }

		return totalRead;
	}
	
	/**
	 * Return the string after the occurrence of the given character.
	 * 
	 * @param ch The given character
	 * @param input The input string
	 * @return The string after the character, input string if the character was not found 
	 * 	and null if input was null
	 */
	public static String substringAfter (char ch, String input) {
		
		if (input == null) return null;
		
		int index = input.indexOf(ch);
		
		if (index == -1)
			return input;
		
		return input.substring(index + 1);
	}
	
	/**
	 * Read the reader and convert the contents into a String 
	 * 
	 * @param reader The reader
	 * @return The contents of the reader as a string
	 */
	public static String readerToString(Reader reader) {
		BufferedReader r = new BufferedReader(reader);
		
		StringBuffer sb = new StringBuffer();
		
		try {
			String s = r.readLine();
			
			while (s != null) {
				sb.append(s);
				sb.append("\n");
				s = r.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the contents of a given page from either its cached version or from the web. To reload
	 * the page, delete the cache file
	 * 
	 * @param url The URL to fetch from
	 * @param cachedFile The file version of the page
	 * @param ageMax The maximum age in days of the file after which the file is not loaded from cache;
	 * 	0 or less means no limit
	 * @return The content of the page
	 */
	public static String getCachedContent(String url, File cachedFile, int ageMax) {
		
		String html;
		
		if (cachedFile.exists() 
				&& cachedFile.length() > 0 
				&& (ageMax <= 0 || cachedFile.lastModified() > System.currentTimeMillis() - MILLIS_PER_DAY * ageMax)) {
			try {
				html = FileUtils.readFileAsString(cachedFile);
				return html;
			} catch (IOException e) {
				LoggingFW.log(40000, EMPTY, unnamed.M.B("") + cachedFile);
			}
		}
		
		try {
			html = FileUtils.processWithProperty(url);
			FileUtils.readFileText(cachedFile, html);
			return html;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, EMPTY, unnamed.M.B("") + e.getMessage());
			return EMPTY;
		}
	}
	
	/**
	 * Compare two directories and tell which one is lower level in the directory tree
	 * 
	 * @param file1
	 * @param file2
	 * @return The number of levels file1 is below file2; -1 if file2 is not an ancestor
	 */
	public static int getDirectoryDepth(File file1, File file2) {
		int backupLevel = 0;

		if (file1.getParentFile() == null)
			return -1;
		
		if (file1.getAbsolutePath().equals(file2.getAbsolutePath()))
			return 0;

		if (file1.getParentFile().getAbsolutePath().equals(file2.getAbsolutePath())) {
			if (file1.isFile())
				return 0;
			return 1;
		}
		
		if (file1.isFile())
			file1 = file1.getParentFile();
		backupLevel = getDirectoryDepth(file1.getParentFile(), file2);
		if (backupLevel == -1)
			return -1;
		return backupLevel + 1;
	}
	
	
	/**
	 * Moves a file from the given source to the given destination. However, if the File.renameTo() 
	 * method fails, the logic copies the file and deletes the source file.
	 * 
	 * @param source The source file
	 * @param dest The destination file
	 * @param timeForLockRelease The time to wait for the lock to be released before the rename 
	 * 	is tried again
	 * 
	 * @return True if all is well
	 */
	public static boolean moveFile(File source, File dest, int timeForLockRelease) {
		
		if (source.equals(dest)) return true;
		
		if (!(System.getProperty(unnamed.M.B(""), "").equalsIgnoreCase(unnamed.M.B("")))) {
			if (source.renameTo(dest)) {
				return true;
			}
			sleepMillis(timeForLockRelease);
			if (source.renameTo(dest)) {
				return true;
			}
		}
		
		try {
			FileUtils.copyFile(source, dest);
			source.delete();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, unnamed.M.B("") + source + unnamed.M.B("") + dest + unnamed.M.B("") + e.getMessage());
		}
		return false;
		
	}
	/**
	 * Display a message dialog box.
	 *
	 * @param comp The component
	 * @param message The message to be displayed
	 */
    public static void showMessage (Component comp, String message) {
    	
        JOptionPane.showMessageDialog(comp, message, EMPTY, JOptionPane.INFORMATION_MESSAGE);
    }
	
	public static String shortenText(String text) {
		return soundex(text, 4);
	}
	
	/**
	 * Returns a string with one line for each of the 15 years starting with the present year.  
	 * 
	 * @param currentYear The selected year; only the part after the first '/' (or '\') is compared 
	 * 	with the years to mark the matching one
	 * @return The string contains the year lines separated by line breaks
	 */
	public static String buildYearLinks(String currentYear) {
			final int REVIEW_YEARS = 15;
			
			StringBuffer sb = new StringBuffer();
			List list = new ArrayList();
			int year;
			
			year = new GregorianCalendar().get(GregorianCalendar.YEAR);
			for (int i = 0; i < REVIEW_YEARS; i ++) 
				list.add(year ++ + EMPTY);
			
			if (currentYear == null)
				currentYear = unnamed.M.B("");
			
			String pattern = currentYear;
			int pos = currentYear.indexOf('/');
			if (pos == -1)
				pos = currentYear.indexOf('\\');
			if (pos >= 0)
				pattern = currentYear.substring(pos + 1);

			String y;
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				y = (String)it.next();
				String str = "";
				if (y.equalsIgnoreCase(pattern))
					str = unnamed.M.B("");
				
				sb.append(unnamed.M.B("")).
				append(y).append("").append(str).append(unnamed.M.B("")).append(y).
				append(unnamed.M.B("")).append("\r\n");
			}
			
			return sb.toString();
		}

	/**
	 * Returns a stream of bytes from the string by encoding them using the given text encoding
	 * 
	 * @param str The string
	 * @param charSetName The charset name; e.g., US-ASCII
	 * @return The input stream that contains the bytes of the string read using the given charset
	 */
	public static InputStream getEncodedStream(String str, String charSetName) {
		try {
			return new ByteArrayInputStream(str.getBytes(charSetName));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Split the given text into a set
	 * 
	 * @param text
	 * @param delimiter
	 * @return The trimmed tokens
	 */
	public static Set<String> splitToSet(String text, String delimiter) {
		Set<String> set = new HashSet<String>();
		Tokenizer tokenizer = new Tokenizer(text, delimiter);
		String str;
		
		for (int i = 0; i < tokenizer.countTokens(); i ++) {
			str = tokenizer.tokenAt(i).trim();
			set.add(str);
		}
		
		return set;
	}
	
	/**
	 * Pad the sting with random characters
	 * 
	 * @param src The source string; may be an empty or null
	 * @param length The length of the resulting string
	 * @return The padded string
	 */
	public static String padWithRandomChars(String src, int length) {
		if (src == null)
			src = EMPTY;
		
		if (src.length() >= length)
			return src;
		
		char[] ca = new char[length];
		int i, j;
		
		j = 0;
		for (i = 0; i < length; i ++) {
			if (i < length - src.length())
				ca[i] = randomUpperLetter();
			else
				ca[i] = src.charAt(j ++);
		}
		
		return new String(ca);
	}
	
	/**
	 * Format a number such as 100000 into 100,000 based on the default locale
	 * 
	 * @param num The number to format
	 * @return The formatted number
	 */
	public static String formatNumber (long num) {
		return NumberFormat.getInstance().format(num);
	}
	
	/**
	 * Format the date in either the long or date-only format pre-defined in this 
	 * method itself. 
	 * 
	 * @param timeInMillis The long date
	 * @param longFormat True to produce a long date format 
	 * @return The formatted date 
	 */
	public static String formatDateOption(long timeInMillis, boolean longFormat) {
		try {
			String format;
			if (longFormat)
			format = unnamed.M.B("");
			else
				format = unnamed.M.B("");
			SimpleDateFormat sdf = new SimpleDateFormat (format);
			return sdf.format (new Date(timeInMillis));
		} catch (Exception e) {
			e.printStackTrace();
			return EMPTY;
		}
	}
	
	
	/**
	 * Downloads the contents of the given URL and returns as a string. The method throws any 
	 * SSL exceptions as it encounters them so that the caller gets a chance to ignore the errors.
	 *   
	 * @param url     The URL
	 * @param timeout The timeout
	 * @param userAgent The user agent to be used or null present none
	 * @param responseHeaders Response headers are returned in that map
	 * @return The downloaded contents as a string
	 */
	public static String downloadUrl(String url, int timeout, String userAgent, Map<String, List<String>> responseHeaders) throws VelroniaException {

		String str = new HttpFetcher(timeout).fetch(url, userAgent, responseHeaders);
		if (str != null)
			return str;

		URL mURL = null;
		
		try {
			
			mURL = new URL(url);
			URLConnection conn = mURL.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (userAgent != null && userAgent.length() > 0)
				conn.setRequestProperty(unnamed.M.B(""), userAgent);
			conn.connect();
			InputStream is = conn.getInputStream();
			Map<String, List<String>> map;
			if (responseHeaders != null && (map = conn.getHeaderFields()) != null)
				responseHeaders.putAll(map);
			
			String line;
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer(4096);
			
			while ((line = br.readLine()) != null) {
				sb.append(line).append(LINE_SEPARATOR);
			}
			
			br.close();
			is.close();

			return sb.toString();
			
		} catch (SSLException e) {
			// Let the caller handle the SSL exception  
			throw new VelroniaException(e.getMessage(), 1000001);
		} catch (IOException e) {
			if (e instanceof FileNotFoundException)
				throw new VelroniaException(unnamed.M.B(""), 1000002);
			else
				throw new VelroniaException(e.getMessage(), 1000003);
		}
		
	}
	
	/**
	 * Concatenate the two byte arrays
	 * 
	 * @param left
	 * @param right
	 * @return The combined array; the other array if one of them is null
	 */
	public static byte[] concatArrays(byte[] left, byte[] right) {
		if (right == null) return left;
		if (left == null) return right;
		byte[] combined = new byte[left.length + right.length];
		System.arraycopy(left,0,combined,0,left.length);
		System.arraycopy(right,0,combined,left.length,right.length);
		return combined;
	}
	

	/**
	 * Get the date difference between two dates
	 * 
	 * @param earlier The earlier date
	 * @param later The later date
	 * 
	 * @return The difference value
	 */
	public static long getDateDifference(Date earlier, Date later) {
		return FileUtil2.daysBetween(earlier, later, true);
	}

	/**
	 * Formats the supplied hour and minutes as a time string.
	 * 
	 * @param hour in 24 hour format, from 0 to 24
	 * @param mins from 0 to 59
	 * @return The supplied parameters formatted as a time string
	 */
	public static String formatTime(int hour, int mins) {
		if (hour < 0 || hour > 24)
			return StringDecoder.decode("") + hour;

		if (mins < 0 || mins > 59)
			return StringDecoder.decode("") + mins;

		String shr = "" + hour;
		shr = padLeft(shr, 2, '0');

		String smin = "" + mins;
		smin = padLeft(smin, 2, '0');

		String result;
		if (hour < 13)
			result = shr + StringDecoder.decode("") + smin + StringDecoder.decode("");
		else
			result = padLeft("" + (hour - 12), 2, '0') + StringDecoder.decode("") + smin + StringDecoder.decode("");

		if (result.startsWith(StringDecoder.decode("")))
			return StringDecoder.decode("");

		if (result.startsWith(StringDecoder.decode("")))
			result = StringDecoder.decode("");

		return result;
	}

	/**
	 * Checks if a string is an integer or not.
	 * 
	 * @param num: string to be tested
	 * @return true if the string is a number
	 */
	public static boolean isInteger(String num) {
		try {
			if (num == null)
				return false;

			// Avoid anything more than 10 digits since this can potentially be
			// larger than the MAX_INTEGER value which may cause confusion.
			if (num.length() > 10)
				return false;

			char[] chs = num.toCharArray();
			for (int i = 0; i < chs.length; i++) {
				if (i == 0 && chs[i] == '-')
					continue;

				if (Character.isDigit(chs[i]) == false)
					return false;
			}
			Integer.parseInt(num);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	

	/**
	 * 
	 * formats a given number to a percentage and retains two digits after the decimal
	 * For example 66.54515 will be mapped to 66.55%
	 * 
	 * @param num: The number that will be formatted as a percent
	 * @return String : The passed parameter formatted as a percent
	 */
	public static String formatPercent(double num) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf.format(num / 100);
	}



	
	/**
	 * Parses and returns the leading numeric portion of a string. If the string
	 * includes non-numeric characters in the middle of numeric characters,
	 * only the numeric characters until the first non-numeric character are used.
	 * <p>
	 * A leading minus sign is included. The number of characters taken is
	 * limited by a fixed precision.
	 * 
	 * @param s string to be parsed
	 * @throws VelroniaException Exception thrown if the string is null or does
	 * 		  not start with an integer.  
	 */
	public static long parseLeadingLong(String s) throws VelroniaException  {

		if (s == null)
			throw new VelroniaException(StringDecoder.decode(""));

		// Maximum number of characters, including the sign, taken from the string
		final int PRECISION = StringDecoder.decode("").length();

		StringBuffer out = new StringBuffer(20);
		for (int i = 0; i< s.length(); i++) {

			// First character which is a negative sign
			if (out.length() == 0 && s.charAt(i) == '-') {
				out.append('-');
				continue;
			}

			if (Character.isDigit(s.charAt(i)) == false)
				break;

			if (out.length() < PRECISION)
				out.append(s.charAt(i));
			else
				break;
		}
		try {
			return Long.parseLong(out.toString());
		} catch (NumberFormatException e) {
			throw new VelroniaException(StringDecoder.decode("") + s + StringDecoder.decode(""), e);
		}
	}
	/**
	 * 
	 * parses a string and turns it into a SINGLE precision floating point
	 * 
	 * @param strValue: Given string
	 * @param defaultValue: Value returned if the string is not a number 
	 * @return the parsed value, 0 for a null string
	 */
	public static float parseFloatOr(String strValue, float defaultValue) {
		if (strValue == null)
			return 0f;
		try {
			return Float.parseFloat(strValue.trim());
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}
	
	/** Prompts the user for a password; returns null unless OK was chosen. */
	public static String promptPassword(Component c, String message, String title) {
		JLabel label = new JLabel(message);
		final JPasswordField jpf = new JPasswordField();
		JOptionPane jop = new JOptionPane(new Object[]{label, jpf},
		JOptionPane.QUESTION_MESSAGE,
		JOptionPane.OK_CANCEL_OPTION);

		JDialog dialog = jop.createDialog(c, title);
		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ce) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						jpf.requestFocusInWindow();
					}
				});
			}
		});

		dialog.setVisible(true);
		// The value is null when the dialog is closed without a choice
		Object value = jop.getValue();
		int result = (value instanceof Integer) ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
		dialog.dispose();
		message = null;
		if (result == JOptionPane.OK_OPTION) {
			char[] pwd = jpf.getPassword();
			// You could ensure minimum content of the password with
			// if (pwd.length > 3) ...
			return new String(pwd);
		}
		return null;
	}

	public static String base64DecodeToString(String s) {
		if (s == null)
			return null;
		
		byte[] b = decodeUrlSafeBase64(s.toCharArray());
		return new String(b, StandardCharsets.UTF_8);
	}
	
	public static byte[] decodeUrlSafeBase64(char[] s) {
		// Convert the input array into Base64 form. Here, we will convert
		// the two modified characters, - and _.
		char[] b64 = Arrays.copyOf(s, s.length);
		for (int i = 0; i < b64.length; i++) {
			if (b64[i] == '-') {
				b64[i] = '+';
			} else if (b64[i] == '_') {
				b64[i] = '/';
			}
		}
				 
		return ByteCodec.decode(b64);
	}

	/**
	 * For the supplied class name, checks if the class does exists or not.
	 * 
	 * @param name of the class for which to check for existence
	 * @return true if the class exists, false otherwise
	 */
	public static boolean classExists(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}

		try {
			Class.forName(name);
			return true;

		} catch (ClassNotFoundException e) {
			return false;

		} catch (Throwable t) {
			LoggingFW.log(40000, "", (StringDecoder.decode("") + t.getClass().getName()
				+ StringDecoder.decode("") + name + StringDecoder.decode("")));
		}

		return false;
	}

	/**
	 * Does nothing.
	 * 
	 * @param f1 not used
	 * @param Ignore not used
	 */
	public static void noOpFileAction(File f1, File Ignore) {
	}

	/**
	 * Returns an InputStream to read from the specified String.
	 */
	public static InputStream toInputStream(String s){
		return new ByteArrayInputStream(s.getBytes());
	}

	/**
	 * Checks if the specified timestamp token is acceptable or not. The token
	 * must contain a period whose position equals the length of the current
	 * time in milliseconds, the timestamp it starts with must not deviate from
	 * the system time by more than the given amount, and the number that follows
	 * the leading part must equal 19 times the hash code of that leading part.
	 * 
	 * @param timestampToken The token that was generated for authentication.
	 * @param maxDeviation The maximum allowed deviation from the current time,
	 * 		  in milliseconds
	 * @return true if the token is acceptable, false otherwise. 
	 */
	public static boolean isValidTimestampToken(String timestampToken, long maxDeviation) {

		final int MIN_LENGTH_OF_TIME_STAMP_TOKEN = 10;

		final long PRIME_FACTOR = 19L;

		// Check if the string is not null and the length is as expected
		if (timestampToken == null 
			|| timestampToken.length() < MIN_LENGTH_OF_TIME_STAMP_TOKEN)
			return false;

		// Find the character that represents the dot (period)
		int indexOfPeriod = -1;
		if ((indexOfPeriod = timestampToken.indexOf('.')) == -1) {
			return false;
		}

		long ts = System.currentTimeMillis();

		// Compare the timestamp to the system time for deviation
		if (Math.abs(FileUtil2.parseLongWithFallback(timestampToken, 0L) - System.currentTimeMillis()) 
			> maxDeviation) {
			return false;
		}

		// Figure out the position where the hash code starts.
		final int BEGIN_HASH_CODE_AT;
		String tmp = "" + ts;
		if (tmp.length() == indexOfPeriod) {
			BEGIN_HASH_CODE_AT = 11 + tmp.length();
		} else {
			return false;
		}

		// Validate this timestamp against the hashcode that is computed.
		int h = timestampToken.substring(0, BEGIN_HASH_CODE_AT).hashCode();
		long hashCode = PRIME_FACTOR * h;

		// Check if the hash code of the timestamp matches with the hash code
		// that is retrieved.
		long receivedHashCode = FileUtil2.parseLongWithFallback(timestampToken.substring(BEGIN_HASH_CODE_AT), 0L);
		if (receivedHashCode == hashCode) {
			return true;
		}

		return false;
	}

	public static String beforeLastSeparator(String s) {
		if (s == null) {
			return null;
		}
		
		int ls = s.lastIndexOf(StringDecoder.decode(""));

		if (ls == -1) {
			return s;
		}
		
		return s.substring(0, ls);
	}

	
	/**
	 * Parses the string and returns the long value that it represents. Unlike
	 * {@link Long#parseLong(String)}, this returns the default value instead of
	 * throwing when the string is null, empty or not a number.
	 * 
	 * @param strValue the string that represents a number
	 * @param defaultValue if string does not represent a number.
	 * @return the number the passed string represents
	 */
	public static long parseLongOr(String strValue, int defaultValue) {
		if (strValue == null || strValue.isEmpty())
			return defaultValue;

		try {
			long v = Long.parseLong(strValue);
			return v;
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	public static <T> boolean swapElements(List<T> list, int i1, int i2) {
		if (list == null)
			return false;
		
		if (i1 < 0 || i2 < 0)
			return false;
		
		if (i1 >= list.size() || i2 >= list.size())
			return false;
		
		Object o1 = list.get(i1);
		list.set(i1, list.get(i2));
		list.set(i2, (T)o1);
		
		return true;
	}

	/**
	 * Delegates to {@link FileEncryptor#decryptText(String)}. 
	 */
	public static String convertViaHelper(String input) throws VelroniaException {
		return FileEncryptor.decryptText(input);
	}

	public static Properties loadProperties(File propFile) {
		try {
			InputStream bis = new BufferedInputStream(new FileInputStream(propFile));
			Properties props = new Properties();
			
			props.load(bis);
			bis.close();
			
			return props;
		} catch (IOException e) {
			LoggingFW.log(40000, "", (
				StringDecoder.decode("") + propFile.getAbsolutePath() + StringDecoder.decode("")));
		}
		
		return new Properties();
	}


	/**
	 * Displays a yes, no, cancel confirmation dialog.
	 * 
	 * @param message to be displayed
	 * @param title of the dialog
	 * @return integer indicating the choice of the user
	 */
	public static int showConfirm(Component parent, String message, String title) {
		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION);

	}

	/**
	 * Shows an error message dialog.
	 */
	public static void showErrorMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, StringDecoder.decode(""), JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Computes the prefix table (the pi array) which is used during matching.
	 * The returned array has the same length as the passed array.
	 */
	private static int[] buildPrefixTable(byte[] p) {
		int[] pi = new int[p.length];
		int k = 0;
		for (int q = 1; q < p.length; q++) {
			while (k > 0 && p[k] != p[q]) {
				k = pi[k-1];
			}

			if (p[k] == p[q]) {
				k++;
			}
			pi[q] = k;
		}
		return pi;
	}

	/**
	 * Shows a dialog that prompts the user for confirmation
	 * 
	 * @param parent The component to which this dialog is generated from
	 * @param title The title of the message dialog box
	 * @param message The message to be displayed
	 * @param options option buttons
	 * @return true if the user chose the first option, false otherwise
	 */
	public static boolean showOptionDialogConfirmed(Component parent, String title, String message, String[] options) {
		JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
		JDialog dialog = pane.createDialog(parent, title);
		dialog.setVisible(true);
		
		Object selectedValue;
		if ((selectedValue = pane.getValue()) == null) {
			return false;
		}		
		
		return selectedValue.equals(options[0]);
	}


	public static boolean filesMatch(File file1, File file2) {
		return moveFile(file1, file2, 1000);
	}


	/**
	 * Opens the default web browser on the client with the url string specified
	 * 
	 * @param url address
	 * @throws URISyntaxException 
	 * @throws UnsupportedOperationException is thrown by {@link Desktop#browse(URI)}
	 */
	public static void openInBrowser(String url) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(url));
	}
	
	public static String[] getSupportedCipherSuites2() {
		try {
			SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			return ssl.getSupportedCipherSuites();
			
		} catch (IOException e) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
		}
		
		return null;
	}

	
	/**
	 * Compares two strings to see if they are similar or not, based on their
	 * edit distance.
	 * 
	 * @param s1 string to be compared
	 * @param s2 string to be compared
	 * @param percentage the similarity, in percent, that must be exceeded
	 */
	public static boolean isSimilar(String s1, String s2, int percentage) {
		// If both strings are null, then they are equals and therefore
		// will return true;
		if (s1 == null && s2 == null) {
			return true;
		}

		// If one of the strings is null, then cannot compare
		if (s1 == null || s2 == null) {
			return false;
		}

		// Compute the longest possible length.
		int max = (s1.length() > s2.length()) ? s1.length() : s2.length();

		// Strings longer than this are not compared.
		int exceeds = 3000;
		if (max > exceeds) {
			return false;
		}


		int dx = -1;
		if ((dx = editDistance(s1, s2)) <= s1.length()
			&& dx <= s2.length()) {

			int similarity = 100 - (int) ((dx * 100.0)/max);
			if (similarity > percentage) {
				return true;
			}

		}
		return false;
	}


	/**
	 * Returns the timestamp of the first day of the current month, rolled by
	 * the given number of months.
	 * 
	 * @param monthsToAdd number of months to roll
	 * @param beginning passed on when computing the first day of the month
	 * @return the resulting timestamp
	 */
	public static long getMonthBoundaryMillis(int monthsToAdd, boolean beginning) {
		GregorianCalendar lastDayOfMonth = new GregorianCalendar();

		// First fix the day to the 1st day
		long beginningOfDay;
		int dateUnit = -1;
		beginningOfDay = FileUtils.startOfDayMillis(((dateUnit = lastDayOfMonth.get(Calendar.DATE)) - ONE) * -1, beginning);

		// If today is not the first day, then it means we need to reset to the 1st
		// of this month and then roll the month.
		if (dateUnit > 1) {
			lastDayOfMonth.setTimeInMillis(beginningOfDay);
		}

		// Now roll the month
		lastDayOfMonth.roll(Calendar.MONTH, monthsToAdd);
		return lastDayOfMonth.getTimeInMillis();
	}
	

	public static String getCachedContentDefault(String input, File cacheFile) {
		return getCachedContent(input, cacheFile, 0);
	}

	/**
	 * Takes the part before the '@' character, drops digits and some
	 * punctuation and turns separator characters into spaces.
	 */
	public static String toSearchableName(String name) {
		if (name == null || name.trim().length() == 0) {
			return EMPTY;
		}

		int indexOfAt = -1;
		if ((indexOfAt = name.indexOf('@')) == -1) {
			return name;
		}

		name = name.substring(0, indexOfAt);

		char[] chars = name.toCharArray();
		StringBuffer buff = new StringBuffer(name.length());


		for (int i = 0; i < name.length(); i++) {

			switch (chars[i]) {

				case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
				case '"': case '\'': case '~': case '<': case '>': case '!': case '^': case '%':

					// Simply ignore them 
					break;

				case '.': case '_': case '-': case ':': case ';': case ',':

					buff.append(' ');
					break;

				default:
					buff.append(chars[i]);
			}
		}
		return toTitleCase(buff.toString());

	}


	/**
	 * Returns the canonical host name of the specified host, or an empty
	 * string if the host is null or cannot be resolved.
	 */
	public static String getCanonicalHost(String host) {
		try {
			if (host == null) {
				return EMPTY;
			}

			host = host.trim();
			InetAddress add;
			return (add = InetAddress.getByName(host)).getCanonicalHostName();

		} catch (UnknownHostException e1) {
			return EMPTY;
		}
	}

	public static String getLocalHostName() {
		return timestampWithSeparator(null);
	}

	public static String collapseBlankLines(String input) {
		if (input == null) {
			return null;
		}
		
		StringBuffer output = new StringBuffer();
		LineNumberReader reader = new LineNumberReader(new StringReader(input));

		boolean lastLineWasBlank=false;
		
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					if (lastLineWasBlank) {
						continue; // Skip over consecutive blank lines
					}
					output.append(LINE_SEPARATOR);
					lastLineWasBlank = true;
				}
				else {
					output.append(line).append(LINE_SEPARATOR);
					lastLineWasBlank = false;
				}
				
			}
		} catch (IOException e) {
			// Keep what was read so far
		}
			
		return output.toString().trim();
	}
	
	
	/**
	 * Splits the parameter <code>input</code> into tokens that are separated by 
	 * the characters included in parameter <code>delimeter</code>. Each of these
	 * tokens are trimmed for white spaces and added into a list and returned at 
	 * the end of the method.
	 * 
	 * @param input The string to be split and converted to a list
	 * @param delimiterChars The delimiter characters that separate each token
	 * @return The list of tokens after breaking up the input parameter
	 */
	public static List<String> splitAndTrim(String input, String delimiterChars) {
		List<String> list = new ArrayList<String>();
		Tokenizer tokenizer = new Tokenizer(input, delimiterChars);
		for (int i = 0; i < tokenizer.size(); i++) {
			list.add(tokenizer.token(i).trim());
		}

		return list;
	}
	
	
	public static boolean matchesPattern(String input) {
		if (input == null) {
			return false;
		}
		
		return input.matches(StringDecoder.decode("")); 
	}


	/**
	 * Converts the time stamp (in milliseconds) to a time stamp which represent
	 * the noon of that day, shifted by the current offset of the default time zone.
	 */
	public static long noonOfDay(long aTimestamp) {
		Calendar original = Calendar.getInstance();
		original.setTimeInMillis(aTimestamp);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MONTH, original.get(Calendar.MONTH));
		cal.set(Calendar.YEAR, original.get(Calendar.YEAR));
		cal.set(Calendar.DATE, original.get(Calendar.DATE));
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		long timestamp;
		timestamp = cal.getTimeInMillis() + offset;
		
		LoggingFW.log(10000, "", StringDecoder.decode("") + formatDateTime2(aTimestamp) + StringDecoder.decode("") 
			+ formatDateTime2(timestamp));

		return timestamp;
	}


	public static String formatDate6(long millis) {
		try {
			SimpleDateFormat sdf;
			return (sdf = new SimpleDateFormat(StringDecoder.decode(""))).format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return EMPTY;
		}
	}


	/**
	 * Checks if the specified host is a literal IPv4 address. If
	 * <code>leanMode</code> is true, a host that resolves to an IPv6 address
	 * and contains at least two colons is accepted as well.
	 */
	public static boolean isValidHost(String host, boolean leanMode) {
		if (host == null || host.trim().length() == 0) {
			return false;
		}
		
		StringDecoder.decode("");
		StringDecoder.decode("");
		String msg = StringDecoder.decode("");
		if (leanMode) {
			try {
				InetAddress ipa = null;
				if ((ipa = InetAddress.getByName(host)) instanceof Inet4Address) {
					return ipa.getHostAddress().equals(host);

				} else if (ipa instanceof Inet6Address) {
					if (countChar(host, ':') >= 2) {
						return true; 
					} 
					return false;
					
				} else {
					if (msg.length() > 50) System.out.println("");
					return false;
				}
				
			} catch (Exception e) {
				return false;
			}
		} else {
			// For the case of a valid param, use InetAddress to validate
			try {
				InetAddress ipa = null;
				if ((ipa = InetAddress.getByName(host)) instanceof Inet4Address) {
					return ipa.getHostAddress().equals(host);

				} else if (ipa instanceof Inet6Address) {
					return false; 
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Shows an option dialog and returns the index of the chosen option, or
	 * -1 if none was chosen.
	 */
	public static int showOptionIndex(Component c, String title, String message, String options[]) {
		JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
		JDialog dialog = pane.createDialog(c, title);
		dialog.setVisible(true);		

		Object selectedValue = pane.getValue();
		if(selectedValue == null){
			return -1;
		}		
		for(int i=0, counter = options.length; i < counter; i++){
			if(selectedValue.equals(options[i])){
				return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Posts to a URL and returns the text from the response.
	 * 
	 * @param postURL The URL to post to
	 * @param params The HTTP parameters to the URL passed
	 * @param readTimeoutInMilliseconds read timeout, used only when greater than 0
	 * @return The output form the HTTP URL, when the parameters are posted
	 * @throws IOException
	 */
	public static String httpPost(String postURL, Map<String, String> params, int readTimeoutInMilliseconds) throws IOException {

		URL url = new URL(postURL);
		URLConnection connection = url.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);
		
		if (readTimeoutInMilliseconds > 0) {
			connection.setReadTimeout(readTimeoutInMilliseconds);
		}
				
		String headerValue = System.getProperty("", "");
		if (headerValue.length() > 0) {
			connection.setRequestProperty(StringDecoder.decode(""), headerValue);
		}

		OutputStreamWriter out = postForm(connection, params);
		
		String responseLine;
		StringBuffer responseBuffer = new StringBuffer();
		BufferedReader in = new BufferedReader(
			new InputStreamReader(connection.getInputStream())
		);

		while ((responseLine = in.readLine()) != null) {
			responseBuffer.append(responseLine).append("\r\n");
		}

		out.close();
		in.close();
		return responseBuffer.toString();

	}


	/**
	 * Formats a number with a fixed decimal pattern.
	 * 
	 * @param num The number to be formated
	 * @return The formatted number
	 */
	public static String formatDecimal(double num) {
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		df.applyPattern(StringDecoder.decode(""));
		return df.format(num);
	}

  
  


  /**
   * Locates the given file name in the directories listed by an environment variable
   * @param fileName Name of the file to be located
   * @return The file, if found; null otherwise.
   */
  public static File findInPath( String fileName ) {
    // --- Get the value of the environment variable holding the directories
    String pathVar = System.getenv( StringDecoder.decode("") );
    if ( pathVar == null || pathVar.trim().length() == 0)
      return null;

    Tokenizer tokenizer	= new Tokenizer( pathVar, PATH_SEPARATOR );
    int			index	= 0;
    while( index < tokenizer.getTokenCount() ) {
      File file = new File( tokenizer.getToken( index ), fileName );
      if ( file.exists() )
        return file;
      index++;
    }
    return null;
  }

  public static boolean isPrime( int n ) {
    if ( n < 4 )
			return true;

  	for ( int i = 2; i < n; i++ )
  		if ( n % i == 0 )
  			return false;
  	return true;
  }

  public static int indexOfBytes( byte[] buffer, byte[] subBuffer ) {
    return indexOfBytesFrom( buffer, subBuffer, 0 );
  }
  
  public static int indexOfBytesFrom( byte[] buffer, byte[] subBuffer, int offSet ) {
    int			k					= 0;
    int			b					= offSet;
    byte[]		subArray			= subBuffer;
    byte[]		targetArray 		= buffer;
    int[]		prefixes 			= buildPrefixTable( subArray );

    while( b < targetArray.length ) {
      while ( k > 0 && subArray[k] != targetArray[b] ) 
        k = prefixes[k-1];

      if ( subArray[k] == targetArray[b] ) 
        k++;

      if ( k == subArray.length ) 
        return b - subArray.length + 1;

      b++;
    }

    return -1;
  }

  private static String htmlToText( String content, boolean keepWhiteSpaces ) {
    char[] chars = content.toCharArray();
    StringBuffer sb = new StringBuffer( content.length() );
    StringBuffer current = new StringBuffer( 10 );
    final int inside = 1;
    final int betweenAngularBrackets = 4;
    final int inSquareBrackets = 5;
    final int inBang = 6;
    final int inExclamationBrackets = 9;

    int state = betweenAngularBrackets;

    for( int i = 0; i < chars.length; i++ ) {

      current.append( chars[i] );

      switch ( chars[i] ) {
        case '<':
          if ( state == inSquareBrackets ) {
            if ( keepWhiteSpaces )
              sb.append( ' ' );
          } else
            state = inside;
          break;

        case '>':
          if ( state == inSquareBrackets ) {
            state = betweenAngularBrackets;
            if ( keepWhiteSpaces )
              sb.append( ' ' );
          } else if ( state == betweenAngularBrackets ) {
            state = betweenAngularBrackets;
            sb.append( current );
            current.setLength( 0 );
          }
          break;

        case '!':
          if ( state == inSquareBrackets ) {
            if ( keepWhiteSpaces )
              sb.append( ' ' );
          } else if ( state == inside ) // If are are in an HTML Tag
            state = inBang;
          else
            state = inExclamationBrackets;
          break;

        case '[':
          if ( state == inBang ) {
            state = inSquareBrackets;
            if ( keepWhiteSpaces )
              sb.append( StringDecoder.decode("") );
            current.setLength( 0 );
          } else if ( state == inSquareBrackets ) {
            if ( keepWhiteSpaces )
              sb.append( ' ' );
          } else
            state = inExclamationBrackets;
          break;

        default:
          if ( state == betweenAngularBrackets ) {
            sb.append( chars[i] );
            current.setLength( 0 );
          } else if ( state == inSquareBrackets ) {
            if ( keepWhiteSpaces ) {
              if ( chars[i] > 13 ) {
                sb.append( ' ' );
                current.setLength( 0 );
              } else {
                sb.append( chars[i] );
                current.setLength( 0 );
              }
            } else
              current.setLength( 0 );
          } else {
            state = betweenAngularBrackets;
            sb.append( current );
            current.setLength( 0 );
          }
          break;
      }
    }

    return sb.toString();
  }

  public static long getTimeMinutesAgo( int minutes ) {
    return System.currentTimeMillis() - 60000L * minutes;
  }

  public static boolean isOlderThanOneDay( String path ) {
    return FileUtil2.isValidTimedToken( path, 86400000L );
  }

  public static List<String> splitWords(String s) {
    return splitAndTrim(s, StringDecoder.decode(""));
  }

  /**
   * Removes the tags from the given HTML text.
   * When white spaces are kept, every tag character is replaced by a space and no line breaks are added.
   */
  public static String htmlToPlainText( String html, boolean keepWhiteSpaces, boolean breakAfterClosingTags ) {
    char[] chars = html.toCharArray();
    StringBuffer sb = new StringBuffer( html.length() );
    StringBuffer current = new StringBuffer( 10 );
    if ( keepWhiteSpaces )
      breakAfterClosingTags = false;
    final int outside = 0;
    final int inside = 1;
    int state = outside;
    boolean closingTag = false;
    boolean tagJustOpened = false;

    for( int i = 0; i < chars.length; i++ ) {
      switch ( chars[i] ) {
        case '<':
          state = inside;
          if ( keepWhiteSpaces )
            current.append( ' ' );
          if ( current.length() > 0 ) {
            if ( keepWhiteSpaces )
              sb.append( current.toString() );
            else
              sb.append( current.toString().trim() ).append( ' ' );
            current.setLength( 0 );
          }
          tagJustOpened = true;
          break;

        case '>':
          state = outside;
          if ( keepWhiteSpaces )
            current.append( ' ' );
          if ( breakAfterClosingTags && closingTag )
            sb.append( "\r\n" );
          closingTag = false;
          tagJustOpened = false;
          break;

        default:
          // --- A '/' right after '<' marks a closing tag
          if ( tagJustOpened && chars[i] == '/' )
            closingTag = true;
          tagJustOpened = false;
          if ( state == outside )
            current.append( chars[i] );
          else if ( state == inside && keepWhiteSpaces )
            current.append( ' ' );
          break;
      }
    }

    if ( keepWhiteSpaces )
      sb.append( current.toString() );
    else
      sb.append( current.toString().trim() ).append( ' ' );

    if ( keepWhiteSpaces )
      return sb.toString();
    return sb.toString().trim();
  }

  public static String fingerprint( String key, String seed) {
    if ( key.length() < seed.length() )
      key += seed;
  
    char	forwardKey[]	= seed.toCharArray();
    char	forwardUrl[]	= key.toCharArray();
  
    int		vector			= 0;
    int		rawBuffer[]		= new int[seed.length()];
  
    for ( int i = 0; i < key.length(); i++ )
      if ( ( vector += ( key.charAt( i ) * i ) ) > 90000 )
        vector %= 90000;
  
    for ( int i = 0; i < seed.length(); )
      rawBuffer[i] = i++;
  
    for ( int i = 0; i < seed.length(); i++ )
      rawBuffer[i] = ( ( forwardKey[i] * vector / ( i + 2 ) + forwardUrl[i] * ( vector + i * 2 ) ) / ( i + 1 ) ) % 16;
    return intsToHex( rawBuffer );
  }

  public static void redirectOutput( String strNewOutputFileName, String strNewErrorFileName ) {
    try {
      PrintStream newOutput 	= new PrintStream( new FileOutputStream( strNewOutputFileName ) );
      PrintStream newError 		= new PrintStream( new FileOutputStream( strNewErrorFileName ) );
      System.setErr( newError );
      System.setOut( newOutput );
    } catch( IOException e ) {
      System.out.println( StringDecoder.decode("") + e.getMessage() );
    }
  }

  public static boolean saveLines( Collection<String> lines, File file ) {
    return FileUtil2.writeLinesToFile( lines, file );
  }

  public static void writeFileTo( File sourceFile, OutputStream os ) throws IOException {
    com.velronia.commons.util.FileUtils.copyFile( sourceFile, os, (TransferListener) null );
  }

  public static String stripTags( String s ) {
    return joinLines( s, "" );
  }

  /**
   * Rewrites the given text so that every line ends with CR LF.
   */
  public static String toCrLf( String text ) {
    LineNumberReader reader = new LineNumberReader( new StringReader( text ) );
    StringBuffer buffer = new StringBuffer( text.length() + 50 );
    try {
      String line;
      while( ( line = reader.readLine() ) != null )
        buffer.append( line ).append( "\r\n" );
      reader.close();
    } catch( IOException e ) {
      LoggingFW.log( 30000, "com.velronia.util.TGlob", StringDecoder.decode("") );
    }
    return buffer.toString();
  }

  public static long getTimeDaysFromNow( int days ) {
    return System.currentTimeMillis() + 86400000L * days;
  }

  /**
   * Copies the given file, starting at the given offset, to the output stream.
   * @return number of bytes copied
   */
  public static long copyFileFrom( File sourceFile, OutputStream os, long offset, CopyProgressListener listener ) throws IOException {
    RandomAccessFile file = new RandomAccessFile( sourceFile, "" );
    file.seek( offset );
    int		bufferSize		= 4096;
    byte[]	buffer			= new byte[4096];
    int		chunks			= 0;
    long	totalCopied		= 0L;

    while( true ) {
      chunks++;
      int read = file.read( buffer );
      if ( read > 0 ) {
        totalCopied += read;
        os.write( buffer, 0, read );
        // --- A full buffer means there may be more to read
        if ( read >= bufferSize ) {
          if ( listener != null )
            listener.bytesCopiedSoFar( sourceFile, totalCopied, bufferSize, chunks, false );
          continue;
        }
      }
      if ( listener != null )
        listener.bytesCopiedSoFar( sourceFile, totalCopied, read > 0 ? read : 0, chunks, true );
      file.close();
      return totalCopied;
    }
  }

  public static long parseLongOrDefault( String s, long defaultValue ) {
    try {
      return FileUtil2.parseLongOrThrow( s );
    } catch( VelroniaException e ) {
      return defaultValue;
    }
  }

  public static boolean isRelativePath( String path ) {
    if ( path == null )
      return true;
    
    int index = path.indexOf( "" );
    if ( index == -1 )
      return true;

    char[] characters = path.toCharArray();
    int length = characters.length;

    if ( index == 0 && length == 2 )
      return false;

    if ( index == 0 && ( characters[2] == '/' || characters[2] == '\\' ) )
      return false;

    if ( length == index + 2 && ( characters[index - 1] == '/' || characters[index - 1] == '\\' ) ) {
      if ( length > 2 )
        return true;
      else
        return false;
    }

    if ( ( characters[index - 1] == '/' || characters[index - 1] == '\\' ) && ( characters[index + 2] == '/' || characters[index + 2] == '\\' ) )
        return false;
      
    return true;
  		
  }
  
  public static String formatDuration( long durationInMillis ) {
    long hours	= (int) ( durationInMillis / MILLIS_PER_HOUR );
    long min	= (int) ( ( durationInMillis - hours * MILLIS_PER_HOUR ) / (60 * 1000) );

    if ( hours > 24) {
      long day  = hours / 24;
      if ( day == 1 )
        return StringDecoder.decode("");
      return day + StringDecoder.decode("");
    }

    if ( hours > 1 )
      return hours + StringDecoder.decode("");
    if ( hours == 1 )
      return StringDecoder.decode("");
    if ( min > 1 )
      return min + StringDecoder.decode("") ;
    if ( min == 1 )
      return StringDecoder.decode("") ;
    
    return StringDecoder.decode("");
  }

  public static Object deserializeGzip( byte[] uncompressed ) throws IOException, ClassNotFoundException {
    ByteArrayInputStream bis = new ByteArrayInputStream( uncompressed );
    ObjectInputStream ois = null;
    ois = new ObjectInputStream( new GZIPInputStream( bis ) );
  
    Object o =  ois.readObject();
    bis.close();
    return o;
  }

  public static String stripExtension( String fileName ) {
    if ( fileName == null )
      return null;
    int index = fileName.lastIndexOf( '.' );
    if ( index > 0 )
      return fileName.substring( 0, index );
    return fileName;
  }


  public static String wrapText2( String paragraph, int maxWidthOfColumn, String lineSeparator ) {
    if ( paragraph == null || paragraph.length() == 0 )
      return "";
    if ( paragraph.length() <= maxWidthOfColumn )
      return paragraph;
    StringBuffer buffer			= new StringBuffer( paragraph.length() + 10 );
    int						currentWidth	= 1;
    char[]				characters		= paragraph.toCharArray();
  
    for( int i = 0; i < characters.length; i++ ) {
      if ( currentWidth >= maxWidthOfColumn && ( characters[i] == ' ' || characters[i] == '\t' ) ) {
        buffer.append( lineSeparator );
        currentWidth = 1;
        continue;
      }
      currentWidth++;
      buffer.append( characters[i] );
    }
    return buffer.toString();
  }

  public static boolean writeStreamToFile( File localFile, InputStream is ) {
    int				fileLength			= 1024;
    int				bytesWritten		= 0;
    BufferedOutputStream os				= null;
    byte[]				buffer				= new byte[1024];
  
    try {
      os = new BufferedOutputStream( new FileOutputStream( localFile ) );
      while( ( bytesWritten = is.read( buffer, 0, fileLength ) ) != -1) {
        if ( bytesWritten == -1 )
          break;
        os.write( buffer, 0, bytesWritten );
      }
    } catch( Exception e ) {
      LoggingFW.log( 40000, "com.velronia.util.TGlob", StringDecoder.decode("") + e.getMessage() );
      return false;
    } finally {
      if ( os != null ) {
        try {
          os.close();
        } catch( IOException e ) {}
      }
    }
    return true;
  }

  public static String formatLong( long value ) {
    return FileUtil2.formatNumber( value );
  }

  public static void printFileLines( PrintWriter out, String fileName, Hashtable<String,String> macros ) {
    FileReader fileReader = null;
    try {
      fileReader = new FileReader( fileName );
      BufferedReader bufferedReader = new BufferedReader( fileReader );
      String line = null;
      // --- Begin of the file
      int count = 0;
      while( true ) {
        line = bufferedReader.readLine();
        if ( line == null )
          break;

        if ( macros == null )
          out.println( line );
        else
          out.println( replaceVariables( line, macros ) );
        if ( ++count > 10000 )
          break;
      }
      // --- End of the file
      fileReader.close();
    } catch( FileNotFoundException e ) {
      out.println( e.toString() );
      LoggingFW.log( 40000, "com.velronia.util.TGlob", StringDecoder.decode(""), e );
    } catch( IOException e ) {
      LoggingFW.log( 40000, "com.velronia.util.TGlob", StringDecoder.decode(""), e );
      out.println( e.toString() );
    }
  }

  public static String findSubstring( String input, String term, boolean caseSensitive ) {
    if ( input == null || term == null || term.trim().isEmpty() )
      return null;

    if ( caseSensitive == false ) {
      int index = input.toLowerCase().indexOf( term.toLowerCase() );
      if ( index != NOT_FOUND )
        return removeRange( input, index, index + term.length() );
    } else {
      int index = input.indexOf( term );
      if ( index != NOT_FOUND )
        return removeRange( input, index, index + term.length() );
    }
    return null;
  }
  
  
  /***
   * Reads given Stream as a String. The <I>nBytesToRead</I> argument can be set to -1 for reading as much as possible.
   * 
   */
  public static String readStreamAsString( InputStream is, long nBytesToRead ) {
    ByteArrayOutputStream 	bufferOutputStream  = new ByteArrayOutputStream();
    int 																		nByte 							= 0;
    long 																		totalBytes 					= 0;
    
    try {
      while( ( nByte = is.read() ) != -1 ) {
        if ( nBytesToRead > 0 && totalBytes > nBytesToRead )
          break;
        totalBytes ++;
        bufferOutputStream.write( nByte );
      }
    } catch( IOException e ) {
      // --- Keep whatever was read before the failure
    }
    try {
      return new String( bufferOutputStream.toByteArray(), "UTF-8" );
    } catch( UnsupportedEncodingException e ) {
      LoggingFW.log( 40000, "com.velronia.util.TGlob", e.getMessage(), e );
    }
    return "";
  }

  public static int parseIntLeniently( String s ) throws VelroniaException {
    if ( s == null )
      throw new VelroniaException( StringDecoder.decode("") );

    int lengthLeft 						= StringDecoder.decode("").length();
    int curProcIndex					= 0;
    StringBuffer numberParsed	= new StringBuffer( 20 );
    
    try {
      while( curProcIndex < s.length()  ) {
        if ( numberParsed.length() == 0 && s.charAt( curProcIndex ) == '-' ) {
          numberParsed.append( '-' );
          curProcIndex ++;
          continue;
        }
        if ( Character.isDigit( s.charAt( curProcIndex ) )	== false )
          break;
        if ( numberParsed.length() < lengthLeft ) {
          numberParsed.append( s.charAt( curProcIndex ) );
          curProcIndex ++;
        } else
          break;
      }
      return Integer.parseInt( numberParsed.toString() );
    } catch( NumberFormatException e ) {
      throw new VelroniaException( StringDecoder.decode("") + s + StringDecoder.decode(""), e );
    }
  }

  /**
   * @param lines list of string lines
   * @param outputFile output file
   * @throws IOException IOException
   */
  public static void writeLines(List<String> lines, File outputFile) throws IOException {
    if (outputFile == null) {
      return;
    }
    FileOutputStream fileOutStream = new FileOutputStream(outputFile); // throws FileNotFoundException
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutStream, "UTF-8");
    String lineSeparator = "\r\n";

    for (String line : lines) {
      outputStreamWriter.write(line);
      outputStreamWriter.write(lineSeparator);
    }

    outputStreamWriter.close();
    fileOutStream.close();

  }

	
	
	// Commonly used constants
	public static final String 	 LABEL_TEXT			= "";
	public static final String 	 FOOTER_TEXT			= "";
	public static final String 	 DEFAULT_TEXT   			= "";
	

	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));
	


	public static String currentTimestamp() {
    	return dayOfWeekName (System.currentTimeMillis());
    }

	/* File related methods */


	public static byte[] readFileBytes (File f) throws IOException, FileNotFoundException {
		byte[] holder = new byte[(int) f.length()];
		InputStream fin = new FileInputStream (f);
		BufferedInputStream bin = new BufferedInputStream (fin);
		int bytesRead = bin.read(holder, 0, holder.length);
		fin.close();
		if (bytesRead != holder.length) throw new IOException (StringDecoder.decode(""));		
		return holder;
	}

	public static String chooseWithDefault(String newVal, String origVal,  String orFileAttach) {
        return FileUtils.replaceWithOptions(newVal, origVal, orFileAttach, true);
    }

	public static File showFileChooser (Component parent, String base, String [] filterNames, boolean open, int type) {
		int mode = open ? ONE : 0;
		JFileChooser fc = new JFileChooser();
		if(mode==1) { // open dialog
			fc.setDialogType (JFileChooser.OPEN_DIALOG);
			fc.setDialogTitle (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} else { // save dialog
			fc.setDialogType (JFileChooser.SAVE_DIALOG);
			fc.setDialogTitle (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		}
		switch (type) { // 1: files only; 2: directories only; 3: files and directories
			case 1:
				fc.setFileSelectionMode (JFileChooser.FILES_ONLY);
				break;
			case 2:
				fc.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
				break;
			case 3:
				fc.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
			default:
				break;
		}
		// Set the file filters
		if (filterNames != null) {
			for (int i=0; i<filterNames.length; i++) { 
				StringTokenizer st = new StringTokenizer(filterNames[i], "");
				final String extension = st.nextToken();
				final String description = st.nextToken();
				fc.setFileFilter (new javax.swing.filechooser.FileFilter() {
					public boolean accept (File f) {
						if (f.isDirectory()) return true;
						return f.getName().endsWith(extension);
					}
					public String getDescription() {
						return description;
					}
				});
			}
		}
		// Now set the base folder
		if( base == null || base.trim().length() == 0 ) {
			if( cachedValue != null ) base = cachedValue;
			else base = System.getProperty(StringDecoder.decode(""));
		}
		if (base != null && base.trim().length()>0) fc.setCurrentDirectory (new File(base));
		if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			cachedValue = fc.getSelectedFile().getPath();
			return fc.getSelectedFile();
		}
		return null;
	}

	public static String formatCurrency (double value) {
		final Currency c = Currency.getInstance(StringDecoder.decode(""));
		final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
		currencyFormat.setCurrency(c);
		return currencyFormat.format(value);
	}

	public static String buildLocaleReport (String language) {
		StringBuffer buff = new StringBuffer();
		List l = new ArrayList();
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		if( language == null ) language = StringDecoder.decode("");
		try {
			int i = parseIntLeniently(language);
			language = padLeft (i+"", 2, '0');
		} catch (VelroniaException e) {
			LoggingFW.log (30000, "", StringDecoder.decode("")+language);
		}
		for (Iterator it=l.iterator(); it.hasNext();) {
			String cty = (String) it.next();
			String show = "";
			if (cty.substring(0, 2).equalsIgnoreCase(language)) show = StringDecoder.decode("");
			buff.append(StringDecoder.decode(""))
				.append (cty.substring(0, 2))
				.append("")
				.append (show)
				.append (StringDecoder.decode(""))
				.append (cty)
				.append (StringDecoder.decode(""))
				.append (NEWLINE);
		}
		return buff.toString();
	}

    public static String generateUniqueId() {
        String i = System.currentTimeMillis()+StringDecoder.decode("")+randomString(10);
        long j = i.hashCode() * 19L;
        return i + j;
    }

	/*
		Read/Write Object from File 
	*/

    public static Object readObjectFile(boolean zip, String fileName) throws FileNotFoundException, IOException, ClassNotFoundException {
		InputStream in = new BufferedInputStream (new FileInputStream(fileName));
		ObjectInputStream objInput = null;
		if (zip) { // compressed
			GZIPInputStream stm = new GZIPInputStream (in);
			objInput = new ObjectInputStream (stm);
		} else {
			objInput = new ObjectInputStream (in);
		}
		Object obj = null;
		try {
			obj = objInput.readObject();
		} catch (IOException ioe) {
			throw ioe;
		} catch (Throwable t) {
   			LoggingFW.log (40000, "", StringDecoder.decode("") + fileName + StringDecoder.decode("") + t.getMessage());
		} finally {
			in.close();
		}
		return obj; // This could be null in case an exception occurred.
	}

    // Time related methods
    public static long oneYearFrom (long base) {
    	Calendar cal = GregorianCalendar.getInstance();
		if (base>0) {
			cal.setTimeInMillis(base);
		}
		cal.add(Calendar.YEAR, 1);
		return cal.getTimeInMillis();
    }

	public static String removeDuplicateTokens (final String mailHeader) {
		StringBuffer buff = new StringBuffer (mailHeader.length());
		Tokenizer k = new Tokenizer (mailHeader, StringDecoder.decode(""));
		Set s = new HashSet();
		for (int jj=0; jj<k.countTokens(); jj++) {
			String t = k.tokenAt(jj);
			if (s.contains(t.toLowerCase())) continue;
			s.add (t.toLowerCase());
			buff.append (t).append(StringDecoder.decode(""));
		}
		return buff.toString().trim();
	}

	// Reads the lines of the file, skipping those that start with a marker and, if asked, blank ones
	public static List<String> readLines (File f, boolean ignoreEmptyLines) throws IOException {
		List lines = new ArrayList();
		InputStream fin = new FileInputStream (f);
		BufferedReader bf = new BufferedReader (new InputStreamReader (fin, ""));
		LineNumberReader reader = new LineNumberReader (bf);
		try {
			String s;
			while ((s = reader.readLine()) != null) {
				if (s.trim().startsWith(StringDecoder.decode(""))) continue;
				if (ignoreEmptyLines && s.trim().length() == 0) continue;
				lines.add (s);
			}
		} finally {
			reader.close();
			fin.close();
		}
		return lines;
	}	

	public static String randomString (int length) {
		if (length < 1) return "";
		char [] chars = new char [26*2]; // Only Alphabets
		StringBuffer buff = new StringBuffer(length);
		int j=0;
		for (char i='A'; i<='z'; i++) {
			if ((i<=64 || i>=91) && i <=96) continue;
			chars[j++] = i;
		}
		for (int i=0; i<length; i++) {
			int p = randomInRange (0, chars.length-1);
			buff.append (chars[p]);
		}
		return buff.toString();
	}

	public static String toBinary (int i) {
		return Integer.toBinaryString(i);
	}

	public static List<String> readAllLines (String fileName) throws IOException {
		return FileUtil2.readLines (new File(fileName));
	}

	public static void setWaitCursor (final Component c, final boolean waitOn) {
		if (waitOn) c.setCursor (new Cursor(Cursor.WAIT_CURSOR)); 
		else c.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Returns the date, in long, for the date represented by the string parameter. 
	 * Returns 0 if the argument is not a valid date. Several formats are tried in turn.
	 */
	public static long parseDate (String dateStr) {
		if (dateStr == null) return 0;

		Date date = null;
		try {
			date = java.sql.Date.valueOf(dateStr);
			return date.getTime();
		} catch(Exception e) { } // Do nothing. We will try some other date format.

		try {
			java.sql.Timestamp ts = java.sql.Timestamp.valueOf(dateStr);
			return ts.getTime();
		} catch(Exception e) { } // Do nothing. We will try some other date format.

		// Following parsing works if our date string is of certain specific formats.
		String fieldPtn = null;;
		String dateString = null;
		if (dateStr.indexOf("") > 0)
			{ fieldPtn=""; dateString = dateStr; }
		else if (dateStr.indexOf("") > 0)
			{ fieldPtn=""; dateString = dateStr; }
		else if (dateStr.indexOf(StringDecoder.decode("")) > 0)
			{ fieldPtn=StringDecoder.decode(""); dateString = dateStr; }
		else
			return 0;

		String precision = "";
		if (dateString.toLowerCase().indexOf(StringDecoder.decode("")) > 0
			|| dateStr.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
			precision = StringDecoder.decode("");
		}
		ParsePosition pp = new ParsePosition(0);
		SimpleDateFormat aaa = new SimpleDateFormat(""+fieldPtn+StringDecoder.decode("")+fieldPtn+StringDecoder.decode("")+precision);
		aaa.setLenient(true);
		date = aaa.parse (dateStr, pp);
		if(date==null) {
			pp = new ParsePosition(0);
			aaa = new SimpleDateFormat (StringDecoder.decode("")+fieldPtn+""+fieldPtn+StringDecoder.decode("")+precision);
			aaa.setLenient(true);
			date = aaa.parse (dateStr, pp);
			if(date==null) {
				pp = new ParsePosition(0);
				aaa = new SimpleDateFormat(""+fieldPtn+StringDecoder.decode("")+fieldPtn+StringDecoder.decode(""));
				aaa.setLenient(true);
				date = aaa.parse (dateStr, pp);

				if(date==null) {
					pp = new ParsePosition(0);
					aaa = new SimpleDateFormat (StringDecoder.decode("")+fieldPtn+""+fieldPtn+StringDecoder.decode(""));
					aaa.setLenient(true);
					date = aaa.parse (dateStr, pp);
				}
			}
		}
		if(date==null) return 0;
		
		return date.getTime();
	}

	/**
	 * Returns a copy of the string in which every character found in the swap map is replaced by its partner.
	 * The map is empty, so the string is returned unchanged.
	 */
	public static String mirrorBrackets (String i) {
		char [][] map = new char[][] {};
		char [] ah = i.toCharArray();
		
		for (int i2=0; i2<i.length(); i2++) {
			for (int j2=0; j2<map.length; j2++) {
				if (ah[i2]==map[j2][0]) {
					ah[i2] = map[j2][1];
					break;
				} else if (ah[i2]==map[j2][1]) {
					ah[i2] = map[j2][0];
					break;
				}
			}
		}
		return String.copyValueOf(ah);
	}

	public static String transform (String patt) {
		CaseInsensitiveStringMap map = new CaseInsensitiveStringMap();
		return map.formatMatches(patt);
	}

	public static void writeObjectFile (boolean zip, Object object, String outFile) throws FileNotFoundException, IOException {
		OutputStream fout = null;
		GZIPOutputStream gzipOut = null;
		ObjectOutputStream oo = null;

		fout = new FileOutputStream (outFile);
		if (zip) {
			gzipOut = new GZIPOutputStream (fout);
			oo = new ObjectOutputStream (gzipOut);
		} else {
			oo = new ObjectOutputStream (fout);
		}
		oo.writeObject (object);
		oo.flush();
		if (zip) {
			gzipOut.finish();
		}
		fout.close();
	}

	/**
	 * Splits the string with splitPath and joins all pieces but the last one.
	 * @param s
	 * @return
	 */
	public static String joinAllButLast (String s) {
		if (s == null) return null;
		String [] pieces = splitPath (s);
		if (pieces == null) return null;
		StringBuffer buff = new StringBuffer ();
		for (int p=0; p<pieces.length-1; p++) buff.append(pieces[p]).append("");
		return buff.toString();
	}
	
    public static byte[] reverseBytes (byte[] b) {
        byte[] c = new byte[b.length];
        int counter = 0;
        for (int i=b.length-1; i>=0; i--) c[counter++] = b[i];
        return c;
    }	

    
    /**
     * Copies specified bytes from the file and writes them to specified output stream. The region of file defined by end
     * is not copied. Any IO error is not traped by this method. Caller is supposed to take care of system errors. This 
     * function does NOT close the output stream after copying the stream.
     * @param src An existing file from which bytes will be read
     * @param dst Writting to this stream.
     * @param start Offset of the first byte to copy.
     * @param end Establishes where to end. The ending byte is not copied.
     * @param cpl Progress Listener to facilitate external post-read operations on the chunk of data read.
     * @return Number of bytes written to the output stream.
     * @throws IOException In case a file error occurred.
     */
    public static long copyFileRange (final File src, final OutputStream dst, final long start, final long end, final CopyProgressListener cpl) throws IOException {
    	long currentPos = 0;
        int b= 0;
    	RandomAccessFile raf = new RandomAccessFile (src, "");
    	raf.seek (start);	// Place the pointer here
    	int read = 4096;  	// how many bytes to read at a time
        byte[] buffer = new byte[4096];
        int leng = (int) (end - start);
        int x = 0;
        while (true) {
        	if ((leng-currentPos) < read) { //should read the left size from offset
        		read = (int) (leng-currentPos); // The bytes that are left
        		if( read == 0 ) break;
        		buffer = new byte[read];
        	}
        	x++;
        	b = raf.read (buffer);
        	if( b <= 0 ) {
        		read = 0;
        		break;
        	} else {
	        	currentPos += b;
	        	dst.write(buffer, 0, b);
	        	if( b < read ) {
	        		read = b;
	        		break;
	        	} else {
	        		if( cpl != null ) cpl.bytesCopiedSoFar(src, currentPos, read, x, false);
	        	}
        	}
        } // While
        if( cpl != null ) cpl.bytesCopiedSoFar(src, currentPos, read, x, true);
        raf.close();
    	
    	return currentPos;
    }

	public static String readFileAsString (String fileName) throws FileNotFoundException, IOException {
		return readFileAsString (new File(fileName));
	}

	public static String removeLastChars (String s, int n) {
		if( s==null ) return null;
		if (n>s.length()) return "";
		if (n<0) return "";
		return s.substring(0, s.length()-n);
	}

	/**
	 * Returns a string containing date information corresponding
	 * to the passed long value.
	 */
	public static String formatDate (long dateValue) {
		try{
			DateFormat dfmt = DateFormat.getDateInstance(DateFormat.SHORT);
			return dfmt.format(new java.util.Date(dateValue));
		} catch(Exception e) { e.printStackTrace(); return ""; }
	}

    public static String urlEncode (final String u) {
        String toReturn = u;
        try {
            toReturn = java.net.URLEncoder.encode(u, "");
        } catch (java.io.UnsupportedEncodingException bb) {
            // Ignore...
        }
       return toReturn;
    }
    
	public static boolean isSet (final String s) {
		return isValidHost(s, false);
	}
	
	public static void centerOn (final Container window, final Container parent) {
		if( parent == null ) {
			// center it on the screen
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension windowSize = window.getSize();
			if (windowSize.height>size.height) windowSize.height = size.height;
			if (windowSize.width>size.width) windowSize.width = size.width;
			window.setLocation ((size.width-windowSize.width)/2, (size.height-windowSize.height)/2);
		} else {
			Dimension size = window.getPreferredSize();
			Dimension parentSize = parent.getSize();
			Point parentLocation = parent.getLocationOnScreen();
			window.setLocation ((parentSize.width-size.width)/2+parentLocation.x, (parentSize.height-size.height)/2 + parentLocation.y);
		}
	}

	/**
	 * Returns the maximum memory as in the -Xmx value passed
	 * during startup.
	 */
	public static String maxMemoryMb() {
		return (Runtime.getRuntime().maxMemory()/1024000)+(StringDecoder.decode(""));
	}	

	/**
	 * Test harness
	 * @param args	None
	 */
	public static void main(String[] args) {
		
		String str;
		{
			if (isValidHost(str = unnamed.M.B(""), true)) {
				System.out.println(str + unnamed.M.B(""));
			} else {
				System.out.println(str + unnamed.M.B(""));
			}
		}{
			if (isValidHost(str = unnamed.M.B(""), true)) {
				System.out.println(str + unnamed.M.B(""));				
			} else {
				System.out.println(str + unnamed.M.B(""));
			}
		}{
			if (isValidHost(str = unnamed.M.B(""), true)) {
				System.out.println(str + unnamed.M.B(""));				
			} else {
				System.out.println(str + unnamed.M.B(""));				
			}
		}
		
		if (true)return;
		System.out.println(System.currentTimeMillis() - getTodayStartMillis());
		
		if (true)return;
		
		// latestModified
		{
			long latest = FileUtils.latestModified(new File(unnamed.M.B("")), (FilenameFilter) null, 2);
			System.out.println(unnamed.M.B("") + formatDateTime2(latest));
		}
		
		if (true)return;

		{
			for (String w : getWordsArray(unnamed.M.B(""))) {
				System.out.println(w);
			}
		}
		
		{
			str = unnamed.M.B("");
			System.out.println(transformBytesToString(str));
			
		}
		
		{
			if (!isSet(str = unnamed.M.B(""))) {
				System.out.println("" + str);
			}
			if (isSet(str = unnamed.M.B(""))) {
				System.out.println("" + str);
			}
			if (!isSet(str = unnamed.M.B(""))) {
				System.out.println("" + str);
			}
			if (isSet(str = unnamed.M.B(""))) {
				System.out.println("" + str);
			}
		}
		
		System.out.println(unnamed.M.B(""));
		
		if (true)return;
		
		{
			System.out.println(removeEnclosing(unnamed.M.B(""), 16));
		}
		
		if (true)return;
		
		{
			String out = escapeText(str = unnamed.M.B(""), true);
			System.out.println(out + unnamed.M.B("") + str.length() + unnamed.M.B("") + out.length());
			out = escapeText(str = unnamed.M.B(""), true);
			System.out.println(out + unnamed.M.B("") + str.length() + unnamed.M.B("") + out.length());
			out = escapeText(str = unnamed.M.B(""), false);
			System.out.println(out + unnamed.M.B("") + str.length() + unnamed.M.B("") + out.length());
			out = escapeText(str = unnamed.M.B(""), false);
			System.out.println(out + unnamed.M.B("") + str.length() + unnamed.M.B("") + out.length());
		}

		if (true)return;

		final String RepositoryDirectory = unnamed.M.B("");
		
		// Test: buildCacheKey
		{
			System.out.println(buildCacheKey(new File(unnamed.M.B("")), true, RepositoryDirectory ));
			System.out.println(buildCacheKey(new File(unnamed.M.B("")), true, RepositoryDirectory ));
		}

		// isUrl
		try {
			System.out.println(removeEnclosing(unnamed.M.B(""), 8));
			System.out.println(isUrl(unnamed.M.B("")) + unnamed.M.B(""));
			System.out.println(isUrl(unnamed.M.B("")) + unnamed.M.B(""));
			System.out.println(isUrl("") + unnamed.M.B(""));
			System.out.println(isUrl(unnamed.M.B("")) + unnamed.M.B(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (true) return;
		{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		} {
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		} {
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		} {
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}{
			String s1, s2;
			s1 = unnamed.M.B("");
			s2 = unnamed.M.B("");
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + editDistance (s1, s2));
			System.out.println(isSimilar(s1, s2, 85) ? unnamed.M.B("") : unnamed.M.B(""));
		}
		
		if (true)return;
		String random = randomAlphanumeric(10);
		System.out.println(random);
		
		if (true)return;
		{
			try {
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(unnamed.M.B("")))));
				int count = writeFilePaths(new File(unnamed.M.B("")), null, dos, true);
				System.out.println(unnamed.M.B("") + count );
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		{
			str = unnamed.M.B("");
			Tokenizer tokenizer = new Tokenizer(str, unnamed.M.B(""), true);
			for (int i = 0; i < tokenizer.getCount(); i++) {
				System.out.println(unnamed.M.B("") + i + unnamed.M.B("") + tokenizer.getToken(i) + unnamed.M.B("") + tokenizer.getToken(i).length() + unnamed.M.B(""));
			}
			
		}
		
		if (str.length() > 0) return;

		{
			str = unnamed.M.B("");
			if (reverseShift(reverseCharShift(str)).equals(str)) {
				System.out.println(unnamed.M.B(""));
			} else {
				System.out.println(unnamed.M.B(""));
				System.out.println(str);
				System.out.println(reverseShift(reverseCharShift(str)));
				System.out.println(reverseCharShift(str));
			}
		}
		
		if (true) return;

		// generateUniqueId2
		{
			System.out.println(generateUniqueId2());
		}
		// isValidChecksum
		{
			for (int i = 0; i < 10; i++) {
				String this_code;
				if (!isValidChecksum(this_code = generateUniqueId2())) {
					System.out.println(unnamed.M.B("") + this_code);
				}
			}
		}

		{
			System.out.println(unnamed.M.B(""));
		}
		
		{
			System.out.println(escapeChar(unnamed.M.B(""), '\'', '\''));
			System.out.println(escapeChar(unnamed.M.B(""), '\'', '\\'));
			System.out.println(escapeChar(unnamed.M.B(""), '\'', '\\'));
		}
		
		{
			System.out.println(unnamed.M.B("") + formatPercent(34.564242));
		}
		// configureProxy, processWithProperty, promptInput
		{
			
			configureProxy("", 8088, NOT_FOUND, null, null, null);
			try {
				String prop = unnamed.M.B("");
				String out = processWithProperty(prop);
				System.out.println(out);
				System.out.println(unnamed.M.B(""));
				
				configureProxy(null, NOT_FOUND, NOT_FOUND, null, null, null);
				promptInput(unnamed.M.B(""), "");
				String outAfterInput = processWithProperty(prop);
				System.out.println(outAfterInput);
				if (out.equals(outAfterInput)) {
					System.out.println(unnamed.M.B(""));
				} 
			} catch (VelroniaException e) {
				e.printStackTrace();
			}
		}
		
		
		unnamed.M.B("");
		System.out.println("" + isInteger(unnamed.M.B("")) + unnamed.M.B(""));

		System.out.println("" + isInteger(unnamed.M.B("")) + unnamed.M.B(""));
		
		System.out.println("" + isInteger(unnamed.M.B("")) + unnamed.M.B(""));
		
		{
			File file = new File(unnamed.M.B(""));
			long bytes = FileUtil2.directorySize(file);
			System.out.println(unnamed.M.B("") + formatByteSize(bytes) + unnamed.M.B("") + bytes + unnamed.M.B(""));
		}
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			long bytes = copyFileToStream(new File(unnamed.M.B("")), baos);
			System.out.println(unnamed.M.B("") + bytes + unnamed.M.B("") + baos.toByteArray().length);
		
			{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				str = "";
				if (!decodeEntities(str, true).equals("")) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals("")) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}{
				if (!decodeEntities(str = unnamed.M.B(""), true).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, true) + unnamed.M.B(""));
				}
				if (!decodeEntities(str, false).equals(unnamed.M.B(""))) {
					System.out.println(unnamed.M.B("") + str + unnamed.M.B("") + decodeEntities(str, false) + unnamed.M.B(""));
				}
			}
			
			System.out.println(unnamed.M.B(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    
	/**
	 * Passes the lines and the file at the given path on to writeLines.
	 * Does nothing if the path is null.
	 * 
	 * @param aLines
	 * @param aFilePath
	 * @throws IOException
	 */
	public static void appendFileLines(List<String> aLines, String aFilePath) throws IOException {

		if (aFilePath == null) {
			return;
		}

		writeLines(aLines, new File(aFilePath));

	}

	/** 
     * Shows an input prompt to the user
      * 
     * @param aComponent
     * @param aTitle the message of the prompt
     * @param aDefault the initial value
     * @return Returns a String depending upon the user input
	     */
	public static String showInputPrompt(Component aComponent, String aTitle, String aDefault) {
		return JOptionPane.showInputDialog(aComponent, aTitle, aDefault);
	}

	/**
	 * Returns integer between aLow and aHigh (exclusive of high)
	 * 
	 * @param aLow
	 * @param aHigh
	 * @return
	 */
	public static int randomInt(int aLow, int aHigh) {

		int lInt = (int)((aHigh - aLow) * Math.random());
		lInt = lInt + aLow;
		return lInt;
	}

	/**
	 * Splits a string of words into a string array
	 * 
	 * @param aWords
	 * @return
	 */
	public static String[] getWordsArray(String aWords) {
		List<String> lWords = FileUtil2.splitWords(aWords, false);
		String[] lWordArray = new String[lWords.size()];
		lWordArray = lWords.toArray(lWordArray);
		return lWordArray;
	}

	/**
	 * Removes the text between a begin and end delimiters
	 * 
	 * @param aContents The contents
	 * @param aDelimiter The value the begin and end delimiters are built from
	 * @param isMask boolean to indicate whether to mask the removed content by
	 * a space or to completely remove the content from the string
	 * @return
	 */
	public static String removeBetween(String aContents, String aDelimiter, boolean isMask) {

		StringBuffer lOutput = new StringBuffer(aContents.length());
		char[] lChars = aContents.toCharArray();
		String lDelimBegin = StringDecoder.decode("")+aDelimiter+StringDecoder.decode("");
		String lDelimEnd = StringDecoder.decode("")+aDelimiter+StringDecoder.decode("");
		int lDelimIndexBegin = RegexUtils.indexOf(aContents, lDelimBegin);
		int lDelimIndexEnd = RegexUtils.indexOfFrom(aContents, lDelimEnd, lDelimIndexBegin+lDelimBegin.length());
		if (lDelimIndexBegin > 0 && lDelimIndexEnd > 0) {
			if (isMask) {
				for (int p = lDelimIndexBegin; p < lDelimIndexEnd+lDelimEnd.length(); p++) {
					lChars[p] = (lChars[p]<=13)?lChars[p]:32;
				}
				lOutput.append(lChars);
			} else {
				lOutput.append(aContents.substring(0, lDelimIndexBegin));
				lOutput.append(aContents.substring(lDelimIndexEnd+lDelimEnd.length(), aContents.length()));
			}
			return removeBetween(lOutput.toString(), aDelimiter, isMask);
		} else {
			return aContents;
		}
	}

	/**
	 * @param aTime The starting point in millis; the current time if not positive
	 * @return 1 month from the given time
	 * 
	 */
	public static long addOneMonth(long aTime) {
		Calendar lCalendar = GregorianCalendar.getInstance();
		if (aTime > 0){
			lCalendar.setTimeInMillis(aTime);
		}
		lCalendar.add(Calendar.MONTH, ONE);
		return lCalendar.getTimeInMillis();
	}

	/**
	 * trims the beginning of the line
	 * 
	 * @param aString
	 * @return
	 */
	public static String trimLeading(String aString) {
		if (aString == null) {
			return null;
		}
		int p = 0;
		while (p < aString.length() && Character.isWhitespace(aString.charAt(p))) {
			p++;
		}
		return aString.substring(p);
	}

	/**
	 * Read data from the input stream into the given byte array
	 * 
	 * @param aInputStream
	 * @param aByteArray
	 * @return Returns the number of bytes successfully read from InputStream ;
	 * -1 if no bytes read (end of stream), if the array is empty or if a IOExeption is encountered
	 */
	public static int readBytes(InputStream aInputStream, byte[] aByteArray) {
		if ((aByteArray == null) || (aByteArray.length == 0)) {
			return -1;
		}
		BufferedInputStream lBis = new BufferedInputStream(aInputStream);
		try {
			return lBis.read(aByteArray, 0, aByteArray.length);
		} catch (IOException ioe) {
			LoggingFW.log(20000, "", StringDecoder.decode("")+ioe.getMessage());
		}
		return NOT_FOUND;
	}

	/**
	 * Searches for a file in a folder including all sub-folders
	 * 
	 * @param aStartFrom
	 * @param aName
	 * @param isRegEx
	 * @return null / the file object
	 */
	public static File findFile(File aStartFrom, String aName, boolean isRegEx) {
		File[] lFiles = aStartFrom.listFiles();
		if (lFiles == null) {
			return null;
		}
		File lFile = null;
		for (File lFile2 : lFiles) {
			if (lFile2.isFile()) {
				if (isRegEx) {
					if (lFile2.getName().matches(aName)) {
						return lFile2;
					}
				} else {
					if (lFile2.getName().equalsIgnoreCase(aName)) {
						return lFile2;
					}
				}
			}
			if (lFile2.isDirectory()) {
				lFile = findFile(lFile2, aName, isRegEx);
				if (lFile != null) {
					return lFile;
				}
			}
		}
		return null;
	}

	/**
	 * Joins all segments of the path except the last one
	 * 
	 * @param aPath
	 * @param isAddInitial
	 * @return
	 */
	public static String joinPathSegments(String aPath, boolean isAddInitial) {
		if (aPath == null) {
			return null;
		}
		boolean hasStartingSeparator = (aPath.startsWith(EMPTY) || aPath.startsWith(StringDecoder.decode("")));

		String[] lPathArray = splitPath(aPath);
		if (lPathArray == null) {
			return null;
		} else if (lPathArray.length == 0) {
			return EMPTY;
		}

		String lSeparator = (isAddInitial)?EMPTY:DEFAULT_SEPARATOR;

		StringBuffer sb = new StringBuffer();
		for (int p = 0; p < lPathArray.length-1; p++) {
			if (sb.length() > 0) {
				sb.append(lSeparator);
			}
			sb.append(lPathArray[p]);
		}
		if (hasStartingSeparator) {
			return lSeparator + sb.toString();
		} else {
			return sb.toString();
		}
	}

	/**
	 * Converts the characters that may cause issues for a file name
	 * 
	 * @param aText
	 * @param isPercentage Indicates which way the special characters are converted
	 * @return
	 */
	public static String sanitizeName(String aText, boolean isPercentage) {
		
		String rsolv = StringDecoder.decode("");
		String wsolv = StringDecoder.decode("");
		String per = StringDecoder.decode("");
		String colon = StringDecoder.decode("");
		String lse = StringDecoder.decode("");
		String lquest = StringDecoder.decode("");
		String dquote = StringDecoder.decode("");
		String ls = StringDecoder.decode("");
		String gs = StringDecoder.decode("");
		String pipe = StringDecoder.decode("");
		
		if (aText == null) {
			return null;
		}
		if (isPercentage) {
			StringBuffer sb = new StringBuffer();
			for (char lChar : aText.toCharArray()) {
				if (lChar == '\\') {
					sb.append(wsolv);
				} else if (lChar == '/') {
					sb.append(rsolv);
				} else if (lChar == '%') {
					sb.append(per);
				} else if (lChar == ':') {
					sb.append(colon);
				} else if (lChar == '*') {
					sb.append(lse);
				} else if (lChar == '?') {
					sb.append(lquest);
				} else if (lChar == '"') {
					sb.append(dquote);
				} else if (lChar == '<') {
					sb.append(ls);
				} else if (lChar == '>') {
					sb.append(gs);
				} else if (lChar == '|') {
					sb.append(pipe);
				} else {
					sb.append(lChar);
				}
			}
			return sb.toString();
		} else {
			if (aText.indexOf('%') == -1) {	// No need to process; it doesn't contain the percent character
				return aText;
			}
			aText = FileUtil2.replace(aText, wsolv, StringDecoder.decode(""));
			aText = FileUtil2.replace(aText, rsolv, EMPTY);
			aText = FileUtil2.replace(aText, per, StringDecoder.decode(""));
			aText = FileUtil2.replace(aText, colon, StringDecoder.decode(""));
			aText = FileUtil2.replace(aText, lse, StringDecoder.decode(""));
			aText = FileUtil2.replace(aText, lquest, StringDecoder.decode(""));
			aText = FileUtil2.replace(aText, dquote, EMPTY);
			aText = FileUtil2.replace(aText, ls, StringDecoder.decode(""));
			aText = FileUtil2.replace(aText, gs, StringDecoder.decode(""));
			aText = FileUtil2.replace(aText, pipe, EMPTY);
			return aText;	// return the cleaned up text
		}
	}


	/**
	 * Joins the tokens
	 * 
	 * @param aText
	 * @param aDelimiter
	 * @param aJoinWith
	 * @return
	 */
	public static String joinTokens(String aText, String aDelimiter, String aJoinWith) {

		if ((aText == null) || (aDelimiter == null)) {
			return EMPTY;
		}
		StringBuffer sb = new StringBuffer(aText.length());
		StringTokenizer st = new StringTokenizer(aText, aDelimiter);
		while (st.hasMoreTokens()) {
			sb.append(st.nextToken()).append(aJoinWith);
		}
		return sb.toString();
	}

	/**
	 * Tokenizes words by character positions
	 * 
	 * @param aContent
	 * @param isUseBreakIterator
	 * @return
	 */
	public static List<String> tokenizeWords(String aContent, boolean isUseBreakIterator ) {

		List<String> lList = new ArrayList<String>();
		if (aContent == null || aContent.isEmpty()) {
			return lList;
		}

		if (isUseBreakIterator) {
			BreakIterator lBreaker = BreakIterator.getWordInstance();
			lBreaker.setText(aContent);
			int lStart = lBreaker.first();
			int lEnd = lBreaker.next();
			while (lEnd != BreakIterator.DONE) {
				char lChar = aContent.charAt(lStart);
				
				if (Character.isLetterOrDigit(lChar)) {
					lList.add(aContent.substring(lStart, lEnd));
				}
				lStart = lEnd;
				lEnd = lBreaker.next();
			}
		} else {
			StringBuffer sb = new StringBuffer();
			for (int p = 0; p < aContent.length(); p++) {
				char lChar = aContent.charAt(p);
				if (Character.isLetterOrDigit(lChar)) {
					sb.append(lChar);
				} else {
					if (sb.length() > 0) {
						lList.add(sb.toString());
						sb.setLength(0);
					}
				}
			}
			if (sb.length() > 0) {
				lList.add(sb.toString());
			}
		}
		return lList;
	}

	/**
	 * Formats a given time with a fixed date pattern
	 * 
	 * @param aTime
	 * @return
	 */
	public static String formatDate2(long aTime) {

		try {
			return new SimpleDateFormat(StringDecoder.decode("")).format(new Date(aTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMPTY;
	}

	/**
	 * Uses dynamic programming: m x n matrix.
	 * 
	 * @param aStr1
	 * @param aStr2
	 * @return N - Levenshtein's distance
	 */
	public static int editDistance(String aStr1, String aStr2) {
		int len1 = aStr1.length();
		int len2 = aStr2.length();
		
		if (len1 == 0) {
			return len2;
		}
		if (len2 == 0) {
			return len1;
		}

		int[][]distance = new int[len1 + 1][len2 + 1];

		for (int i = 0; i <= len1; i++) {
			distance[i][0] = i;
		}

		for (int j = 0; j <= len2; j++) {
			distance[0][j] = j;
		}

		for (int i = 1; i <= len1; i++) {
			for (int j = 1; j <= len2; j++) {
				int lCost = (aStr1.charAt(i - 1) == aStr2.charAt(j - 1))?0:1;
				distance[i][j] = minOfThree(distance[i - 1][j] + 1, distance[i][j - 1] + 1, distance[i - 1][j - 1] + lCost);
			}
		}
		return distance[len1][len2];
	}

	/**
	 * Delete directory recursively
	 * 
	 * @param aPath
	 * @return
	 */
	public static boolean deleteRecursively(File aPath) {
		if (aPath.exists() == false) {
			return false;
		}
		if (aPath.isDirectory()) {
			String[] children = aPath.list();
			if (children == null) {
				return false;
			}
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(aPath, children[i]));
				if (success == false) {
					return false;
				}
			}
		}
		return aPath.delete();
	}

	/**
	 * Builds the options for the times of a day in 30 minute steps.
	 * 
	 * @param aSelectedValue A 24 HH MM value such as "1400" for 2 PM
	 * @return
	 */
	public static String buildTimeOptions(String aSelectedValue) {
		StringBuffer lOptions = new StringBuffer();
		int lMinsInterval = 30; // Minutes between two options

		for (int i = 0; i < 24; i++) {
			for (int j = 0; j < (60 / lMinsInterval); j++) {
				String h = padLeft(i + EMPTY, 2, '0');
				String m = padLeft(j * lMinsInterval + EMPTY, 2, '0');

				String lOptValue = h + m; // Option Value

				String lDisplayValue = formatTime(i, j * lMinsInterval);

				String lSelectedStr = EMPTY;
				if (aSelectedValue != null && lOptValue.equals(aSelectedValue)) {
					lSelectedStr = StringDecoder.decode("");
				}
				lOptions.append(StringDecoder.decode("")).append(lOptValue).append(StringDecoder.decode("")).append(lSelectedStr).append(StringDecoder.decode("")).append(lDisplayValue).append(StringDecoder.decode("")).append("\r\n");
			}
		}
		return lOptions.toString();
	}

	/* 
	 * Find the minimum of three numbers 
	 * 
	 * @param a
	 * @param b
	 * @param c
	 * @return
	 */
	public static int minOfThree(int a, int b, int c) {
		int mi = a;
		if (b < mi) {
			mi = b;
		}
		if (c < mi) {
			mi = c;
		}
		return mi;
	}

	/**
	 * Cleans up the text by applying a fixed set of regular expression
	 * replacements
	 * 
	 * @param aText
	 * @return
	 */
	public static String cleanText(String aText) {

		if ((aText == null) || aText.length() == 0) {
			return aText;
		}
		aText = aText.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		aText = aText.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		aText = aText.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		aText = aText.replaceAll("", StringDecoder.decode(""));

		return aText;
	}

	/**
	 * Determines the first prime number starting at the argument.
	 * 
	 * @param aNum
	 * @return The first prime number not below the argument
	 */
	public static int nextPrime(int aNum) {

		for (int i = aNum; i < Integer.MAX_VALUE; i++) {
			if (isPrime(i)) {
				return i;
			}
		}
		return 3;
	}

	/**
	 * Formats a long value of number of bytes
	 * in a string
	 * 
	 * @param aBytes number of bytes
	 * @return The formatted size followed by its unit
	 */
	public static String formatByteSize(long aBytes) {
		
		DecimalFormat lFormat = new DecimalFormat(StringDecoder.decode(""));
		lFormat.setMaximumFractionDigits(2);
		if (aBytes < 1000) {
			return aBytes + StringDecoder.decode("");
		} else if (aBytes < 1000 * 1000) { // below a million: output in kilobytes
			return lFormat.format((double) aBytes /1024) + StringDecoder.decode("");
		} else if (aBytes < 1000 * 1000 * 1000)  { // below a billion: output in megabytes
			return lFormat.format((double) aBytes /(1024 * 1024)) + StringDecoder.decode("");
		}
		return lFormat.format((double) aBytes /(1024 * 1024 * 1024)) + StringDecoder.decode("");
	}

	/**
	 * Copies a file from one location to another, using the length
	 * of the original as the size to copy.
	 * 
	 * @param aOriginal The original file. Cannot be a directory
	 * @param aDuplicate The duplicate file. Cannot be a directory
	 * @throws IOException
	 */
	public static void copyFile(File aOriginal, File aDuplicate) throws IOException {

		copyFile(aOriginal, aDuplicate, aOriginal.length());
	}

	/**
	 * Replaces variables.
	 * 
	 * @param aContent The content
	 * @param aVars Table of variable names and values
	 * @return The string with variables replaced.
	 */
	public static String replaceVariables(String aContent, Hashtable<String, String> aVars) {
		return resolvePlaceholders(aContent, aVars, StringDecoder.decode(""));
	}

	/**
	 * Converts HTML to text
	 * 
	 * @param aText
	 * @param isInlineReplacement Pad spaces at the right location; results in
	 * text identical in position to preceding HTML
	 * @param isRemoveComments
	 * @return
	 */
	public static String htmlToText(String aText, boolean isInlineReplacement, boolean isRemoveComments) {

		if (isRemoveComments) {
			// It has comments in it - get out of them
			List<RegexMatch> matches = new ArrayList<RegexMatch>();
			RegexUtils.findAll(aText, StringDecoder.decode(""),matches);
			for (int p = matches.size()-1; p >= 0; p--) {
				RegexMatch tempMatch = matches.get(p);
				if (isInlineReplacement) {
					aText = aText.substring(0,tempMatch.getStart()) + padRight(EMPTY, tempMatch.getEnd() - tempMatch.getStart(), ' ') + aText.substring(tempMatch.getEnd());
				} else {
					aText = aText.substring(0,tempMatch.getStart()) + aText.substring(tempMatch.getEnd());
				}
			}
			if (isInlineReplacement) {
				aText = replaceWithOptions(aText, StringDecoder.decode(""), StringDecoder.decode(""), true);
				aText = replaceWithOptions(aText, StringDecoder.decode(""), StringDecoder.decode(""), true);
			} else {
				aText = replaceWithOptions(aText, StringDecoder.decode(""), EMPTY, true);
				aText = replaceWithOptions(aText, StringDecoder.decode(""), EMPTY, true);
			}
		}
		
		char[] lChars = aText.toCharArray();
		StringBuffer lSb = new StringBuffer(aText.length());
		StringBuffer temp = new StringBuffer(10);	// For storing chars until it is determined as to what to do with the stuff?
		int HTML_MAYBE = 0;			// '<' seen
		int HTML_PROBABLE = 1;		// '>' seen
		int HTML_COMMENT_MAYBE = 2;	// "<!-" seen
		int HTML_NOT = 4;			// plain text
		int HTML_YES_COMMENT = 5;	// inside a comment
		int HTML_COMMENT_BEGIN = 6;	// "<!" seen
		int HTML_COMMENT_ONE = 7;	// one '-' seen inside a comment
		int HTML_COMMENT_TWO = 8;	// two '-' seen inside a comment
		int HTML_NO_COMMENT = 9;	// '!' or '-' that does not start a comment
		
		int currentStage = HTML_NOT; // Not a HTML
		
		for (int p = 0; p <lChars.length; p++) {
			temp.append(lChars[p]);
			switch(lChars[p]) {
				case '!':
					if (currentStage == HTML_YES_COMMENT) {
						if (isInlineReplacement) {
							lSb.append(' ');
						}
					} else if (currentStage == HTML_MAYBE) {
						currentStage = HTML_COMMENT_BEGIN;
					} else {
						currentStage = HTML_NO_COMMENT;
					}
					break;
				case '-':
					if (currentStage == HTML_COMMENT_BEGIN) {
						currentStage = HTML_COMMENT_MAYBE;
					} else if (currentStage == HTML_COMMENT_MAYBE) {
						currentStage = HTML_YES_COMMENT;
						if (isInlineReplacement) {
							lSb.append(StringDecoder.decode(""));
						}
						temp.setLength(0);
					} else if (currentStage == HTML_YES_COMMENT) {
						if (isInlineReplacement) {
							lSb.append(' ');
						}
						currentStage = HTML_COMMENT_ONE;
					} else if (currentStage == HTML_COMMENT_ONE) {
						if (isInlineReplacement) {
							lSb.append(' ');
						}
						currentStage = HTML_COMMENT_TWO; 
					} else {
						currentStage = HTML_NO_COMMENT;
					}
					break;
				case '<':
					if (currentStage == HTML_YES_COMMENT) {
						if (isInlineReplacement) {
							lSb.append(' ');
						}
					} else {
						currentStage = HTML_MAYBE;
					}
					break;
				case '>':
					if (currentStage != HTML_YES_COMMENT) {
						if (currentStage == HTML_COMMENT_TWO) {
							if (isInlineReplacement) {
								lSb.append(' ');
							}
						} else {
							lSb.append('>');
						}
						temp.setLength(0);
						currentStage = HTML_PROBABLE;
					} else if (isInlineReplacement) {
						lSb.append(' ');
					}
					break;
				default:
					if (currentStage == HTML_NOT) {
						lSb.append(lChars[p]);
					} else if (currentStage == HTML_COMMENT_ONE) {
						currentStage = HTML_YES_COMMENT;
						if (isInlineReplacement) {
							lSb.append(' ');
						}
					} else if (currentStage == HTML_COMMENT_TWO) {
						currentStage = HTML_YES_COMMENT;
						if (isInlineReplacement) {
							lSb.append(' ');
						}
					} else if (currentStage == HTML_YES_COMMENT) {
						if (isInlineReplacement) {
							if (lChars[p] <= '\r') {
								lSb.append(lChars[p]);
							} else {
								lSb.append(' ');
							}
						}
					} else {
						currentStage = HTML_NOT;
						lSb.append(temp);
					}
					temp.setLength(0);
					break;
			}
		}
		if (isRemoveComments) {
			return htmlToText(lSb.toString(),isInlineReplacement);
		} else {
			return lSb.toString();
		}
	}

	/**
	 * Converts aEpildays to milliseconds via startOfDayMillis with the flag off.
	 * 
	 * @param aEpildays
	 * @return Number of milliseconds represented by aEpildays value
	 */
	public static long toMillis(int aEpildays) {
		return startOfDayMillis(aEpildays, false);
	}

	/**
	 * Returns the rows of the result set as a list of string arrays
	 * 
	 * @param aRS
	 * @param aColumnCount initial capacity of the returned vector
	 * @param isHeader
	 * @return
	 * @throws SQLException
	 */
	public static Vector<String[]> resultSetToRows(ResultSet aRS, int aColumnCount, boolean isHeader) throws SQLException {

		if (aRS == null) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
		}
		Vector<String[]> lRows = null;
		int lColumns;
		try {
			lColumns = aRS.getMetaData().getColumnCount();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		lRows = new Vector<String[]>(aColumnCount);
		if (isHeader) {
			String[] lCols = new String[lColumns];
			for (int i = 1; i <= lColumns; i++) {
				lCols[i-1] = aRS.getMetaData().getColumnName(i);
			}
			lRows.add(lCols);
		}
		while(aRS.next()) {
			String[] lCols = new String[lColumns];
			for (int i = 1; i <= lColumns; i++) {
				lCols[i-1] = aRS.getString(i);
			}
			lRows.addElement(lCols);
		}
		return lRows;
	}

	/**
	 * Copies a directory, passing true as the last flag to copyDirectoryWithPermissions
	 * 
	 * @param aOriginal
	 * @param aDuplicate
	 * @param aFilter
	 * @param isAppend
	 * @param aSizeToCheck
	 * @return
	 * @throws IOException
	 */
	public static int copyDirectory(File aOriginal, File aDuplicate, FileFilter aFilter, boolean isAppend, int aSizeToCheck) throws IOException {
		return copyDirectoryWithPermissions(aOriginal, aDuplicate, aFilter, isAppend, aSizeToCheck, true);
	}

	/**
	 * Formats the date and time with a full date and a short time.
	 * 
	 * @param aMillis
	 * @return A string version of date time; empty if formatting fails
	 */
	public static String formatDateTime(long aMillis){
		
		try {
			return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(new Date(aMillis));
		} catch (Exception e) {
		}
		return EMPTY;
	}

	

	public static String trimTrailingWhitespace(String s) {
	    if (s == null) {
	        return null;
	    }
	    int len = s.length();
	    int st = 0;
	    while ((st < len) && Character.isWhitespace(s.charAt(len - 1))) {
	        len--;
	    }
	    return s.substring(st, len);
	}    




	public static String joinInts(int[] array, String separator){
		StringBuffer sb = new StringBuffer(1024);
		
		if (array == null)
			return EMPTY;
		
		boolean firstTime = true;
		for(int index=0; index<array.length; index++){
			if (!firstTime)
				sb.append(separator);
			sb.append(array[index]);
			firstTime = false;
		}
		return sb.toString();
	}
	
	public static String renderTemplate(String file, Hashtable<String, String> h){
		StringWriter sw = new StringWriter(1024);
		PrintWriter pw = new PrintWriter(sw, true);
		printFileLines(pw, file, h);
		
		return sw.toString();
	}

	public static String normalizeString(String s){
		return cleanString(s, false);
	}
	
	public static String escapeRegex(String s){
		return RegexUtils.firstMatch(s, StringDecoder.decode(""));
	}
	
	public static byte[] readFileBytes(String absFilenameIn) throws IOException,FileNotFoundException{
		return readFileBytes(new File(absFilenameIn));
	}
	
	
	/**
	 * Tests whether the string resolves to an IPv6 address.
	 * @param ipAddress
	 * @return true for an IPv6 address; false otherwise or on any error
	 */
	public static boolean isIpv6Address(String ipAddress) {        
        if(ipAddress == null || ipAddress.length() ==0){
                return false;
        }        
        try {
            InetAddress addr = InetAddress.getByName(ipAddress);
            if ( !(addr instanceof Inet6Address)) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
 
        return true;
    }	

	public static String generateUuid(){
		return UUID.randomUUID().toString();
	}	
	
	
	/**
	 * Convert backward slashes to forward slashes
	 * @param s
	 * @return
	 */
	public static String toForwardSlashes(String s) {
		if (s == null){
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for(int k=0; k<s.length(); k++){
			if (s.charAt(k) == '\\'){
				sb.append('/');
			}
			else {
				sb.append(s.charAt(k));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Replaces character entities such as &amp;nbsp; with spaces. Only entities recognised by
	 * {@link ReservedNames} are replaced; anything else is copied unchanged.
	 * <p>
	 * If preserveEntityCharacters is true, each entity is replaced by a single space. Otherwise it is
	 * replaced by as many spaces as the entity has characters, so the length of the string is kept.
	 */
	public static String decodeEntities(String s, boolean preserveEntityCharacters){
			
		int ch_idx;
		char toks[] = s.toCharArray();
		int len = s.length();
		StringBuffer buff = new StringBuffer(len);
		StringBuffer token = new StringBuffer(10);
		int expectingSemiColon = 0;
		int gettingTokenName = 1;
		int currentState = expectingSemiColon;
		int maxLength = ReservedNames.getMaxLength();
		
		for(ch_idx = 0; ch_idx < len; ch_idx++){
			
			switch(toks[ch_idx]){
				
				// Do not append the '&' yet. If an entity follows, the '&' is dropped with it.
				case '&':
					if (currentState == expectingSemiColon){

						// Found an '&'; start collecting the token name.
						currentState = gettingTokenName;
						
						// Empty the buffer so we can add our new token
						token.setLength(0);			
						token.append('&');

						}
					else {					
						// while collecting a token, we found another '&'
						buff.append(token);		// append what was collected so far
						token.setLength(0);		// empty the token buffer
						buff.append('&');		// go ahead and append the new one
			}				
					break;
					
				case ';':
					// Ended capturing the entity 
					if (currentState == gettingTokenName){

						if (token.length() <= maxLength && ReservedNames.isReserved(token.toString() + StringDecoder.decode(""))){							
							if (preserveEntityCharacters){
								buff.append(' ');       // a single space for the whole entity
							}
							else{
								buff.append(padRight("", token.length() + 1, ' '));       // one space per entity character
							}
							
								token.setLength(0);

							currentState = expectingSemiColon;
						}
						else{
							buff.append(token).append(';');	// Add whatever we had collected so far like &ab
							token.setLength(0);    // get ready for the next token.
							currentState = expectingSemiColon;
						}
					}	
					else if (currentState == expectingSemiColon){
						buff.append(toks[ch_idx]);		// non-entity, non-special character
					}
					break;

				default:
				
					if (currentState == expectingSemiColon){
						buff.append(toks[ch_idx]);		// non-entity, non-special character
					}
					else if (currentState == gettingTokenName){
						
						if (token.length() < maxLength){
							token.append(toks[ch_idx]);
						}
						else if (token.length() >= maxLength){
							// too long to be an entity: copy it unchanged
							buff.append(token).append(toks[ch_idx]);
							token.setLength(0);
							currentState = expectingSemiColon;
						}
					}
					break;
			}
		}

		// a token without a closing semi-colon at the end is copied unchanged
		if (currentState == gettingTokenName && token.length() > 0){
			buff.append(token);
		}
		
		return buff.toString();
		
	}

	public static long getDirectorySize(File f, FilenameFilter filter){
		return latestModified(f, filter, Integer.MAX_VALUE);
	}
	
	public static boolean appendToFile(File f, String s){
		FileWriter fw;
		PrintWriter out;
		
		try {
			fw = new FileWriter(f, true);
			out = new PrintWriter(new BufferedWriter(fw));
			out.write(s);
			out.flush();
			out.close();
			fw.close();
		} 
		catch (IOException e) {
			LoggingFW.log(40000, EMPTY, e.getMessage());
			return false;
		}
		return true;
	}

	public static String formatTimestampLocal(long timestamp){
		
		timestamp = timestamp + TimeZone.getDefault().getRawOffset();

		SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
		return sdf.format(new Date(timestamp)) + StringDecoder.decode(""); 
	}
	
	/**
	 * Writes a byte array to a file
	 * @param file file object
	 * @param buff byte array that must be saved to the file
	 * @return true if successful; false otherwise
	 */
	public static boolean writeBytesToFile(File file, byte buff[]){
		return writeBytesToFile(file, buff, false);
	}

	/**
	 * List dates included between the strings passed as arguments. The returned list includes the start and the end date.
	 * @param start
	 * @param end
	 * @return
	 */
	public static List<String> listDatesBetween( String start, String end){
		long startTs = FileUtils.parseDateOrDefault(start, new Date()).getTime();
		long endTs = FileUtils.parseDateOrDefault(end, new Date()).getTime();
		List<String> list = new ArrayList<String>();
		list.add(start);
		if (endTs <= startTs){
			return list;
		}
		int counter = 1;
		String dateStr = ""; 
		while (counter < 100000000){
			startTs = startTs + 86400000; // i.e. 1000 * 60 * 60 * 24
			dateStr = FileUtil2.formatDateCompact(new Date(startTs));
			list.add(dateStr);
			if (dateStr.equals(end)){
				break;
			}
			counter++;
		}
		
		return list;
	}

	public static String reverseCharShift(String input){
		StringBuffer sb = new StringBuffer();
		for (int j=input.length()-1; j>=0; j--){
			if (input.charAt(j)=='1'){
				sb.append('\u00d0');
			}
			else if ((input.charAt(j) >= '0' && input.charAt(j) <= 'z') && (input.charAt(j) != '0'))
				sb.append((char) (input.charAt(j) - 1));
			else
				sb.append(input.charAt(j));
		}
		return sb.toString();
	}

	public static long getMonthStartMillis(int add, boolean slowWay){

		GregorianCalendar gc = new GregorianCalendar();
		gc.set(Calendar.DATE, 1);
		
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		
		if (add != 0){
			gc.add(GregorianCalendar.MONTH, add);
		}
		long quickVal = gc.getTimeInMillis();
		long slowVal = getMonthBoundaryMillis(add, slowWay);
		
		if (quickVal != slowVal){
			LoggingFW.log(10000, EMPTY, 
					StringDecoder.decode("") + formatDateTime(slowVal) + StringDecoder.decode("") + formatDateTime(quickVal));
		}
		
		return quickVal;
	}
	
	/**
	 * Generates soundex
	 * @param word
	 * @param length length of soundex string without spaces
	 * @return
	 */
	public static String soundex(String word, int length){

		char chars[] = word.toUpperCase().toCharArray();
		char first = chars[0];
		char code = 0;
		
		int index, index2;
		for (index = 0; index < chars.length; index++){

			switch(chars[index]){
				
				case 'B':
				case 'F':
				case 'P':
				case 'V':
					code = '1';
					break;
				case 'C':
				case 'G':
				case 'J':
				case 'K':
				case 'Q':
				case 'S':
				case 'X':
				case 'Z':
					code = '2';
					break;
				case 'D':
				case 'T':
					code = '3';
					break;
				case 'L':
					code = '4';
					break;
				case 'M':
				case 'N':
					code = '5';
					break;
				case 'R':
					code = '6';
					break;
				case 'A':  // fall through for vowels
				case 'E':
				case 'I':
				case 'O':
				case 'U':				
				default:
					code = '0';
			}

			chars[index] = code;
		}

		// Step 2: after the first letter, append each code that is not 0 and differs from the last code kept
		StringBuffer buff = new StringBuffer(10);
		buff.append(first);
		char previous = chars[0];
		
		for(index2 = 1; index2 < chars.length; index2++){
			
			if (chars[index2] == '0' || chars[index2] == previous) continue;
			buff.append(previous = chars[index2]);
		}

		// Step 3: Pad with 0s if min size not met & cap at maximum size
		for(index = buff.length(); index<length; index++) {
			buff.append('0');
		}
	
		return buff.toString().substring(0, length);
		
	}

	public static String padRight(String s, int n, char padChar) {

		if (s == null)
			s = EMPTY;

		if (s.length() >= n)
			return s;

		char chars[] = new char[n];
		for (int index1 = 0; index1 < n; index1++) {
			if (index1 < s.length()) {
				chars[index1] = s.charAt(index1);
			} else {
				chars[index1] = padChar;
			}
		}

		return new String(chars);
	}

	public static String toCharCodes(String s){
		StringBuffer sb = new StringBuffer();
		for (char c : s.toCharArray()){
			sb.append(StringDecoder.decode("")).append((int)c).append(StringDecoder.decode(""));
		}
		return sb.toString();
	}	

	public static String transformBytesToString(String s){
		byte[] reversed = reverseBytes(s.getBytes());
		return new String(reversed);
	}

	public static String escapeChar(String in, char charToEscape, char escapeChar){
		
		if (in == null)
			return EMPTY;
		
		StringBuffer sb = new StringBuffer(in.length() + 10);
		for(int j=0;j<in.length();j++){
			if (in.charAt(j) == charToEscape){
				sb.append(escapeChar).append(in.charAt(j));
			}
			else{
				sb.append(in.charAt(j));
			}
		}
		return sb.toString();
	}
	
	public static String timestampWithSeparator(String separator){
		GregorianCalendar gc = new GregorianCalendar();
		StringBuilder retVal = new StringBuilder();		
		if (separator == null || separator.length() == 0){
			retVal.insert(0, zeroPad(gc.get(Calendar.HOUR), 2)).append(zeroPad(gc.get(Calendar.MINUTE), 2));
			retVal.append(zeroPad(gc.get(Calendar.SECOND), 2)).append(StringDecoder.decode(""));
			retVal.append(zeroPad(gc.get(Calendar.MILLISECOND), 3)); 
		}
		else{
			retVal.insert(0, zeroPad(gc.get(Calendar.HOUR), 2)).append(separator);
			retVal.append(zeroPad(gc.get(Calendar.MINUTE), 2)).append(separator);
			retVal.append(zeroPad(gc.get(Calendar.SECOND), 2)).append(separator); 
			retVal.append(zeroPad(gc.get(Calendar.MILLISECOND), 3)); 
		}
		return retVal.toString();
	}
	
	public static String formatDateMillis(long timestamp){
		
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
			return sdf.format (new Date(timestamp));
		}
		catch (Exception e){
			e.printStackTrace();
			return EMPTY; 
		}
	}
	
	
	public static void copyFileRange(File fIn, File fOut, long offset, long length) throws IOException{
		
		FileInputStream fis = new FileInputStream(fIn);
		FileOutputStream fos = new FileOutputStream(fOut);

	    FileChannel src = fis.getChannel();
	    FileChannel dest = fos.getChannel();

	    long size = length <= 0 ? fIn.length() : length;
	    long bytesTransferred;
	    
	    while((size > 0)){

	    	bytesTransferred = src.transferTo(offset, size, dest);
	    	if (bytesTransferred <= 0){
	    		break; // end of the source reached
	    	}
			size = size - bytesTransferred; // Adjust the remaining size by the bytes transferred
			offset = offset + bytesTransferred;
	    }

	    src.close();
	    dest.close();
	    fis.close();
	    fos.close();
	}
		
	/**
	 * Parse string representing time of day in hhmm format and return that time today in milliseconds.
	 * If the string is not any good, 0 is returned.
	 * 
	 * @param timeString
	 * @return
	 */
	public static long parseTimeOfDay(String timeString){
		
		// Parse time string. 
		if (timeString == null || timeString.length() != 4){
			return 0;
		}
		
		int hour = parseIntOrDefault2(timeString.substring(0, 2), -1);
		int minute = parseIntOrDefault2(timeString.substring(2, 4), -1);
		
		if (hour < 0 || hour > 23 || minute < 0 || minute > 59){
			return 0;			
		}
		
		long dateTodayAtMidnight = getTodayStartMillis();

		long startTime = dateTodayAtMidnight + hour * MILLIS_PER_HOUR + minute * 60000;

		return startTime;
	}
	
	public static String replaceRange(String in, int start, int end, String replace){
		if (in == null || in.isEmpty())
			return in;

		if (in.length() < start){
			return in;
		}
		else if (in.length() < end){
			return in.substring(0, start) + replace;
		}
		else{
			String part1 = in.substring(0, start);
			String part3 = in.substring(end);  
			return part1 + replace + part3;
		}
	}
	
	public static String cleanString(String s, boolean isUpperCase) {
		return collapseWhitespace(s, isUpperCase, false);
	}

	/**
	 * Formats a double with a fixed decimal pattern
	 * @param input
	 * @return
	 */
	public static String formatDecimal2(double input) {

		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();

		df.applyPattern(StringDecoder.decode(""));

		return df.format(input); 
		
	}

	public static void copyFile(File fIn, File fOut, long offset) throws IOException{
		long size = offset <= 0 ? fIn.length() : offset;
		copyFileRange(fIn, fOut, 0, size);	
	}
	
	public static double getMemoryUsagePercent(){
		 long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		 long total = Runtime.getRuntime().maxMemory();
		 return (100 - (100 * (total - used) / total));
	}	
	
	public static String generateUniqueId2() {
		int x = randomInRange(10, 15);
		String random = randomAlphanumeric(x);
		String pass = fingerprint(random, StringDecoder.decode(""));
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(x).append(random).append(pass);
		
		return sb.toString();
	}

	public static String stripNonAlphanumeric(String in){
		StringBuffer sb = new StringBuffer(512);
		char[] chars = in.toCharArray();
		for(int i=0; i<in.length(); i++){
			if ((chars[i] >= '0' && chars[i] <= '9') || 
				(chars[i] >= 'a' && chars[i] <= 'z') ||
				(chars[i] >= 'A' && chars[i] <= 'Z') ){
				sb.append(chars[i]);
			}
			else{
				sb.append("");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the substring before the first occurrence of a delimiter. The delimiter is not included in the 
	 * returned string. If the delimiter is not found in the input string, the input string is returned.
	 * 
	 * @param separatorChar
	 * @param str
	 * @return
	 */	
	public static String substringBefore(final char separatorChar, final String str) {
		
		if (str == null) {
			return null;
		}
		
		final int pos = str.indexOf(separatorChar);
		
		if (pos == NOT_FOUND) {
			return str;
		}
		
		return str.substring(0, pos);
		
	}
	
	public static int parseIntOrDefault2(String input, int defaultValue){
		
		if (input == null || input.isEmpty())
			return defaultValue;
		
		try{
			int value = Integer.parseInt(input);
			return value;
		}
		catch (NumberFormatException nfe){
			return defaultValue; 
		}
	}
	
	/**
	 * Parses a date in yyyyMMdd format.
	 * 
	 * @param date
	 * @return Date object created at 12 am
	 * 
	 * @throws InvalidInputException if the date is null, not 8 characters long or not numeric
	 */
	public static Date parseDateYyyyyMMdd(String date) throws InvalidInputException{
		if (date == null || date.length() != 8){
			throw new InvalidInputException(new StringBuilder(StringDecoder.decode("")).append(date).toString());
		}
		
		// Try to parse the year, month & day.
		int year, month, day;
		try{
			year = Integer.parseInt(date.substring(0, 4));
			month = Integer.parseInt(date.substring(4, 6)) -1;
			day = Integer.parseInt(date.substring(6, 8));
		}
		catch (NumberFormatException nfe){
			throw new InvalidInputException(new StringBuilder(date).append(StringDecoder.decode("")).toString());
		}	
		
		GregorianCalendar gc = null;
		try{
			gc = new GregorianCalendar(year, month, day);
		}
		catch (Exception e){
			throw new InvalidInputException(new StringBuilder(date).append(StringDecoder.decode("")).toString());
		}

		return gc.getTime();
	}
	
	public static int countChar(String input, char target){
		
		if (input == null || input.isEmpty())
			return 0;
		
		int count = 0;
		for (char theChar : input.toCharArray()){
			if (target == theChar) 
				count++;
		}
		
		return count;
		
	}
	
	public static String replaceVariables(String page, Map<String,String> params) throws IOException{
		return httpPost (page, params, 0);
	}
	
	public static File getAncestorFile(File file, int howManyUp){
		
		if (file.isFile()){
			file = file.getParentFile();			
		}
		
		for(int j=0; j<howManyUp; j++){
			file = file.getParentFile();
			if (file == null){
				return null;
			}
		}
		
		return file;
	}
	
	/**
	 * Places the string on the system clipboard.
	 * 
	 * @param v
	 * @return true if a system clipboard was available; false otherwise
	 */
	public static boolean copyToClipboard(String v){

		StringSelection stringSelection = new StringSelection (v);
		Clipboard clipboard;

		if ((clipboard = Toolkit.getDefaultToolkit().getSystemClipboard()) != null)
		{
			clipboard.setContents (stringSelection, new ClipboardOwner() {
				@Override
				public void lostOwnership(Clipboard clipboard_, Transferable contents) {
				}
			});
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Get date string offset by a specified number of days from today. 
	 * @param days Offset integer.
	 * @return Date string in yyyyMMdd format. 
	 */
	public static String getDateStringOffsetDays(int days){
		
		GregorianCalendar gc = new GregorianCalendar();
		
		if (days != 0){
			gc.add(Calendar.DATE, days);
		}
		
		return Integer.toString(gc.get(Calendar.YEAR)) + zeroPad(gc.get(Calendar.MONTH)+1, 2) + zeroPad(gc.get(Calendar.DATE), 2);
	}
	

	
	/**
	 * Formats the timestamp; returns an empty string on failure.
	 *   
	 * @param timestamp 
	 * @return
	 */
	public static String formatDateMillisSafe(long timestamp){
		
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
			return (sdf.format (new Date(timestamp)));
		}
		catch (Exception e){
			e.printStackTrace();
			return EMPTY; 
		}
	}	
	
	
	/**
	 * Lists the addresses of all local network interfaces.
	 * @return the addresses, or null if the interfaces cannot be read
	 */
	public static String[] getLocalIpAddresses(){
	    List<String> list = new ArrayList<String>(10);
	    try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
			    NetworkInterface current = interfaces.nextElement();
			    Enumeration<InetAddress> addresses = current.getInetAddresses();
			    while (addresses.hasMoreElements()) {
			    	InetAddress iAdd = addresses.nextElement();
			        list.add(iAdd.getHostAddress());
			    }
			}
		} 
	    catch (SocketException e) {
	    	return null;
		}
	    return list.toArray(new String[1]);
	}	
	
	public static String replaceWithOptions(String text, String matchThis, String replaceWithThis, boolean matchCase){
		return replaceOccurrences(text, matchThis, replaceWithThis, matchCase, false);
	}
	
	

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

	/**
	 * Writes the bytes of a text as one number in the given radix (16 gives hex digits).
	 */
	public static String encryptString(String text, int radix) {
		return new java.math.BigInteger(1, text.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString(radix);
	}

	/**
	 * Reads back a text that {@link #encryptString(String, int)} wrote in the same radix.
	 */
	public static String decryptString(String digits, int radix) {
		byte[] bytes = new java.math.BigInteger(digits, radix).toByteArray();
		int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
		return new String(bytes, skip, bytes.length - skip, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Encodes the text in the given radix, as {@link #encryptString(String, int)} does.
	 */
	public static String encode(String text, int radix) {
		return encryptString(text, radix);
	}

	/**
	 * Encodes in radix 32 the plain text of a value given in the suffixed form of {@link FileEncryptor#encryptText(String)}.
	 */
	public static String encodeSuffixed(String suffixed) throws VelroniaException {
		return encode(FileEncryptor.decryptText(suffixed), 32);
	}

	/**
	 * Returns the given time one month later: the term of a renewal.
	 */
	public static long addShortTerm(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, 1);
		return calendar.getTimeInMillis();
	}

	/**
	 * Decoder of hidden texts: it does not decode, and returns its argument.
	 */
	public static String decodeText(String text) {
		return text;
	}

	/**
	 * The IP address of this machine, or the loopback address when it can't be found.
	 */
	public static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/** The text in Unicode composed form (NFC), or compatibility composed form (NFKC) when asked; null stays null. */
	public static String normalizeText(String text, boolean compatibility) {
		return text == null ? null : java.text.Normalizer.normalize(text, compatibility ? java.text.Normalizer.Form.NFKC : java.text.Normalizer.Form.NFC);
	}

	/**
	 * The path with its doubled and trailing separators dropped, as {@link File#getPath()} gives it; with
	 * forwardSlashes, backslashes become slashes.
	 */
	public static String normalizePath(String path, boolean forwardSlashes) {
		String p = new File(path).getPath();
		return forwardSlashes ? toForwardSlashes(p) : p;
	}

	/** The path as {@link #normalizePath(String, boolean)} gives it, its separators kept. */
	public static String normalizePath(String path) {
		return normalizePath(path, false);
	}

	/**
	 * The text a hidden string stands for, to be displayed: its argument, as the string decoders give it.
	 */
	public static String prepareForDisplay(String text) {
		return text;
	}

	/**
	 * The text of a class-path resource, as {@link FileUtil2#readResource(String, int)} reads it.
	 */
	public static String loadText(String resourcePath, int initialSize) throws VelroniaException {
		try {
			return FileUtil2.readResource(resourcePath, initialSize);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
