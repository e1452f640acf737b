package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.file.util.SeparatorConverter;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.lang.management.ManagementFactory;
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
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;
import com.velronia.commons.progress.CopyProgressListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.util.CaseInsensitiveTable;
import com.velronia.util.FileSortKey;
import com.velronia.util.WordSet;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Vector;
import java.awt.Color;
import java.util.StringTokenizer;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;
import javax.net.ssl.SSLException;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import com.velronia.commons.util.net.Ipv4Utils;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;
import com.velronia.commons.progress.TransferListener;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import com.velronia.commons.progress.ProgressListener2;
import java.net.MalformedURLException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.util.Properties;
import java.util.zip.CRC32;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import org.apache.commons.lang.StringEscapeUtils;
import java.nio.channels.FileChannel;
import java.text.BreakIterator;
import java.util.regex.Matcher;

public class FileUtil2 {
	public static final String EMPTY = "";
	public static final long MEGABYTE = 1024L * 1024;
	public static final long KILOBYTE = 1024L;
	public static final long GIGABYTE = MEGABYTE * 1024;

	public static final int NONE = 0;
	public static final int TWO = 2;

	public final static long ONE_HOUR_MILLIS = 3600000;

	// delimiter used to split the PATH environment value
	public static final String PATH_SEPARATOR = File.pathSeparator;

	public static final String EMPTY_TEXT = "";

	/**
	 * Converts a Map to String.
	 * 
	 * @param map  The given map
	 * @param name optional text written before the entries; may be null
	 * @param sort the map entries will appear sorted by key, if true
	 * @return the map as a string
	 */
	public static String mapToText(final Map<?, ?> map, String name, boolean sort) {
		final StringBuffer buff = new StringBuffer();
		Iterator iter = map.keySet().iterator();
		final List list = new ArrayList();
		while (iter.hasNext()) {
			list.add(iter.next().toString());
		}
		if (name == null) {
			buff.append(StringDecoder.decode(""));
		} else {
			buff.append(StringDecoder.decode("")).append(name).append(StringDecoder.decode(""));
		}
		if (sort) {
			Collections.sort(list);
		}
		for (iter = list.iterator(); iter.hasNext();) {
			final String key = (String) iter.next();
			final Object value = map.get(key);
			buff.append(StringDecoder.decode("")).append(key.toString()).append(StringDecoder.decode("")).append(value.toString())
					.append(StringDecoder.decode(""));
		}
		buff.append(StringDecoder.decode(""));
		return buff.toString();
	}

	public static void copyFileTo(final File f, final OutputStream oS) throws IOException {
		copyFileWithProgress(f, oS, null);
	}

	
	public static boolean copyToClipboard(final String s) {
		final StringSelection ss = new StringSelection(s);
		Clipboard clipboard;
		if ((clipboard = Toolkit.getDefaultToolkit().getSystemClipboard()) != null) {
			clipboard.setContents(ss, new ClipboardOwner() {
				public void lostOwnership(final Clipboard arg0, final Transferable arg1) {
					// Not implemented
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the characters found after the first start character, up to the next
	 * end or start character.
	 */
	public static String textBetween(final String text, final char start, final char end) {
		if ((text == null) || (text.trim().length() == 0)) {
			return EMPTY_TEXT;
		}
		if ((start == 0) || (end == 0)) {
			return text;
		}

		final int posStart = text.indexOf(start);
		if (posStart < 0) {
			return text;
		}

		final char[] chars = text.toCharArray();
		final StringBuffer result = new StringBuffer(text.length());
		final int NONE = 0;
		final int A = 1;
		final int B = 2;
		int status = NONE;

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == start) {
				if (status == A) {
					status = B;
				} else if (status == NONE) {
					status = A;
				}
			} else if (status == A) {
				if (chars[i] == end) {
					status = B;
				} else {
					result.append(chars[i]);
				}
			}
		}
		return result.toString();
	}

	/**
	 * Concatenates two byte arrays. If one of them is null, the other is returned
	 * 
	 * @param bA
	 * @param bB
	 * @return
	 */

	public static byte[] concat(final byte[] bA, final byte[] bB) {
		if (bB == null) {
			return bA;
		}
		if (bA == null) {
			return bB;
		}
		final byte[] res = new byte[bA.length + bB.length];
		System.arraycopy(bA, 0, res, 0, bA.length);
		System.arraycopy(bB, 0, res, bA.length, bB.length);

		return res;
	}

	public static float parseFloatLenient(String f) {
		int beg = 0;
		if (f == null) {
			return (float) 0.0;
		}
		final char sub[] = f.trim().toCharArray();
		for (; (beg < sub.length) && (sub[beg] == '0'); beg++) {
			// skip leading zeros
		}
		if (beg == sub.length) {
			return (float) 0.0;
		} else {
			return Float.parseFloat(f.substring(beg, f.length()));
		}
	}

	/**
	 * Locate the index where the given pattern occurs. Returns -1, if not found
	 * 
	 * @param text
	 * @param pattern
	 * @return
	 */
	public static int indexOfBytes(final byte[] text, final byte[] pattern) {
		return indexOfBytesFrom(text, pattern, 0);
	}

	public static String formatDate3(final long time) {
		try {
			SimpleDateFormat format;
			format = new SimpleDateFormat(StringDecoder.decode(""));//$NON-NLS-1$
			return format.format(new Date(time));
		} catch (final Exception ex) {
			ex.printStackTrace();
			return "";//$NON-NLS-1$
		}
	}

	public static String getSystemValue() {
		return System.getProperty(StringDecoder.decode(""), BLANK);//$NON-NLS-1$
	}

	public static String reverseMapChars(final String t) {
		final StringBuffer buff = new StringBuffer();
		final char DATA = '\u00d0';
		for (int i = t.length() - 1; i >= 0; i--) {
			if (t.charAt(i) == DATA) {
				buff.append('1');
			} else if ((t.charAt(i) >= '0') && (t.charAt(i) <= 'z') && (t.charAt(i) != '0')) {
				buff.append((char) (t.charAt(i) + 1));
			} else {
				buff.append(t.charAt(i));
			}
		}
		return buff.toString();
	}

	public static byte[] readAllBytes(final InputStream input) {
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {
			int i;
			while ((i = input.read()) != -1) {
				byteStream.write(i);
			}
			return byteStream.toByteArray();
		} catch (final IOException ex) {
			LoggingFW.log(20000, EMPTY, 
					new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString(), ex); 
		}
		return null;
	}

	public static String urlEncode(final String text) {
		try {
			return URLEncoder.encode(text, "");
		} catch (final UnsupportedEncodingException ignore) { // it's ok not to encode
		}
		return text;
	}

	public static Object readObjectFile(final boolean isZipped, final String file)
			throws FileNotFoundException, IOException, ClassNotFoundException {
		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		ObjectInputStream o = null;
		if (isZipped) {
			final GZIPInputStream gzipIn = new GZIPInputStream(in);
			o = new ObjectInputStream(gzipIn);
		} else {
			o = new ObjectInputStream(in);
		}
		Object result = null;
		try {
			result = o.readObject();
			return result;
		} catch (final IOException e) {
			throw e;
		} catch (final Throwable t) {
			LoggingFW.log(40000, "", 
					new StringBuilder(StringDecoder.decode("")).append(file).append(StringDecoder.decode(""))
			.append(t.getMessage()).toString());
		} finally {
			in.close();
		}
		return null;
	}

	public static byte[] readFileBytes(final String filename) throws IOException, FileNotFoundException {
		return readFileBytes(new File(filename));
	}

	public static File findInPathEnv(final String command) {
		final String PATH = System.getenv(StringDecoder.decode(""));
		if ((PATH == null) || (PATH.trim().length() == 0)) {
			return null;
		}
		final Tokenizer tok = new Tokenizer(PATH, PATH_SEPARATOR);
		for (int p = 0; p < tok.countTokens(); p++) {
			final File f = new File(tok.tokenAt(p), command);
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}

	public static String readStreamToString(final InputStream in, final long numBytes) {
		if (numBytes > 0) {
			return readLimited(in, numBytes);
		}

		final StringWriter w = new StringWriter();

		try {
			SeparatorConverter.copy(in, w, EMPTY);
			final String msg = w.toString();
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(msg.length()).toString()); 
			return msg;
		} catch (final IOException ex) {
			LoggingFW.log(40000, "", 
					StringDecoder.decode(""), ex); 
		}
		return EMPTY;
	}

	public static long copyFileReturningSize(final File srcFile, final OutputStream oS) throws IOException {
		return copyFileTo(srcFile, oS, null);
	}

	public static int showConfirmDialog(final Component component, final String message, final String title) {
		return JOptionPane.showConfirmDialog(component, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
	}

	public static OutputStreamWriter writeFormData(final URLConnection uConn, final Map<String, String> map)
			throws IOException {
		uConn.setRequestProperty(EMPTY, StringDecoder.decode(""));
		final Iterator<String> keyIter = map.keySet().iterator();
		final StringBuffer content = new StringBuffer();
		while (keyIter.hasNext()) {
			final String key = keyIter.next();
			final String value = map.get(key);
			if (content.length() > 0) {
				content.append(StringDecoder.decode(""));
			}
			content.append(URLEncoder.encode(key, "")).append(StringDecoder.decode("")) 
			.append(URLEncoder.encode(value, ""));
		}
		final OutputStreamWriter wr = new OutputStreamWriter(uConn.getOutputStream());
		wr.write(content.toString());
		wr.flush();
		return wr;
	}

	public static long directorySize(final File dir) {
		if (!dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return dir.length();
		}
		final File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		long size = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				size += directorySize(files[i]);
			} else {
				size += files[i].length();
			}
		}
		return size;
	}

	public static long millisSince(final Date earlierDate) throws IllegalArgumentException {
		return millisBetween(earlierDate, new Date(System.currentTimeMillis()));
	}

	/**
	 * Given an incoming string, if you have any HTML tags, this API will remove the
	 * tags.
	 */

	public static String stripHtmlTags(final String source, final boolean trim, final boolean stripNewLinesBeforeTag) {
		final char[] chars = source.toCharArray();
		final StringBuffer sB = new StringBuffer(source.length());
		final StringBuffer tmp = new StringBuffer(10);
		final int NORMAL = 0;
		final int INTAG = 1;
		int mode = NORMAL;
		boolean gotPossible = false;
		boolean gotEndPossible = false;
		boolean continuousSpace = trim;
		boolean stripNewLines = stripNewLinesBeforeTag;
		if (trim) {
			stripNewLines = false;
		}

		for (int i = 0; i < chars.length; i++) {
			final char ch = chars[i];

			switch (ch) {
			case '<':
				mode = INTAG;
				if (trim) {
					tmp.append(' ');
				}
				if (tmp.length() > 0) {
					if (trim) {
						sB.append(tmp.toString());
						tmp.setLength(0);
					} else {
						sB.append(tmp.toString().trim()).append(' ');
						tmp.setLength(0);
					}
				}
				gotPossible = true;
				continue;
			case '>':
				mode = NORMAL;
				gotPossible = false;
				if (trim) {
					tmp.append(' ');
				}
				if (stripNewLines) {
					if (gotEndPossible) {
						sB.append("\r\n");
					}
				}
				gotEndPossible = false;
				continue;
			case '/':
				if (gotPossible) {
					gotEndPossible = true;
				}
				gotPossible = false;
				break;
			default:
				gotPossible = false;
			}

			if (mode == NORMAL) {
				tmp.append(chars[i]);
			} else // INTAG
			{
				if (trim) {
					tmp.append(' ');
				} else
				{
					continue;
				}
			}
		} // end for

		if (continuousSpace) {
			sB.append(tmp.toString());
		} else {
			sB.append(tmp.toString().trim()).append(' ');
		}

		return trim ? sB.toString() : sB.toString().trim();
	}

	public static String readFileText(final String filename) throws FileNotFoundException, IOException {
		return readFileToString(new File(filename));
	}

	public static boolean isRootDrive(final File file) {
		if (file == null) {
			return false;
		}
		final File roots[] = File.listRoots();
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

	public static String truncate(final String text) {
		return soundex(text, 4);
	}

	/**
	 * Cuts the text to at most the given number of characters.
	 */
	public static String truncate(final String text, final int maxLength) {
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	/**
	 * Cuts or pads (with spaces on the right) the text to exactly the given width.
	 */
	public static String fixedWidth(final String text, final int width) {
		return padRight(truncate(text, width), width, ' ');
	}

	/**
	 * Tells whether the text is null or holds only white space.
	 */
	public static boolean isEmpty(final String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Puts the text between the given opening and closing characters.
	 */
	public static String enclose(final String text, final char open, final char close) {
		return open + text + close;
	}

	public static long toLongOrZero(final String text) {
		return parseLongWithFallback(text, 0L);
	}

	/**
	 * The text a hidden string stands for: its argument, as the string decoders give it.
	 */
	public static String resolve(final String text) {
		return text;
	}

	/**
	 * The name a hidden string stands for: its argument, as the string decoders give it.
	 */
	public static String resolveName(final String text) {
		return text;
	}

	/**
	 * The path a hidden string stands for: its argument, as the string decoders give it.
	 */
	public static String resolvePath(final String text) {
		return text;
	}

	/**
	 * Given a file path, this method will return the last segment of the path as
	 * split by {@link #splitPath(String)}
	 */
	public static String getLastSegment(final String filePath) {
		if (filePath == null) {
			return null;
		}
		final String parts[] = splitPath(filePath);
		if (parts == null) {
			return null;
		}
		if (parts.length == 0) {
			return "";
		}
		return parts[parts.length - 1];
	}

	/**
	 * convert a number of milliseconds to a label describing the length in days,
	 * hours or minutes: days: If >24 hours, hours: If >=1 hour, mins: else
	 * 
	 * @param value
	 * @return
	 */

	public static String formatDuration2(long value) {
		final long floor;
		floor = (int) (value / ONE_HOUR_MILLIS);
		value = value - (floor * ONE_HOUR_MILLIS);
		final long minutes = (int) (value / (int) (ONE_HOUR_MILLIS / 60));

		if (floor > 24) { // 24 hours
			final long f = floor / 24;
			if (f == 1) {
				return StringDecoder.decode("");
			} else {
				return new StringBuilder().append(f).append(StringDecoder.decode("")).toString();
			}
		}
		if (floor > 1) {
			return new StringBuilder().append(floor).append(StringDecoder.decode("")).toString();
		}
		if (floor == 1) {
			return StringDecoder.decode("");
		}
		if (minutes > 1) {
			return new StringBuilder().append(minutes).append(StringDecoder.decode("")).toString(); 
		}
		if (minutes == 1) {
			return StringDecoder.decode("");
		}
		return StringDecoder.decode(""); 
	}

	/*
	 * Builds one line per year, for this year and the next 14 years. The line for
	 * the given year (or the part after its first slash) is marked as selected
	 */
	
	public static String buildYearOptions(final String selectedYearOrPath) {

		final StringBuffer buff = new StringBuffer();
		final List years = new ArrayList();
		final GregorianCalendar cal = new GregorianCalendar();
		int startYear = cal.get(Calendar.YEAR);

		for (int i = 0; i < 15; i++) {
			years.add(new StringBuilder().append(startYear++).toString());
		} // for

		String selectedYear = (selectedYearOrPath == null) ? StringDecoder.decode("") : selectedYearOrPath;
		int lastSlash = selectedYear.indexOf('/');
		if (lastSlash == -1) {
			lastSlash = selectedYear.indexOf('\\');
		}
		if (lastSlash >= 0) {
			selectedYear = selectedYear.substring(lastSlash + 1);
		}
		String selected;
		for (final Iterator iter = years.iterator(); iter.hasNext();) {
			final String year = (String) iter.next();
			selected = EMPTY;
			if (year.equalsIgnoreCase(selectedYear)) {
				selected = StringDecoder.decode("");//$NON-NLS-1$
			}
			buff.append(StringDecoder.decode("")).append(year).append("").append(selected).append(StringDecoder.decode("")) 
			.append(year).append(StringDecoder.decode(""));
			buff.append("\r\n");
		}
		return buff.toString();
	}

	/**
	 * Returns all lines in a file
	 * 
	 * @param f File to read
	 * @return List with one element per line
	 * @exception IOException
	 */
	public static List<String> readLines(final File f) throws IOException {
		return readLines(f, false);
	} // readLines

	public static int indexOfBytesFrom(final byte[] text, final byte[] pattern, final int from) {
		final int[] failures = computeFailureTable(pattern);
		int j = 0; // number of chars matched in text
		int m = pattern.length;
		final int n = text.length;
		for (int i = from; i < n; i++) {
			while ((j > 0) && (pattern[j] != text[i])) {
				j = failures[j - 1];
			}
			if (pattern[j] == text[i]) {
				j++;
			}
			if (j == m) {
				return i - m + 1;
			}
		}
		return -1; // no match
	}

	public static String sanitize(final String text) {
		return RegexUtils.firstMatch(text, StringDecoder.decode(""));//$NON-NLS-1$
	}

	/**
	 * Given a timestamp in millis and the offset in minutes, this API return a
	 * string with the format of DateFormat.SHORT for both date and time componets
	 * 
	 * @param timestamp
	 * @param offset
	 * @return
	 */
	public static String formatDateInTimezone(final long timestamp, final float offset) {
		try {
			final int defaultTZOffset = TimeZone.getDefault().getRawOffset();
			if (defaultTZOffset == -23232) {
				System.out.println(StringDecoder.decode("")); 
			}

			// find tz names based on offset
			final int offsetMillis = (int) offset * 60 * 1000;
			final String[] tzIDs = TimeZone.getAvailableIDs(offsetMillis);
			if ((tzIDs == null) || (tzIDs.length <= 0)) {
				return formatDateTime2(timestamp);
			}

			// find the current time zone that matches the selected offset
			TimeZone tz = TimeZone.getTimeZone(tzIDs[0]);
			for (final String id : tzIDs) {
				if (id.equalsIgnoreCase(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")))) {
					final TimeZone match = TimeZone.getTimeZone(id);
					if (tz.getRawOffset() == offsetMillis) {
						tz = match;
						break;
					}
				}
			}

			final DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			f.setTimeZone(tz);
			return f.format(new Date(timestamp));
		} catch (final Exception ex) {
			return "";//$NON-NLS-1$
		}
	}

	public static String joinArray(final Object[] array, final String sep) {
		final StringBuffer buff = new StringBuffer(1024);
		if (array == null) {
			return "";
		}
		boolean first = true;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				continue;
			}
			if (!first) {
				buff.append(sep);
			}
			buff.append(array[i].toString());
			first = false;
		}
		return buff.toString();
	}


	/**
	 * Removes HTML comments from the text. In aggressive mode matched tokens are removed
	 * (or blanked out) first and the result is passed through stripTags at the end.
	 */
	public static String stripHtml(String data, boolean bReplaceWithSpace, boolean aggressive) {
		String s = data;
		if (aggressive) {
			List vecOutput = new ArrayList();
			RegexUtils.findAll(s, StringDecoder.decode(""), vecOutput);
			for (int i = vecOutput.size() - 1; i >= 0; i--) {
				RegexMatch token = (RegexMatch) vecOutput.get(i);
				if (bReplaceWithSpace) {
					s = new StringBuilder(String.valueOf(s.substring(0, token.getStart()))).append(padRight(EMPTY, token.getEnd() - token.getStart(), ' ')).append(s.substring(token.getEnd())).toString();
				} else {
					s = new StringBuilder(String.valueOf(s.substring(0, token.getStart()))).append(s.substring(token.getEnd())).toString();
				}
			}
			if (bReplaceWithSpace) {
				s = replace(s, StringDecoder.decode(""), StringDecoder.decode(""), true);
				s = replace(s, StringDecoder.decode(""), StringDecoder.decode(""), true);
			} else {
				s = replace(s, StringDecoder.decode(""), EMPTY, true);
				s = replace(s, StringDecoder.decode(""), EMPTY, true);
			}
		}

		char[] c = s.toCharArray();
		int STATE_TAG_START = 0;
		int STATE_TAG_END = 1;
		int STATE_COMMENT = 2;
		int STATE_TEXT = 4;
		int state = STATE_TEXT;
		int STATE_SPACE = 5;
		int STATE_COMMENT_START = 6;
		int STATE_WORD_END = 8;
		int STATE_WORD = 7;
		int STATE_OTHER = 9;
		StringBuffer sb = new StringBuffer(s.length());
		StringBuffer sbTag = new StringBuffer(10);
		char ch;
		for (int i = 0; i < c.length; i++) {
			sbTag.append(c[i]);
			ch = c[i];

			switch (ch) {
				case '>':
					if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
					} else if (state == STATE_WORD_END) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						sbTag.setLength(0);  // clear
						state = STATE_TAG_END;
					} else {
						sb.append('>');
						sbTag.setLength(0);  // clear
						state = STATE_TAG_END;
					}
					break;
				case '<':
					if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						continue;
					}
					state = STATE_TAG_START;
					break;
				case '!':
					if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
					} else if (state == STATE_TAG_START) {
						state = STATE_COMMENT_START;
					} else {
						state = STATE_OTHER;
					}
					break;
				case '-':
					if (state == STATE_COMMENT_START) {
						state = STATE_COMMENT;
					} else if (state == STATE_COMMENT) {
						state = STATE_SPACE;
						if (bReplaceWithSpace) {
							sb.append(StringDecoder.decode(""));
						}
						sbTag.setLength(0);  // clear
					} else if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						state = STATE_WORD;
					} else if (state == STATE_WORD) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						state = STATE_WORD_END;
					} else {
						state = STATE_OTHER;
					}
					break;
				default:
					if (state == STATE_TEXT) {
						sb.append(c[i]);
					} else if (state == STATE_WORD) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						state = STATE_SPACE;
					} else if (state == STATE_WORD_END) {
						if (bReplaceWithSpace) {
							sb.append(' ');
						}
						state = STATE_SPACE;
					} else if (state == STATE_SPACE) {
						if (bReplaceWithSpace) {
							if (c[i] <= 13) {
								sb.append(c[i]);
							} else {
								sb.append(' ');
							}
						}
					} else {
						state = STATE_TEXT;
						sb.append(sbTag);
						sbTag.setLength(0);
					}
					sbTag.setLength(0);
			}
		}
		if (!aggressive)
			return sb.toString();

		return stripTags(sb.toString(), bReplaceWithSpace);

	}

	/**
	 * Removes the remaining tags, replacing each with a space or with nothing.
	 */
	public static String stripTags(String data, boolean bReplaceWithSpace) {
		return data.replaceAll("<[^>]*>", bReplaceWithSpace ? " " : EMPTY);
	}

	/**
	 * Removes every block that starts and ends with the markers built around the given tag,
	 * or blanks it out when replace is set
	 *
	 * @param data
	 * @return stripped string
	 */
	public static String removeBetween(String data, String tag, boolean replace) {
		StringBuffer sb = new StringBuffer(data.length());
		char[] c = data.toCharArray();
		String LT = new StringBuilder(StringDecoder.decode("")).append(tag).append(StringDecoder.decode("")).toString();
		String GT = new StringBuilder(StringDecoder.decode("")).append(tag).append(StringDecoder.decode("")).toString();
		int i1 = RegexUtils.indexOf(data, LT);
		int i2 = RegexUtils.indexOfFrom(data, GT, i1 + LT.length());
		if (i1 > 0 && i2 > 0) {
			if (replace) {
				for (int i = i1; i < i2 + GT.length(); i++) {
					if (c[i] > 13) {
						c[i] = ' ';
					}
				}
				sb.append(c);
			} else {
				sb.append(data.substring(0, i1));
				sb.append(data.substring(i2 + GT.length(), data.length()));
			}
			return removeBetween(sb.toString(), tag, replace);
		}
		return data;
	}

	public static String stripEntities(String data, boolean replace) {
		char[] c = data.toCharArray();
		int STATE_OUTTSIDE = 0;
		int STATE_ENTITY = 1;
		int state = STATE_OUTTSIDE;
		StringBuffer sb = new StringBuffer(data.length());
		StringBuffer sbEntity = new StringBuffer(10);
		int maxLen = WordSet.getMaxLength();
		for (int i = 0; i < data.length(); i++) {
			switch (c[i]) {
				case ';':
					if (state == STATE_ENTITY) {
						if (sbEntity.length() > maxLen || !WordSet.contains(new StringBuilder(String.valueOf(sbEntity.toString())).append(StringDecoder.decode("")).toString())) {
							sb.append(sbEntity).append(';');
							sbEntity.setLength(0);  // clear
							state = STATE_OUTTSIDE;
						} else {
							if (replace) {
								sb.append(' ');
							} else {
								sb.append(padRight(EMPTY, sbEntity.length() + 1, ' '));
							}
							sbEntity.setLength(0);  // clear
							state = STATE_OUTTSIDE;
						}
					} else if (state == STATE_OUTTSIDE) {
						sb.append(c[i]);
					}
					break;
				case '&':
					if (state == STATE_OUTTSIDE) {
						state = STATE_ENTITY;
						sbEntity.setLength(0);
						sbEntity.append('&');
					} else {
						sb.append(sbEntity);
						sbEntity.setLength(0);
						sb.append('&');
					}
					break;
				default:
					if (state == STATE_OUTTSIDE) {
						sb.append(c[i]);
					} else if (state == STATE_ENTITY) {
						if (sbEntity.length() >= maxLen) {
							// too long for an entity, keep the text as it is
							sb.append(sbEntity).append(c[i]);
							sbEntity.setLength(0);
							state = STATE_OUTTSIDE;
						} else {
							sbEntity.append(c[i]);
						}
					}
			}
		}
		if (state == STATE_ENTITY && sbEntity.length() > 0) {
			sb.append(sbEntity);
		}
		return sb.toString();
	}



	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));


	public static String formatSize(long size) {
		DecimalFormat frmt = new DecimalFormat(StringDecoder.decode(""));
		frmt.setMaximumFractionDigits(2);
		if (size < 1000L) {
			return new StringBuilder(String.valueOf(size)).append(StringDecoder.decode("")).toString();
		}
		if (size < 1000000L) {
			return new StringBuilder(String.valueOf(frmt.format(size / (double) KILOBYTE))).append(StringDecoder.decode("")).toString();
		}
		if (size < 1000000000L) {
			return new StringBuilder(String.valueOf(frmt.format(size / (double) MEGABYTE))).append(StringDecoder.decode("")).toString();
		}
		final long GIGABYTE = MEGABYTE * KILOBYTE;
		return new StringBuilder(String.valueOf(frmt.format(size / (double) GIGABYTE))).append(StringDecoder.decode("")).toString();
	}

	public static long daysFromNow(int days) {
		return System.currentTimeMillis() + (24 * 60 * 60 * 1000L) * days;
	}


	public static long parseSize(String strSize) {
		try {
			if (strSize == null || strSize.length() == 0)
				return -1;
			long size = parseLongOrThrow(strSize);
			if (strSize.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				return size * 1024L;
			}
			if (strSize.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				return size * 1048576L;
			}
			if (strSize.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				return size * 1073741824L;
			}
			if (strSize.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				return size * 1099511627776L;
			}
			return size;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + strSize);
		}
		return -1;

	}

	public static Vector<String[]> toVector(ResultSet rs, int initialCapacity, boolean vectorToHoldColumnNames) throws SQLException {
		int start = (vectorToHoldColumnNames ? 1 : 0);
		int columnCount = 0;
		if (rs == null) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
		}
		// determine the number of columns
		try {
			columnCount = rs.getMetaData().getColumnCount();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Vector<String[]> v = new Vector<String[]>(initialCapacity);
		String[] arrHeaders = null;
		if (start != 0) {
			// We need column headers
			arrHeaders = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				arrHeaders[i - 1] = rs.getMetaData().getColumnName(i);
			}
			v.add(arrHeaders);
		}
		while (rs.next()) {
			String[] arr = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				arr[i - 1] = rs.getString(i);
			}
			v.addElement(arr);
		}
		return v;
	}

	/**
	 * Copies the bytes from start up to end of fromFile to toFile in chunks, reporting each
	 * chunk to the validator when one is given.
	 *
	 * @return number of bytes copied
	 */
	public static long copyRange(File fromFile, OutputStream toFile, long start, long end, CopyProgressListener validator) throws IOException {
		final int CHUNK_SIZE = 4096;
		RandomAccessFile raf = new RandomAccessFile(fromFile, "");
		raf.seek(start);
		int bufSize = CHUNK_SIZE;
		byte[] buf = new byte[CHUNK_SIZE];
		int rangeSize = (int) (end - start);
		long totalBytesRead = 0L;
		int currChunk = 0;
		while (true) {
			if (rangeSize - totalBytesRead < bufSize) {
				bufSize = (int) (rangeSize - totalBytesRead);
				if (bufSize == 0) {
					break;
				}
				buf = new byte[bufSize];
			}
			currChunk++;
			int bytesRead = raf.read(buf);
			if (bytesRead <= 0) {
				bufSize = 0;
				break;
			}
			totalBytesRead += bytesRead;
			toFile.write(buf, 0, bytesRead);
			if (bytesRead < bufSize) {
				bufSize = bytesRead;
				break;
			}
			if (validator != null) {
				validator.bytesCopiedSoFar(fromFile, totalBytesRead, bufSize, currChunk, false);
			}
		}
		if (validator != null) {
			validator.bytesCopiedSoFar(fromFile, totalBytesRead, bufSize, currChunk, true);
		}
		raf.close();
		return totalBytesRead;
	}

	/**
	 * Parse an integer, returning the provided default on any parse error.
	 *
	 * @param value        The string to parse.
	 * @param defaultValue Fallback value if parsing fails.
	 * @return Parsed int or defaultValue.
	 */
	public static int parseIntOrDefault(final String value, final int defaultValue) {
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Displays a single input text box
	 *
	 * @param parent       Parent window
	 * @param title        Message shown above the text box
	 * @param defaultValue Default value that should show up in the text box
	 */
	public static String showInputDialog(final Component parent, final String title, final String defaultValue) {
		return JOptionPane.showInputDialog(parent, title, defaultValue);
	}

	/**
	 * Replace a segment of text between start and end (0-based) with the given replacement.
	 * If start is beyond the text length, returns original. If end is beyond it, everything
	 * from start on is replaced.
	 */
	public static String replaceRange(String text, int start, int end, String replacement) {
		if (text == null || text.isEmpty()) return text;
		if (text.length() < start) return text;
		if (text.length() < end) return text.substring(0, start) + replacement;
		String part1 = text.substring(0, start);
		String part2 = text.substring(end);
		return part1 + replacement + part2;

	}

	/**
	 * Displays a message dialog
	 */
	public static void showMessage2(final Component parent, final String message) {
		JOptionPane.showMessageDialog(parent, message, "", JOptionPane.INFORMATION_MESSAGE);
	}

	public static boolean moveFile(File from, File to) {
		if (!to.exists()) {
			return filesMatch(from, to);
		} else {
			try {
				FileOutputStream out = new FileOutputStream(to);
				try {
					copyFileTo(from, out);
				} finally {
					out.close();
				}
				from.delete();
				return true;
			} catch (Exception e) {
				LoggingFW.log(40000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(from.toString()).append(StringDecoder.decode("")).append(to.toString()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				return false;
			}
		}
	}

	public static String formatDateTime3(long ms) {
		try {
			return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(new Date(ms));
		} catch (Exception e) {
			return EMPTY;
		}
	}

	public static String decodeUtf8(String base64text) {
		if (base64text == null) {
			return null;
		}
		return new String(decodeBase64Url(base64text.toCharArray()), StandardCharsets.UTF_8);
	}

	public static long parseLongStrict(final String value) throws InvalidInputException {
		if (value == null) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		String trimmed = stripChars(value, StringDecoder.decode(""));
		try {
			return Long.parseLong(trimmed);
		} catch (NumberFormatException e) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
	}

	/**
	 * Removes every match of the given expression from the text.
	 */
	private static String stripChars(String text, String expression) {
		return text.replaceAll(expression, EMPTY);
	}

	/**
	 * Swaps two elements in a list.
	 *
	 * @return true if swap succeeded.
	 */
	public static <T> boolean swap(List<T> list, int index1, int index2) {
		if (list == null) return false;
		if (index1 < 0 || index2 < 0) return false;
		int size = list.size();
		if (index1 >= size || index2 >= size) return false;
		T temp = list.get(index1);
		list.set(index1, list.get(index2));
		list.set(index2, temp);
		return true;
	}

	public static String readAll(Reader reader) {
		BufferedReader br = new BufferedReader(reader);
		StringBuffer sb = new StringBuffer();
		try {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}


	public static final long TEN_MINUTES = 10 * 60 * 1000;

	public static List<String> readLines(File file, boolean ignoreEmptyLines) throws IOException {
		List<String> list = new ArrayList<String>();
		FileInputStream fis = new FileInputStream(file);
		BufferedReader bf = new BufferedReader(new InputStreamReader(fis, EMPTY));
		LineNumberReader reader = new LineNumberReader(bf);
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.trim().startsWith(StringDecoder.decode(""))) {
					continue;
				} else if (ignoreEmptyLines && line.trim().length() == 0) {
					continue;
				}
				list.add(line);
			}
		} finally {
			reader.close();
			fis.close();
		}
		return list;
	}

	static public String capitalizeWords(String text) {
		if (text == null) return EMPTY;
		char[] c = text.toCharArray();
		StringBuffer sb = new StringBuffer(text.length());
		boolean toUpper = true;
		for (int i = 0; i < c.length; i++) {
			if (toUpper) {
				sb.append(Character.toUpperCase(c[i]));
			} else {
				sb.append(Character.toLowerCase(c[i]));
			}
			if (c[i] < 'A') {
				toUpper = true;
			} else {
				toUpper = false;
			}
		}
		return sb.toString();
	}

	public static String toHex(int[] ints) {
		StringBuffer sb = new StringBuffer(ints.length);
		for (int i = 0; i < ints.length; i++) {
			sb.append(Integer.toHexString(ints[i]));
		}
		return sb.toString();
	}

	public static boolean isLong(String text) {
		try {
			if (text == null) return false;
			if (text.length() > StringDecoder.decode("").length()) return false;
			char[] c = text.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (i == 0 && c[i] == '-') {    // negative number
					continue;
				} else {
					if (!Character.isDigit(c[i])) return false;
				}
			}
			Long.parseLong(text);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

    public static final String  EMPTY_SUFFIX     = "";
    public static final String  BLANK            = "";
    public static final String  DEFAULT_STRING = "";

	/**
	 * Return the first prime that is greater or equal to the suggested value.
	 * @param pVal Given number.
	 * @return Next prime.
	 */
	public static int nextMatchingIndex(int pVal) {
		for (int i=pVal; i<Integer.MAX_VALUE; i++) {
			if (isPrime(i)) return i;
		}
		return 3;
	}
	
	public static void showMessage(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, StringDecoder.decode(""), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Removes all first character(s) that are white spaces in the given string.
	 * @param pStr Given value to be trimmed.
	 * @return A string without leading white spaces.
	 */
	public static String trimLeading(String pStr) {
		if (pStr == null) return null;
		int iSpaces = 0;
		for (int i=0; i < pStr.length() && Character.isWhitespace(pStr.charAt(iSpaces)); i++, iSpaces++);
		return pStr.substring(iSpaces);
	}
	

	public static void showMessageAsync(Component parent, boolean pWait) {
		final boolean wait = pWait;
		final Component comp = parent;
		Runnable rb = new Runnable() {
			public void run() { FileUtil2.setWaitCursor(comp, wait); }
		};
		Thread t1 = new Thread(rb); t1.start();
    }

	/**
	 * Formats the given time stamp with a date pattern.
	 */
	public static String formatDateTimeA(long pLongValue) {
		SimpleDateFormat fmt = new SimpleDateFormat(StringDecoder.decode(""));
		return fmt.format(new Date(pLongValue));
	}

	/**
	 * Transforms back slashes to forward slashes. Not intended for URL's. 
	 * @param pStr Given string to transform.
	 * @return A transformed string. NULL if given string is null.
	 */
	public static String toForwardSlashes(String pStr) {
		if (pStr == null) return null;
		StringBuffer out = new StringBuffer(pStr.length());
		for (int i = 0; i < pStr.length(); i++) {
			if ( pStr.charAt(i) == '\\') { out.append('/');
			} else { out.append( pStr.charAt(i));
			}
		}
		return out.toString();
	}

	/**
	 * The path as an absolute path from the web root; with forwardSlashes, backslashes become slashes.
	 */
	public static String toAbsolutePath(String path, boolean forwardSlashes) {
		String p = forwardSlashes ? toForwardSlashes(path) : path;
		return p.startsWith("/") ? p : "/" + p;
	}

	/**
	 * The content of the file, escaped to stand as the text of an XML element.
	 */
	public static String escape(File file) throws IOException {
		return escapeXml(readFile(file), false);
	}

	/**
	 * Tells whether the name can name a site: letters, digits, '-' and '_', starting with a letter or digit.
	 */
	public static boolean isValidName(String name) {
		return name != null && name.matches("[A-Za-z0-9][A-Za-z0-9_-]*");
	}

	/**
	 * The words of the text, separated by single spaces: every run of characters other than letters
	 * and digits becomes one space.
	 */
	public static String normalizeText(String text) {
		return text == null ? "" : text.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}
	
	/**
	 * Formats the given time stamp with a date pattern.
	 */
	public static String formatDateTimeB(long pLongValue) {
		SimpleDateFormat fmt = new SimpleDateFormat(StringDecoder.decode(""));
		return fmt.format(new Date(pLongValue));
	}

	/**
	 * Returns the date in the default locale's medium date format.
	 */
	public static String formatDate(long pTimestamp) {
		try {
			DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM); // Will work form milliseconds, but it won't work if you send SECONDS !
			return f.format(new Date(pTimestamp));
		} catch (Exception ex) { ex.printStackTrace(); }
		return EMPTY;
	}
	
	public static int getTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		Calendar gc = GregorianCalendar.getInstance(tz);
		return tz.getOffset(gc.getTimeInMillis());
	}
	
    public static Vector<String[]> readRows(ResultSet pRS, int pColCount) throws SQLException {
    	return toVector(pRS, pColCount, false);
    }

    public static String normalize (String value) { 
    	return decodeText(value, false); }
    
    
    public static void writeLines(List<String> pList, String pFile) throws IOException {
    	if (pFile == null) return;
    	writeLines(pList, new File(pFile));
    }

    /**
     * Returns a string that begins after the first occurrence of the given character.
     * @param pCh Delimiting character.
     * @param pValue The given String.
     * @return A String that begins after given character. Null if given String is null.
     */
    public static String substringAfter(char pCh, String pValue) {
    	if (pValue == null) return null;
    	int pos = pValue.indexOf(pCh);
    	if (pos == -1) return pValue;
    	return pValue.substring(pos+1);
    }
    
	/**
	 * Drops the last segment of the path.
	 * @param pPath Path to work with.
	 * @param lastComponentOnly true to join the remaining segments without a delimiter.
	 * @return A truncated path.
	 */
	public static String dropLastSegment(String pPath, boolean lastComponentOnly) {
		if (pPath == null) return null;
		// Remember whether the path starts with one of the prefixes.
		boolean prefixed = pPath.startsWith("") || pPath.startsWith(StringDecoder.decode(""));
		// Split the path into its components
		String[] elements = splitPath(pPath);
		if (elements == null) return null;
		if (elements.length == 0) return "";
		String DELIM = lastComponentOnly ? "" : DEFAULT_VALUE;
		// Recreate the path
		StringBuffer retValue = new StringBuffer();
		for (int i = 0; i < elements.length - 1; i++) {
			if (retValue.length() > 0) retValue.append(DELIM);
			retValue.append(elements[i]);
		}
		if (prefixed) {
			return DELIM + retValue.toString();
		} else {
			return retValue.toString();
		}
	}
	
	public static String escapeXml(String pValue, boolean convertToNumbers) {
		String ltReplacement   = StringDecoder.decode("");
		String gtReplacement   = StringDecoder.decode("");
		String ampReplacement  = StringDecoder.decode("");
		String aposReplacement = StringDecoder.decode("");
		String quotReplacement = StringDecoder.decode("");
		
		if (convertToNumbers) {
			StringBuffer buffer = new StringBuffer();
			for (char c : pValue.toCharArray()) {
				if      (c == '<' ) { buffer.append(ltReplacement);
				} else if (c == '>' ) { buffer.append(gtReplacement);
				} else if (c == '&' ) { buffer.append(ampReplacement);
				} else if (c == '\'') { buffer.append(aposReplacement);
				} else if (c == '"' ) { buffer.append(quotReplacement);
				} else { buffer.append(c);
				}
			}
			return buffer.toString();
		}
		
		pValue = normalizeText(pValue, ltReplacement,   StringDecoder.decode(""));
		pValue = normalizeText(pValue, gtReplacement,   StringDecoder.decode(""));
		pValue = normalizeText(pValue, ampReplacement,  StringDecoder.decode(""));
		pValue = normalizeText(pValue, aposReplacement, "");
		pValue = normalizeText(pValue, quotReplacement, "");
		
		return pValue;
	}
	
	/**
	 * Parse a String into a Date object, using the pattern "yyyyMMdd"
	 * @param pStr String to parse into an approximate date.
	 * @return A Date object.
	 */
	public static Date parseDate(String pStr) throws InvalidInputException {
		if  (pStr == null || pStr.length() != 8) throw new InvalidInputException(StringDecoder.decode("") + pStr);
		int year, month, date = 0;
		try {
			year  = Integer.parseInt(pStr.substring(0, 4));
			month = Integer.parseInt(pStr.substring(4, 6)) - 1;
			date  = Integer.parseInt(pStr.substring(6, 8));
		} catch (NumberFormatException ex) {
			throw new InvalidInputException(pStr + StringDecoder.decode(""));
		}
		GregorianCalendar ca = null;
		try {
			ca = new GregorianCalendar(year, month, date);
		} catch(Exception ex) {
			throw new InvalidInputException(pStr + StringDecoder.decode(""));
		}
		return ca.getTime();
	}		
	
	
	/**
	 * Builds one entry for every half hour of the day, marking the one that matches the given value.
	 */
	public static String buildTimeOptions(String pVal) {
		StringBuffer sb   = new StringBuffer();
		String sel        = "";
		int INTERVAL      = 30;
		int slots         = 60 / INTERVAL;
		for (int h=0; h<24; h++) {
			for (int i=0; i<slots; i++) {
				sel = pad(h + "", 2, '0') + pad((i * INTERVAL) + "", 2, '0');
				String opt = sel;
				String lbl = formatTime(h, (i * INTERVAL));
				sel = "";
				if ( pVal != null && opt.equals(pVal) ) sel = StringDecoder.decode("");
				sb.append(StringDecoder.decode("")).append(opt).append(StringDecoder.decode("")).append(sel).append(StringDecoder.decode("")).append(lbl).append(StringDecoder.decode("")).append("\r\n");
			}
		} 
		return sb.toString();
	}		
	
	/**
	 * Launches a file selection dialog.
	 * @param pStartDir Default directory from where to start looking. It can be blanks or null, in which case the last used directory will be used.
	 * @param pTypeDesc Filter option display combo box. Every entry holds an extension token followed by a description token.
	 * @param pSave Selects the dialog type and title.
	 * @return The used selected file.
	 */
	public static File chooseFile(Component pParent, String pStartDir, String[] pTypeDesc, boolean pSave, int pAllowCode) {
		boolean       save   = pSave;
		JFileChooser  fc     = new JFileChooser();
		if (save) {
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			fc.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} else {
			fc.setDialogType(JFileChooser.SAVE_DIALOG);
			fc.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		}
	    switch (pAllowCode) {
	    	case NONE:  break;
	    	case 1:  fc.setFileSelectionMode(JFileChooser.FILES_ONLY); break;
	    	case 2:  fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); break;
	    	case 3:  fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); break;
	    	default: 
	    }

		if (pTypeDesc != null) {
			for (int i = 0; i < pTypeDesc.length; i++) {
				StringTokenizer st = new StringTokenizer(pTypeDesc[i], StringDecoder.decode(""));
				final String ext = st.nextToken();
				final String desc= st.nextToken();
		        fc.setFileFilter(new FileFilter() {
		        	
		        	private String extension   = ext;
		        	private String description = desc;
		        	
		            public boolean accept(File f) {
		                if (f.isDirectory()) return true;
		                return f.getName().endsWith(this.extension);
		            }
		            
		            public String getDescription() {
		                return this.description;
		            }

		        });
			}
		}

		// Check if the user provided a starting directory. If not, we use the
		// last one selected.
		
		if (pStartDir == null || pStartDir.trim().length() == 0) {
			if (cachedValue != null) {
				pStartDir = cachedValue; 
			} else {
				String docPath = System.getProperty(StringDecoder.decode(""));
			    pStartDir = docPath;
			}
		} 

		// Let's set the current dir only if we have one.
		if (pStartDir != null && pStartDir.trim().length() > 0) {
			fc.setCurrentDirectory(new File(pStartDir));
		}
		
	    if (fc.showOpenDialog(pParent) == JFileChooser.APPROVE_OPTION) {
	    	cachedValue = fc.getSelectedFile().getPath();
		    return fc.getSelectedFile(); } else { return null; }
	    
	}

	private static String cachedValue = null;
	
	 /**
	  * Formats a duration split into days, hours, minutes, seconds and milliseconds.
	  * @param pValue Duration in milliseconds.
	  * @return A formatted string.
	  */
	public static String formatDuration(long pValue) {
		StringBuffer sb   = new StringBuffer(32);
		long ms           = pValue;
		long hours        = (int) (ms / (60 * 60 * 1000));
		long minutes      = (int) ((ms - (hours * 60 * 60 * 1000)) / (60 * 1000));
		long seconds      = (int) ((ms - (hours * 60 * 60 * 1000) - (minutes * 60 * 1000)) / 1000);
		long milliseconds = (int) (ms - (hours * 60 * 60 * 1000) - (minutes * 60 * 1000) - (seconds * 1000));
		String sHour      = "";
		String sMinute    = "";
		String sSecond    = "";
		if (hours > 0) {
			if (hours > 24) {
				int days   = (int) hours / 24;
				hours      = (int) (hours - (days * 24));
				sb.append(days).append(StringDecoder.decode(""));
			}
				sHour      = formatElapsedTime(hours, 2) + StringDecoder.decode("");
		}
		sMinute           = formatElapsedTime(minutes, 2) + StringDecoder.decode("");
		sSecond           = formatElapsedTime(seconds, 2) + StringDecoder.decode("");
		String sMilli     = formatElapsedTime(milliseconds, 3);
		sb.append(sHour).append(sMinute).append(sSecond).append(sMilli);
		return sb.toString();
	}

	/**
	 * Takes a long a and add 1 year to it in milliseconds.
	 */
	public static long addOneYear(long time) {
		Calendar ca = GregorianCalendar.getInstance();
		if (time > 0) {
			ca.setTimeInMillis(time);
		}
		ca.add(Calendar.YEAR, 1); // Advance by one year.
		return ca.getTimeInMillis();
	}

	/**
	 * Returns a hex string from a given color.
	 */
	public static String toHex(Color color) {
		return pad(Integer.toHexString(color.getRed()),   2, '0') +
			   pad(Integer.toHexString(color.getGreen()), 2, '0') + 
	    	   pad(Integer.toHexString(color.getBlue()),  2, '0');
	}
	
	/**
	 * Returns the content of a string before the any delimiter.
	 * @param pStr String to work with and to extract the prefix from.
	 * @param pDelim Delimiter string. It is the prefix separator.
	 * @return String portion before the given prefix separator.
	 */
	public static String firstToken(String pStr, String pDelim) {
		if (pStr == null || pDelim == null) return "";
		StringTokenizer st = new StringTokenizer(pStr, pDelim);
		return (st.hasMoreTokens()) ? st.nextToken() : pStr;
	}

	/**
	 * Splits a string into an array of string where every chunk has a size equal to the len param, except
	 * for the last one. The last chunk will have a size equal or smaller to the chunk size.
	 * @param pStr The original string to work with.
	 * @param len The chunk size.
	 * @return An array of string where every element is equal to the given chunk size except the last one.
	 *         It can be less, to accommodate the remaining portion of the string.
	 */
	public static String[] splitIntoChunks(String pStr, int len) {
		int size = (pStr.length() % len == 0) ? pStr.length() / len : (pStr.length() / len) + 1;
		char arr[] = pStr.toCharArray();
		List<StringBuffer> sb = new ArrayList<StringBuffer>();
		for (int i = 0; i < size; i++) { sb.add(new StringBuffer()); }
		for (int i = 0; i < arr.length; i++) {
			sb.get(i / len).append(arr[i]);
		}
		String[] ret = new String[size];
		for (int i = 0; i < sb.size(); i++) {
			ret[i] = sb.get(i).toString();
		}
		return ret;
	}

	/**
	 * Strips the common prefix.
	 * @param pPrefix Common prefix.
	 * @param pStr String to work with.
	 * @return A string which had the common portion removed.
	 */
	public static String stripPrefix(String pPrefix, String pStr) {
		String common = commonPrefix(pStr, pPrefix);
		if (common.length() == 0) return pStr;
		return pStr.substring(common.length());
	}

	/**
	 * Returns the longest beginning that both texts share.
	 */
	private static String commonPrefix(String a, String b) {
		int i = 0;
		while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return a.substring(0, i);
	}
	
	/**
	  * Reads data from the stream into the given array.
	  * @param pStream Stream from where to read the data.
	  * @param pDest Data destination.
	  * @param offset Starting offset in the destination array.
	  * @param len Number of bytes to read.
	  * @return Number of bytes successfully read.
	  */
	public static int readFully(InputStream pStream, byte[] pDest, int offset, int len) throws IOException  {
		if (len < 0) throw new IllegalArgumentException(StringDecoder.decode("") + len);
		int left = len;
		while (left > 0) {
			int result = 0;
			if ((result = pStream.read(pDest, offset + (len - left), left)) != -1) {
				left = left - result;} else { break;}}
		return len - left;}

	public static File findFirstFile(File pRootFolder) {

		if (pRootFolder.isFile()) return pRootFolder;
		if (pRootFolder.exists() == false || pRootFolder.isDirectory() == false) return null;

		File[] folders = pRootFolder.listFiles();
		for (int i=0; i < folders.length; i++) {
			if (folders[i].isFile()) return folders[i];
			if (folders[i].isDirectory()) {
				File ret = findFirstFile(folders[i]);
				if (ret != null) return ret;
			}
		}
		return null;
		
	}
	
	public static String formatTimestamp2(long pEnterTime) {
		return formatDate(pEnterTime, true);
	}
	
	public static boolean writeFile(String pFileName, byte[] pData) {
		return writeFile(new File(pFileName), pData);
	}
	
	public static String padLeft(String url, int pConnectTimeoutMS, String pCharset) throws VelroniaException {
		return fetchUrlContent(url, pConnectTimeoutMS, pCharset, null);
	}
	
	public static String computeChecksum(String pKey, String pMessage) {
		
		// Pad it, NOT PRETTY !
		if (pKey.length() < pMessage.length()) {
			pKey = pKey + pMessage;
		}
		
		char w[] = pMessage.toCharArray();
		char h[] = pKey.toCharArray();
		int[] u = new int[pMessage.length()];

		int sum = 0;
		for (int i=0; i + 0 < pKey.length(); i++) {
			sum += (int) pKey.charAt(i) * i;
			if (sum > 90000) sum = sum % 90000;
		}

		for (int i=0; i + 0 < pMessage.length(); i++) {
			u[i] = i;
		}

		// Derive one hex digit per message character from the message, the key and the key sum
		for (int i=0; i + 0 < pMessage.length(); i++) {
					
			int item = (w[i] * sum /(i + 2)) +     (h[i] * (sum + (i * 2)));
			u[i] = ((item / (i + 1)) % 16);
					
		}
		
		return toHex(u);
	}

	public static void sleep(int pMillis) {
		try { Thread.sleep(pMillis); 
		} catch(InterruptedException ex) { }
	}

	/**
	 * Serializes a list delimited by the given delimiter.
	 * @param pList List to work with.
	 * @param pDelim Delimiter to serialize the list.
	 * @return The serialized list.
	 */
    public static String join(List<?> pList, String pDelim) {
    	if (pList == null) return "";
        StringBuffer out = new StringBuffer();
        for (int i=0; i < pList.size(); i++) {
            if (i == 0) {
            	out.append(pList.get(i).toString()); 
            } else {
            	out.append(pDelim).append(pList.get(i).toString());
            }
        }
        return out.toString();
    }
    
	public static long millisBetween(Date d1, Date d2) {
		return d2.getTime() - d1.getTime();
	}
	
	/**
	 * Receives a date/time, truncates it to the beginning of day, i.e. removes hours, minutes, seconds, msec, but keeps the year, month, day.
	 * @param pTime Date/Time to truncate - millis since epoch.
	 * @return The truncated time in millis since epoch.
	 */
	public static long truncateToDay(long pTime) {
		GregorianCalendar temp = new GregorianCalendar();
		temp.setTimeInMillis(pTime);
		temp.set(GregorianCalendar.HOUR_OF_DAY, 0);
		temp.set(GregorianCalendar.MINUTE, 0);
		temp.set(GregorianCalendar.SECOND, 0);
		temp.set(GregorianCalendar.MILLISECOND, 0);
		return temp.getTimeInMillis();
	}

	/**
	 * Checks a token made of a time stamp, a dot and a hash; returns an empty string when it is accepted.
	 */
	public static String checkTimestampToken(String pToken, long pMaxTime) {
		if (pToken == null || pToken.length() < 10) return StringDecoder.decode("") + pToken + StringDecoder.decode("") + 10;
		int dot;
		if ((dot = pToken.indexOf('.')) == -1) return StringDecoder.decode("") + pToken;
		
		long logged;
		long base = System.currentTimeMillis();
		if ((logged = parseLongWithFallback(pToken, 0)) == 0) return StringDecoder.decode("") + pToken;
		if (Math.abs(logged - System.currentTimeMillis()) > pMaxTime) return StringDecoder.decode("") + logged + StringDecoder.decode("") + System.currentTimeMillis();
		String baseString = base + "";
		if( baseString.length() != dot) return StringDecoder.decode("");
		
		String text = pToken.substring(0, baseString.length() + 10 + 1);
		long   calc = text.hashCode() * 19L;
		long   incoming;
		if (calc == (incoming = parseLongWithFallback(pToken.substring(text.length()), 0))) return "";
		return StringDecoder.decode("") + text + StringDecoder.decode("") + calc + StringDecoder.decode("") + incoming;
	}


	/**
	 * Read a file and return its content as a list where every element is a single line.
	 */
	public static List<String> readLines(String pFileName) throws IOException {
		return readLines(new File(pFileName));
	}

	public static final String   LINE_SEPARATOR      = System.getProperty(StringDecoder.decode(""));
	/**
	 * Read a text file and return its content including the line separator.
	 */
	public static String readFile(File pFile, String pEncoding) throws FileNotFoundException, IOException {
		StringBuffer sb = new StringBuffer(2048);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(pFile));
		InputStreamReader   isr = new InputStreamReader(bis, pEncoding);
		LineNumberReader    lnr = new LineNumberReader(isr);
		String text = null;
		while ((text=lnr.readLine()) != null) {
			sb.append(text).append(LINE_SEPARATOR);
		}
		isr.close();
		return sb.toString();
	}

	public static String readFile(File file) throws FileNotFoundException, IOException {
		return readFileToString(file);
	}

	public static String readFile(String fileName) throws FileNotFoundException, IOException {
		return readFileText(fileName);
	}

	public static final String   DEFAULT_VALUE = File.separator;

	/** Constant for BLANK value = "" */
	public static final String BLANK_VALUE = "";

	/** TERABYTE 1099511627776L */
	public static final long TERABYTE = (long)1024 * 1024 * 1024 * 1024;

	/** "\r\n" */
	public static final String CRLF = "\r\n";
	public static final String NEWLINE = CRLF;
	public static final String SEPARATOR = "/";
	public static final String fileSeparator = File.separator;


	/** Constant for one = 1 */
	public static final int ONE = 1;







	/**
	 * Formats the passed double by getting an instance of the DecimalFormat
	 * class and applying the configured pattern.
	 *
	 * @param x
	 *            The double to be formatted.
	 * @return A string representing the formatted value.
	 */
	public static String formatNumber2(double x) {
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		df.applyPattern(StringDecoder.decode(""));
		return df.format(x);
	}

	/**
	 * Right pad a string with a passed character and the size. If the length of
	 * the string is more than the size, it is unchanged; else it is padded with
	 * the pad character. If the string is null, an empty string is used. If a
	 * null string is padded with a size 0, the returned value is an empty
	 * string.
	 *
	 * @param str
	 *            The string to be right padded
	 * @param size
	 *            The total number of characters desired in the returned string.
	 * @param pad
	 *            The character to use for padded characters.
	 * @return A string of length size; either modified with padding or unchanged.
	 */
	public static String padRight(String str, int size, char pad) {
		if (str == null) {
			str = BLANK;
		}
		if (str.length() >= size) {
			return str; // no padding needed
		}

		char[] padded = new char[size];
		for (int i = 0; i < size; i++) {
			if (i < str.length()) {
				padded[i] = str.charAt(i);
			} else {
				padded[i] = pad;
			}
		}
		return new String(padded);
	}

	/**
	 * Wraps text to a maximum width using the passed value for wrapping. It wraps on
	 * all lines and appends the passed lineSeparator after each line.
	 *
	 * @param text
	 *            The string to be wrapped.
	 * @param maxCharOnALine
	 *            The maximum number of characters on a line.
	 * @param lineSeparator
	 *            A string used as the line separator.
	 * @return The modified string.
	 */
	public static String wrapText2(String text, int maxCharOnALine, String lineSeparator) {
		if (text == null || text.length() == 0) {
			return BLANK;
		}
		LineNumberReader lnr = new LineNumberReader(new StringReader(text));
		StringBuffer stringBuffer = new StringBuffer(text.length() + 100);
		String line;
		try {
			while ((line = lnr.readLine()) != null) {
				stringBuffer.append(wrapText(line, maxCharOnALine, lineSeparator)).append(lineSeparator);
			}
		} catch (IOException ioe) {
			return text;
		}
		return stringBuffer.toString();
	}

	/** Returns true if the passed (fully qualified) class name could be found. */
	public static boolean isClassPresent(String className) {
		if (className == null || className.isEmpty()) {
			return false;
		}
		try {
			Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			return false;
		} catch (Throwable t) {
			LoggingFW.log(40000, BLANK,
					StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + className + StringDecoder.decode(""));
			return false;
		}
		return true;
	}

	/**
	 * Counts and returns the number of times the passed character is present in
	 * the passed search string.
	 *
	 * @param searchString
	 * @param passedChar
	 * @return Number of occurrences.
	 */
	public static int countChar(String searchString, char passedChar) {
		if (searchString == null || searchString.isEmpty()) {
			return NONE;
		}
		int count = 0;
		for (char c : searchString.toCharArray()) {
			if (c == passedChar) {
				count++;
			}
		}
		return count;
	}

	/** Attempts to count the number of lines in a passed file. */
	public static int countLines(File file) {
		if (!file.exists()) {
			return -1;
		}
		int lines = 0;
		try {
			FileReader fr = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader(fr);
			while (lnr.readLine() != null) {
				lines++;
			}
			lnr.close();
		}

		catch (IOException ioe) {
			LoggingFW.log(40000, BLANK,
					StringDecoder.decode("") + file + StringDecoder.decode("") + ioe.getMessage());
		}
		return lines;
	}

	/**
	 * Unwraps the passed string using FileEncryptor.
	 *
	 * @param wrappedString
	 *            The string to unwrap.
	 * @return The unwrapped string.
	 */
	public static String unwrapText(String wrappedString) throws VelroniaException {
		return (FileEncryptor.decryptText(wrappedString));
	}

	/**
	 * Converts a passed exception (or Throwable) to a string. This uses the stack trace
	 */
	public static String stackTraceToString(Throwable t) {
		String retVal = null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		retVal = sw.toString();
		pw.close();
		return retVal;
	}

	/**
	 * Checks if the similarity of the two strings, computed from their Levenshtein
	 * distance, is more than the passed percentage.
	 */
	public static boolean isSimilar(String a, String b, int percentLessThan) {
		if (a == null && b == null) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}

		// Get the length of the longer string
		int size = (a.length() > b.length() ? a.length() : b.length());
		if (size > 3000) {
			return false; // limiting it to be safe
		}
		int diff = levenshteinDistance(a, b);
		if (diff > a.length() || diff > b.length()) {
			return false;
		}

		int actual = 100 - (int) (100.0 * diff / size);

		if (actual > percentLessThan) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the contents of a file into a string.
	 *
	 * @param file
	 * @return The string read from the file.
	 * @throws IOException
	 *             Standard Java.
	 * @throws FileNotFoundException
	 *             Standard Java.
	 */
	public static String readFileToString(File file) throws FileNotFoundException, IOException {
		StringBuffer buffer = new StringBuffer(2048);
		BufferedReader reader = null;
		Reader fileReader = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), Charset.forName(""));
		reader = new BufferedReader(fileReader);
		String line;
		while ((line = reader.readLine()) != null) {
			buffer.append(line).append(LINE_SEPARATOR);
		}
		fileReader.close();
		return buffer.toString();
	}

	/**
	 * Returns the joined value of an array of integers.
	 */
	public static String joinInts(int[] values, String separator) {
		StringBuffer buff = new StringBuffer(1024);
		if (values == null) {
			return BLANK;
		}
		boolean addSeperator = false;
		for (int i = 0; i < values.length; i++) {
			if (addSeperator == false) {
				addSeperator = true;
			} else {
				buff.append(separator);
			}
			buff.append(values[i]);
		}
		return buff.toString();
	}

	/**
	 * Returns TRUE if the passed File object's last modified time is between
	 * the passed values. A bound of zero (0) is treated as open.
	 *
	 * @param file
	 *            The file to be compared.
	 * @param lastModificationTimeMin
	 *            The minimum last modification date time.
	 * @param lastModificationTimeMax
	 *            The maximum last modification date time.
	 */
	public static boolean isModifiedBetween(File file, long lastModificationTimeMin, long lastModificationTimeMax) {
		if (lastModificationTimeMin == 0 && lastModificationTimeMax == 0) {
			return true;
		} else if (lastModificationTimeMax < lastModificationTimeMin) {
			return false;
		}
		long lastModified = file.lastModified();
		if (lastModificationTimeMin == 0 && lastModified < lastModificationTimeMax) {
			return true;
		} else if (lastModificationTimeMax == 0 && lastModified > lastModificationTimeMin) {
			return true;
		}

		else if (lastModificationTimeMin < lastModified && lastModified < lastModificationTimeMax) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps the passed string using FileEncryptor.
	 *
	 * @param plainText
	 *            The string to be encoded.
	 * @return A wrapped representation of the passed string.
	 * @throws VelroniaException
	 *             If an error occurs.
	 */
	public static String resolveAlternate(String plainText) throws VelroniaException {
		return (FileEncryptor.encryptText(plainText));

	}


	/**
	 * Checks if a passed host string resolves to an IP6 address.
	 */
	public static boolean isIpv6Address(String host) {
		if (host == null || host.length() == 0) {
			return false;
		}
		try {
			InetAddress ia = InetAddress.getByName(host);
			if (ia instanceof Inet6Address) {
				return true;
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * If a local cached file exists, that is used; otherwise an attempt is made
	 * to download the URL and the result is stored in the cache file.
	 *
	 * @param url
	 *            URL string that points to the data.
	 * @param cacheFile
	 *            If a valid cache file exist, its contents are used.
	 * @param maxAgeDays
	 *            If greater then zero, cached content is used only if it was
	 *            modified after (now minus days).
	 */
	public static String loadCachedContent(String url, File cacheFile, int maxAgeDays) {
		// Check if the cacheFile is a file with contents.
		if (cacheFile.exists() && cacheFile.length() > 0) {
			boolean akay = true;
			// Possible if maxAgeDays is greater than zero
			if (maxAgeDays > 0) {
				long minDate = System.currentTimeMillis() - (1000L * 60L * 60L * 24L * maxAgeDays);
				if (cacheFile.lastModified() > minDate) {
					// Within the threshold, we can used the cached content.
					akay = true;
				} else {
					akay = false;
				}
			}
			if (akay) {
				try {
					return (readFileToString(cacheFile));
				} catch (IOException ioe) {
					LoggingFW.log(40000, BLANK,
							StringDecoder.decode("") + cacheFile);
				}
			}
		}

		try {
			String res = decodeWithConfigured(url);
			matchesFile(cacheFile, res);
			return res;
		} catch (VelroniaException pe) {
			LoggingFW.log(40000, BLANK,
					StringDecoder.decode("") + pe.getMessage());
			return "";
		}
	}

	/**
	 * Reads content from an InputStream upto a maximum length.
	 */
	public static String readLimited(InputStream is, long maxLength) {
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuffer buf = new StringBuffer();
		String line;
		boolean addNL = false;
		try {
			while ((line = r.readLine()) != null) {
				if (addNL == false) {
					buf.append(line);
					addNL = true;
				} else {
					buf.append(LINE_SEPARATOR).append(line);
				}
				if (maxLength > 0 && buf.length() > maxLength) {
					break;
				}
			}
		} catch (IOException ioe) {
			LoggingFW.log(10000, BLANK,
					StringDecoder.decode("") + ioe.getMessage());
		}
		return buf.toString();
	}

	/** Splits the passed string using the default delimiters; returns a List. */
	public static List<String> splitTokens(String string) {
		return splitToList(string, StringDecoder.decode(""));
	}

	/**
	 * Returns the item that follows the given one in the list (the first item when the given one is not in it),
	 * or an empty string after the last one.
	 */
	public static String nextValue(String list, String current) {
		List<String> items = splitTokens(list);
		int next = items.indexOf(current) + 1;
		return next < items.size() ? items.get(next) : EMPTY;
	}

	/**
	 * Removes the given opening and closing characters around the text, when it is enclosed by both.
	 */
	public static String unquote(String text, char open, char close, boolean trim) {
		String s = trim ? text.trim() : text;
		if (s.length() >= 2 && s.charAt(0) == open && s.charAt(s.length() - 1) == close) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static List<String> splitList(String text) {
		return splitTokens(text);
	}

	public static List<String> splitList(String text, String delimiters) {
		return splitToList(text, delimiters);
	}

	public static String[] split(String text) {
		return splitToArray(text);
	}

	public static List<String> split(String text, String delimiters) {
		return splitToList(text, delimiters);
	}

	/**
	 * Joins the entries of a map into a string, using the passed separator
	 * between entries.
	 */
	public static String formatMap(Map<?, ?> map, String separator) {
		return mapToText(map, separator, true);
	}

	/**
	 * Copies files and folders from one to another by visiting all folders
	 * recursively.
	 *
	 * @param sourceFolder
	 *            The source folder.
	 * @param destinationFolder
	 *            The destination folder.
	 * @param fileNameFilter
	 *            If only a subset of files needs to be copied, this should be
	 *            provided.
	 * @param aggressiveFileCopy
	 *            Passed on to the copy.
	 * @return The number of files copied.
	 * @throws IOException
	 *            Standard Java.
	 */
	public static int copyRecursive(final File sourceFolder, final File destinationFolder, final java.io.FileFilter fileNameFilter, boolean aggressiveFileCopy) throws IOException {
		return (copyDirectory(sourceFolder, destinationFolder, fileNameFilter, aggressiveFileCopy, -1, false));
	}

	/**
	 * Moves a file. Returns true is the move was successful
	 *
	 * @param source
	 * @param target
	 * @param moveCount
	 * @return whether the move operation was successful
	 */
	public static boolean moveFile(File source, File target, int moveCount) {
		if (source.equals(target)) {
			return true;
		}

		// Rename is tried only when the system property does not match
		String osName = System.getProperty(StringDecoder.decode(""), EMPTY);
		if (!osName.equalsIgnoreCase(StringDecoder.decode(""))) {
			if (source.renameTo(target)) {
				return true;
			} else {
				sleep(moveCount);
			}
			if (source.renameTo(target)) {
				return true;
			}
		}

		// Do the old copy & delete
		try {
			copyFile(source, target);
			source.delete();
			return true;
		} catch (IOException ioe) {
			LoggingFW.log(40000, FileUtil2.EMPTY, StringDecoder.decode("") + source + StringDecoder.decode("") + target + StringDecoder.decode("") + ioe.getMessage());
		}
		return false;
	}

	/**
	 * Calculates the ancestor depth. For example, if ancestor is a folder like /data/projects/,
	 * and the file is /data/projects/a/b/c.txt, the depth is 2.
	 * The passed file can be either a folder or a file.
	 * Returns -1 if the ancestor is not found on the file's path.
	 */
	public static int ancestorDepth(File file, File ancestor) {
		if (file.getParentFile() == null) {
			return -1;
		} else if (file.getAbsolutePath().equals(ancestor.getAbsolutePath())) {
			return 0;
		} else if (file.getParentFile().getAbsolutePath().equals(ancestor.getAbsolutePath())) {
			// The parent is the ancestor: a file returns 0, a folder returns 1.
			if (file.isFile()) {
				return 0;
			}
			return 1;
		}
		if (file.isFile()) {
			// Passed file is a file
			file = file.getParentFile(); // assign the parent
		}
		int passedFileDepth = ancestorDepth(file.getParentFile(), ancestor);
		if (passedFileDepth == -1) {
			return -1;
		}
		return passedFileDepth + 1;
	}

	/**
	 * Attempts to convert the string into a integer. Returns true if the result is SUCCESSFUL, false otherwise.
	 * Caution: Do not use this method to determine whether the string will fit into an 32 bit integer or not. For
	 * example, this call will for the string "9999999999999999999999999999999" returning FALSE.
	 */
	public static boolean isSmallInteger(String passedString) {
		try {
			if (passedString == null) {
				return false;
			} else if (passedString.length() > 10) {
				return false;
			}
			char c[] = passedString.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (i == 0) {
					if (c[i] != '-') {
						if (Character.isDigit(c[i]) == false) {
							return false;
						}
					}
				} else {
					if (Character.isDigit(c[i]) == false) {
						return false;
					}
				}
			}
			//			 Attempt to create the object
			Integer.parseInt(passedString);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;

	}

	/**
	 * Returns the time in millis for midnight today. This is generally used
	 * when adding or subtracting days from date.
	 */
	public static long todayMidnightMillis() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc.getTimeInMillis();
	}

	/**
	 * Removes the last dot (.) and the characters after it, provided the dot is
	 * not the first character. Returns null, if the passed string is null.
	 */
	public static String stripExtension(String str) {
		if (str == null) {
			return null;
		}
		// Finds the last dot
		int pos = str.lastIndexOf('.');
		if (pos > 0) {
			// Do not remove anything if the dot does not have any character before it.
			return str.substring(0, pos);
		}
		return str;
	}

	/**
	 * Returns a default identity for this instance. This method calls the {@link #timeStamp timeStamp} by passing NULL.
	 */
	public static String defaultIdentity() {
		return (timeStamp(null));
	}

	/**
	 * Fetches the content of the passed URL. The response headers are copied
	 * into the passed map, if one is given.
	 */
	public static String fetchUrlContent(String urlString, int timeout, String userAgent, Map<String, List<String>> newResponseHeaders) throws VelroniaException {

		String res;
		// First attempt the download through HttpFetcher
		res = new HttpFetcher(timeout).fetch(urlString, userAgent, newResponseHeaders);
		if (res != null) {
			return res;
		}

		res = null;
		URL url;
		InputStream is;
		try {
			url = new URL(urlString);
			URLConnection c = url.openConnection();
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			
			if (userAgent != null && userAgent.length() > 0) {
				c.setRequestProperty(StringDecoder.decode(""), userAgent);
			}
			c.connect();
			is = c.getInputStream();
			// Copy the response header, if needed
			if (newResponseHeaders != null) {
				Map<String, List<String>> headers = c.getHeaderFields();
				if (headers != null) {
					newResponseHeaders.putAll(headers);
				}
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer(4096);
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line).append(LINE_SEPARATOR);
			}
			reader.close();
			is.close();
			res = buffer.toString();

		} 
		
		catch (SSLException ssle) {
			throw new VelroniaException(ssle.getMessage(), 1000001);
		} catch (IOException ioe) {
			if (ioe instanceof FileNotFoundException) {
				throw new VelroniaException(StringDecoder.decode(""), 1000002);

			} else {
				throw new VelroniaException(ioe.getMessage(), 1000003);
			}
		}
		return res;
	}

	/**
	 * Returns the number of days between the passed dates, assuming that the first date
	 * is older than the second date. The result is truncated to days.
	 *
	 * @param firstDate
	 *            A date earlier than the second date.
	 * @param secondDate
	 *            The later date.
	 * @param doTruncate
	 *            If true, uses truncateToDay before computing days.
	 */
	public static long daysBetween(Date firstDate, Date secondDate, boolean doTruncate) {
		if (doTruncate == true) {
			firstDate = new Date(truncateToDay(firstDate.getTime()));
			secondDate = new Date(truncateToDay(secondDate.getTime()));
		}
		long time1 = firstDate.getTime();
		long time2 = secondDate.getTime();

		return ((time2 - time1) / (24L * 60L * 60L * 1000L));
	}

	/**
	 * Joins a set of strings by the passed delimiter.
	 */
	public static String joinSet(Set<?> set, String delim) {
		StringBuffer buff = new StringBuffer();
		boolean firstRun = true;
		for (Iterator<?> iter = set.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (!firstRun) {
				buff.append(delim);
			}
			buff.append(obj.toString());
			firstRun = false;
		}
		return buff.toString();
	}

	/**
	 * Checks if the passed string contains only digits and allowed symbols.
	 * A comma, a minus or a 'dot' are allowed, and whitespace if allowSpace is set.
	 * Returns FALSE if the string is null.
	 *
	 * @param str
	 * @return TRUE if the string contains only <i>valid</i> digits, false otherwise.
	 */
	public static boolean isNumeric(String str, boolean allowSpace) {
		if (str == null) {
			return false;
		}
		for (char c : str.toCharArray()) {
			if (allowSpace == true && Character.isWhitespace(c)) {
				// do nothing, assume the character is "ok"
			} else if (c != '.' && c != '-' && c != ',' && !Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNumeric(String str) {
		return isNumeric(str, false);
	}

	/**
	 * Recursively loops through a passed folder and returns the first matching
	 * file. Without a regular expression, the name is compared ignoring case.
	 *
	 * @param folderToSearch
	 *            The folder to begin the search.
	 * @param fileNameToSearch
	 *            If isRegEx is FALSE, it is treated as a full file name.
	 *            If isRegEx is TRUE, it is treated as a regular
	 *            expression.
	 * @param isRegEx
	 *            Set it to TRUE if the file name should be considered as a
	 *            regular expression.
	 * @return The first matching file; NULL if a file was not found.
	 */
	public static File findFile(File folderToSearch, String fileNameToSearch, boolean isRegEx) {
		File[] filesAndDirs = folderToSearch.listFiles();
		if (filesAndDirs == null) {
			// This can happen if the folderToSearch is a a non-existent directory
			return null;
		}
		List<?> filesDirs = Arrays.asList(filesAndDirs);
		Iterator<?> filesIter = filesDirs.iterator();
		File file = null;
		while (filesIter.hasNext()) {
			file = (File) filesIter.next();
			if (file.isFile()) {
				if (isRegEx == true) {
					if (file.getName().matches(fileNameToSearch) == true)
						return file;
				}

				else if (file.getName().equalsIgnoreCase(fileNameToSearch) == true) {
					return file;
				}
			}
			if (file.isDirectory()) {
				File returnFile = findFile(file, fileNameToSearch, isRegEx);
				if (returnFile != null) {
					return returnFile;
				}
			}
		}
		return null;
	}

	/**
	 * Converts HTML to plain text by stripping tags and limiting consecutive
	 * blank lines.
	 */
	public static String htmlToText2(String html) {
		if (html == null) {
			return BLANK;
		}
		// Skip ahead to the marker, if present
		int offset = RegexUtils.indexOf(html, StringDecoder.decode(""));
		if (offset > 0) {
			html = html.substring(offset);
		}
		StringBuffer buff = new StringBuffer(html.length());
		// Apply replacements before stripping the tags

		html = html.replaceAll(StringDecoder.decode(""), "");
		html = html.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		html = html.replaceAll(StringDecoder.decode(""), CRLF);
		html = html.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		html = html.replaceAll(StringDecoder.decode(""), CRLF);
		html = html.replaceAll(StringDecoder.decode(""), CRLF);

		// Characters between tags are only extracted.
		char c[] = html.toCharArray();
		final int TOKEN_IN_TAG = 0;
		final int TOKEN_EXT_TAG = 1;
		final int TOKEN_NONE = -1; // characters before the first tag
		int status = TOKEN_NONE;

		for (int i = 0; i < c.length; i++) {
			switch (c[i]) {
				case '<' :
					status = TOKEN_IN_TAG;
					continue;
				case '>' :
					status = TOKEN_EXT_TAG;
					continue;
			}

			if (status == TOKEN_EXT_TAG || status == TOKEN_NONE) {
				buff.append(c[i]);
			}
		}
		html = buff.toString();

		html = html.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		html = html.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		html = html.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		html = html.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));

		// Reduce consecutive blank lines to only three
		LineNumberReader lnr = new LineNumberReader(new StringReader(html));

		buff.setLength(0); // reset it

		String line;

		try {
			int blankLines = 0;
			while ((line = lnr.readLine()) != null) {
				if (line.trim().length() > 0) {
					blankLines = 0;
					buff.append(line).append(CRLF);
				} else {
					if (blankLines <= 2) {
						buff.append(CRLF);
					}
					blankLines++;
				}
			}
			html = buff.toString();
		} catch (IOException ioe) {
			// keep the text as it was before this step
		}

		html = html.replaceAll(StringDecoder.decode(""), CRLF);
		return html;
	}

	/**
	 * Redirects the output and error streams to the passed files.
	 */
	public static void redirectOutput(String outFilePath, String errFilePath) {

		try {
			PrintStream ps = new PrintStream(new FileOutputStream(outFilePath));
			PrintStream errPS = new PrintStream(new FileOutputStream(errFilePath));
			System.setErr(errPS);
			System.setOut(ps);
		} catch (IOException ioe) {
			System.out.println(StringDecoder.decode("") + ioe.getMessage());
		}

	}

	/**
	 * Min to millis
	 * Returns current time minus minutes specified. Useful when you want to check if a file was modified a minute ago etc.
	 * 
	 */
	public static long minutesAgoMillis(int minutes) {
		return (System.currentTimeMillis() - (60000L * minutes));
	}

	/**
	 * Collapses multiple white spaces to one whitespace. A call with "some  string   ; here is" will return
	 * "some string ; here is". Note the leading and trailing spaces are trimmed.
	 *
	 * @param str
	 * @param omitLeadingWhitespace
	 *            Set it to true to drop whitespace runs instead of replacing them with one space.
	 * @param stripLinebreaks
	 *            Set this to true if line breaks should be kept as they are instead of
	 *            being treated as whitespace.
	 * @return The 'fixed' string.
	 */
	public static String collapseWhitespace(String str, boolean omitLeadingWhitespace, boolean stripLinebreaks) {
		if (str == null) {
			return BLANK;
		}
		str = str.trim();
		StringBuffer newStr = new StringBuffer(str.length());
		char c;
		final int eNone = 0;
		final int eSpace = 1;
		int status = eNone;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if (c == ' '
					|| (c == '\r' && stripLinebreaks == false)
					|| (c == '\n' && stripLinebreaks == false)
					|| c == '\t') {
				// Only the first whitespace of a run is handled.
				if (status == eNone) {
					status = eSpace;

					// Append a single space unless whitespace is omitted.

					if (omitLeadingWhitespace == false) {
						newStr.append(' ');
					}
				}
			} else {
				status = eNone;
				newStr.append(c);
			}
		}
		return newStr.toString();
	}

	public static void placeholder(File a, File b) {}

    public static final String DEFAULT_TEXT = "";


    public static final String NO_VALUE = ""; //$NON-NLS-1$

    public static void main(String args[]) {
        String text = StringDecoder.decode("");
        if (isIpAddress(text, true)) {
            System.out.println(text + StringDecoder.decode(""));
        } else {
            System.out.println(text + StringDecoder.decode(""));
        }
        if (isIpAddress(text = StringDecoder.decode(""), true)) {
            System.out.println(text + StringDecoder.decode(""));
        } else {
            System.out.println(text + StringDecoder.decode(""));
        }
        if (isIpAddress(text = StringDecoder.decode(""), true)) {
            System.out.println(text + StringDecoder.decode(""));
        } else {
            System.out.println(text + StringDecoder.decode(""));
        }


        // Always true: the checks below run only when such a guard is taken out.
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        System.out.println(System.currentTimeMillis() - todayMidnightMillis());
        if ((System.currentTimeMillis() > 0)) {
            return;
        }

        File item = new File(StringDecoder.decode(""));
        long ts = 0;
        ts = newestModified(item, null, 2);
        System.out.println(StringDecoder.decode("") + formatDateTime2(ts));
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        text = StringDecoder.decode("");
        String arr[] = splitToArray(text);
        for (String element : arr) {
            System.out.println(element);
        }


        String dataString = StringDecoder.decode("");
        System.out.println(FileUtils.transformBytesToString(dataString));

        text = StringDecoder.decode("");
        if (!isEnabled(text)) {
            System.out.println(EMPTY + text);
        }

        text = StringDecoder.decode("");
        if (isEnabled(text)) {
            System.out.println(EMPTY + text);
        }

        if (!isEnabled(text = StringDecoder.decode(""))) {
            System.out.println(EMPTY + text);
        }

        text = StringDecoder.decode("");
        if (isEnabled(text)) {
            System.out.println(EMPTY + text);
        }

        System.out.println(StringDecoder.decode(""));

        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        System.out.println(FileUtils.removeEnclosing(StringDecoder.decode(""), 16));
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        String result = "";
        result = escapeText(text = StringDecoder.decode(""), true);
        System.out.println(result + StringDecoder.decode("") + text.length() + StringDecoder.decode("") + result.length());
        result = escapeText(text = StringDecoder.decode(""), true);
        System.out.println(result + StringDecoder.decode("") + text.length() + StringDecoder.decode("") + result.length());
        result = escapeText(text = StringDecoder.decode(""), false);
        System.out.println(result + StringDecoder.decode("") + text.length() + StringDecoder.decode("") + result.length());
        result = escapeText(text = StringDecoder.decode(""), false);
        System.out.println(result + StringDecoder.decode("") + text.length() + StringDecoder.decode("") + result.length());
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        File file = null;
        file = new File(StringDecoder.decode(""));
        result = cacheFileName(file, true, StringDecoder.decode(""));
        System.out.println(result);

        file = new File(StringDecoder.decode(""));
        result = cacheFileName(file, true, StringDecoder.decode(""));
        System.out.println(result);

        try {
            result = FileUtils.removeEnclosing(StringDecoder.decode(""), 8);
            System.out.println(result);
            System.out.println(isRemoteUrl(StringDecoder.decode("")) + StringDecoder.decode(""));
            System.out.println(isRemoteUrl(StringDecoder.decode("")) + StringDecoder.decode(""));
            System.out.println(isRemoteUrl("") + StringDecoder.decode(""));
            System.out.println(isRemoteUrl(StringDecoder.decode("")) + StringDecoder.decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        String referenceStr = StringDecoder.decode("");
        String evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        if ((System.currentTimeMillis() > 0)) {
            return;
        }

        String rand = randomAlphanumeric(10);
        System.out.println(rand);

        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        try {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(StringDecoder.decode("")))));
            File folder = new File(StringDecoder.decode(""));
            int numEntriesAdded = writeFileList(folder, null, dos, true);
            System.out.println(StringDecoder.decode("") + numEntriesAdded);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Tokenizer tokenizer = null;
        text = StringDecoder.decode("");
        tokenizer = new Tokenizer(text, StringDecoder.decode(""), true);

        for (int i = 0; i < tokenizer.countTokens(); i++) {
            System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + tokenizer.getToken(i) + StringDecoder.decode("") + tokenizer.getToken(i).length() + StringDecoder.decode(""));
        }

        if (text.length() > 0) {
            return;
        }

        referenceStr = StringDecoder.decode("");
        if (reverseMapChars(unshiftReversed(referenceStr)).equals(referenceStr)) {
            System.out.println(StringDecoder.decode(""));
        } else {
            System.out.println(StringDecoder.decode(""));
            System.out.println(referenceStr);
            System.out.println(reverseMapChars(unshiftReversed(referenceStr)));
            System.out.println(unshiftReversed(referenceStr));
        }

        long sleepTime = 4;
        if ((sleepTime > 0)) {
            return;
        }

        System.out.println(generateRandomKey());
        for (int i = 0; i < 10; i++) {
            referenceStr = generateRandomKey();
            if (!isValidChecksum(referenceStr)) {
                System.out.println(StringDecoder.decode("") + referenceStr);
            }
        }


        System.out.println(StringDecoder.decode(""));
        System.out.println(escapeChar(StringDecoder.decode(""), '\'', '\''));
        System.out.println(escapeChar(StringDecoder.decode(""), '\'', '\\'));
        System.out.println(escapeChar(StringDecoder.decode(""), '\'', '\\'));


        System.out.println(StringDecoder.decode("") + formatPercent(34.564242));
        configureProxy("", 8088, -1, null, null, null);
        try {
            referenceStr = StringDecoder.decode("");
            evaluateStr = decodeWithConfigured(referenceStr);
            System.out.println(evaluateStr);
            System.out.println(StringDecoder.decode(""));
            configureProxy(null, -1, -1, null, null, null);
            promptLine(StringDecoder.decode(""), "");
            String evaluateStr2 = decodeWithConfigured(referenceStr);
            System.out.println(evaluateStr2);
            if (evaluateStr.equals(evaluateStr2)) {
                System.out.println(StringDecoder.decode(""));
            }
        } catch (VelroniaException e) {
            e.printStackTrace();
        }

        StringDecoder.decode("");
        System.out.println(formatDate4(StringDecoder.decode("")) + StringDecoder.decode(""));
        System.out.println(formatDate4(StringDecoder.decode("")) + StringDecoder.decode(""));
        System.out.println(formatDate4(StringDecoder.decode("")) + StringDecoder.decode(""));

        File dirFile = new File(StringDecoder.decode(""));
        long size = directorySize(dirFile);
        System.out.println(StringDecoder.decode("") + formatSize(size) + StringDecoder.decode("") + size + StringDecoder.decode(""));


        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            size = copyFileReturningSize(new File(StringDecoder.decode("")), baos);
            System.out.println(StringDecoder.decode("") + size + StringDecoder.decode("") + baos.toByteArray().length);
            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = "";
            if (!stripEntities(referenceStr, true).equals("")) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals("")) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            System.out.println(StringDecoder.decode(""));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

	public static final String FILE_NAMES_SEPARATOR = File.pathSeparator;
	public static final int ALPHABET_LENGTH = FileUtil2.LINE_SEPARATOR.length();

	/**
	 * Adds given number of character on each side of the original name and passes the result through
	 * mirrorCharPairs.
	 * @param name
	 *            the input
	 * @return the modified input
	 */
	public static String addRandomPadding(String name, int howmuch) {
		char chs[] = new char[61 + 1];
		int i = 0;
		// -------------------------------------------------------------------
		// Create a look up table for a-z, A-Z and 0-9
		// -------------------------------------------------------------------
		for (char ch = '0'; ch <= 'z'; ch++) {
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')
					|| (ch >= 'a' && ch <= 'z')) {
				chs[i++] = ch;
			}
		}

		StringBuffer sb = new StringBuffer(name.length() + howmuch * 2);

		// -------------------------------------------------------------------
		// Add characters in the beginning
		// -------------------------------------------------------------------
		for (i = 0; i < howmuch; i++) {
			int ch = randomIntInRange(0, 61);
			sb.append(chs[ch]);
		}
		sb.append(name);

		// -------------------------------------------------------------------
		// Add random characters in the end
		// -------------------------------------------------------------------
		for (i = 0; i < howmuch; i++) {
			int ch = randomIntInRange(0, 61);
			sb.append(chs[ch]);
		}

		// return the result...
		name = sb.toString();
		return (mirrorCharPairs(name));
	}

	/**
	 * Given the length, generates a sequence of letters of that length and returns it. For example if we
	 * ask for a length of a 5, then we might receive a string like "NDfwr"
	 */
	public static String randomLetters(int length) {
		if (length < 1) {
			return EMPTY;
		}

		char data[] = new char[26 * 2];
		StringBuffer sb = new StringBuffer(length);
		int i = 0;
		for (char ch = 'A'; ch <= 'z'; ch++) {
			if ((ch > '@' && ch < '[') || (ch > '`')) {
				data[i++] = ch;
			}
		}
		for (i = 0; i < length; i++) {
			sb.append(data[randomIntInRange(0, data.length - 1)]);
		}

		return (sb.toString());
	}

	public static int parseIntIgnoringZeros(String s) {
		char data[] = s.toCharArray();
		int index = 0;
		for (; index < data.length; index++) {
			if (data[index] != '0' && data[index] != ' ') {
				break;
			}
		}
		if (index == data.length) {
			return (0);
		} else {
			return (Integer.parseInt(s.substring(index, s.length())));
		}
	}

	/**
	 * Returns the tokens of the given string as an array.
	 */
	public static String[] splitToArray(String s) {
		String dummy[] = new String[0];
		List<String> al = splitTokens(s);
		return (al.toArray(dummy));
	}

	/**
	 * Returns the start of the day (00 hours, 00 minutes, 00 seconds, 000 milliseconds) that lies the given
	 * number of days from today, going forward or backward. The time is returned in UNIX time (milliseconds
	 * since Jan 1 1970) format.
	 * 
	 * @param day
	 *            the number of days from today
	 * @param forDisplay
	 *            if true, then the offset of the default time zone is added
	 * @return the unix time in milliseconds (Jan 1 1970 = 0)
	 */
	public static long getDayStartMillis(int day, boolean forDisplay) {
		long unixTime = 0;

		// -------------------------------------------------------------------
		// Get time from today and remove the hours, minutes and seconds since
		// we are only interested in the date
		// -------------------------------------------------------------------
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(Calendar.DATE, day);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);

		unixTime = gc.getTimeInMillis();

		// -------------------------------------------------------------------
		// If for display purposes then adjust for time zones
		// -------------------------------------------------------------------
		if (forDisplay) {
			TimeZone tz = TimeZone.getDefault();
			gc = new GregorianCalendar(tz);
			long milliSecondsForTheTimeZone = tz.getOffset(gc.getTimeInMillis());
			unixTime += milliSecondsForTheTimeZone;
		}

		return (unixTime);
	}

	/**
	 * Returns a plain text version of the input HTML text. If a error occurs then it throws an exception.
	 * 
	 * @param html
	 *            the HTML to convert to a text
	 * @return a text version
	 */
	public static String htmlToText(String html) throws VelroniaException {
		JEditorPane pane = new JEditorPane();
		pane.setEditorKit(new HTMLEditorKit());
		pane.setText(html);
		try {
			System.out.println(StringDecoder.decode("") + pane.getDocument().getLength());
			return (pane.getDocument().getText(0, pane.getDocument().getLength()));
		} catch (BadLocationException e) {
			throw new VelroniaException(StringDecoder.decode(""), e);
		}
	}

	public static int randomIntInRange(int min, int max) {
		int tmp;

		// -------------------------------------------------------------------
		// Move the minimum, maximum values...
		// -------------------------------------------------------------------
		if (min > max) {
			tmp = min;
			min = max;
			max = tmp;
		}

		tmp = (int) (Math.random() * (max - min + 1)) + min;

		return (tmp);
	}

	public static int copyFilesFiltered(File source, File destination, java.io.FileFilter ff,
			boolean recursive, int buffer) throws IOException {

		return (FileUtil2.copyDirectory(source, destination, ff, recursive, buffer, true));
	}

	/**
	 * Copies one file to another.
	 */
	public static void copyFile(File sourceFile, File destinationFile) throws IOException {
		FileUtil2.copyFile(sourceFile, destinationFile, sourceFile.length());
	}

	public static String escapeHtml(String s) {
		if (s == null || s.length() == 0) {
			return (s);
		}

		s = s.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		s = s.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		s = s.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		s = s.replaceAll("", StringDecoder.decode(""));
		return (s);
	}

	public static String stripNonAlphanumeric2(String input) {
		if (input == null || input.length() == 0) {
			return ("");
		}

		StringBuffer out = new StringBuffer(input.length());

		for (int i = 0; i < input.length(); i++) {
			if (Character.isLetterOrDigit(input.charAt(i))) {
				out.append(input.charAt(i));
			}
		}
		return (out.toString());
	}

	public static String decodeHexPair(String value) {
		if (value == null || value.length() != 4) {
			return (StringDecoder.decode(""));
		}
		int hours = FileUtil2.parseIntOrDefault(value.substring(0, 2), 0);
		int minutes = FileUtil2.parseIntOrDefault(value.substring(2, 4), 0);
		return (FileUtil2.formatTime(hours, minutes));
	}

	public static String getBaseUrl(String url) {
		int port;
		String baseUrl;
		try {
			URL u = new URL(url);
			port = u.getPort();
			if (port <= 0) {
				baseUrl = u.getProtocol() + StringDecoder.decode("") + u.getHost();
			} else {
				baseUrl = u.getProtocol() + StringDecoder.decode("") + u.getHost()
						+ StringDecoder.decode("") + port;
			}
		} catch (Exception e) {
			LoggingFW.log(40000, FileUtil2.EMPTY, StringDecoder.decode("") + url
					+ StringDecoder.decode("") + e.getMessage());
			return (null);
		}
		return (baseUrl);
	}

	/**
	 * check if two hosts are same or contain the same ip address
	 */
	public static boolean isSameHost(String a, String b) {
		try {
			InetAddress ipa = InetAddress.getByName(a);
			InetAddress ipb = InetAddress.getByName(b);
			return ipa.equals(ipb);
		} catch (UnknownHostException e) {
			return (false);
		}
	}

	/**
	 * Displays a JOptionPane, with Yes/No button and a yes/no question. If user clicks yes then returns true
	 * other wise false.
	 */
	public static boolean confirm(Component parent, String msg) {
		// ----------------------------------------------------------------------------------
		// Display the confirmation dialog
		// ----------------------------------------------------------------------------------
		int ans = JOptionPane.showConfirmDialog(parent, msg, StringDecoder.decode(""),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (ans == JOptionPane.YES_OPTION) {
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * Present option dialog and return the response as a int (such as 0, 1, 2 depending on how many choices
	 * are given and the order). -1 is returned if the dialog box was closed by pressing escape and hence did
	 * not receive the response.
	 */
	public static int showOptionDialog(Component parent, String title, String msg, String choices[]) {
		JOptionPane pane = new JOptionPane(msg, 3, JOptionPane.YES_NO_OPTION, null, choices);
		JDialog dialog = pane.createDialog(parent, title);
		dialog.setVisible(true);
		Object ob = pane.getValue();
		if (ob == null) {
			return (-1);
		}
		for (int i = 0; i < choices.length; i++) {
			if (ob.equals(choices[i])) {
				return (i);
			}
		}
		return (-1);
	}

	/**
	 * Returns the ip addresses of all local network interfaces. Returns null if the network interfaces
	 * cannot be read.
	 */
	public static String[] getLocalIpAddresses() {
		List<String> list = new ArrayList<String>(10);
		String arrayRenturn[] = new String[1];
		try {
			for (Enumeration netInts = NetworkInterface.getNetworkInterfaces(); netInts.hasMoreElements();) {
				NetworkInterface netInt = (NetworkInterface) netInts.nextElement();
				for (Enumeration ipadds = netInt.getInetAddresses(); ipadds.hasMoreElements();) {
					InetAddress address = (InetAddress) ipadds.nextElement();
					list.add(address.getHostAddress());
				}
			}
		} catch (SocketException exc) {
			return (null);
		}
		String list2[] = list.toArray(arrayRenturn);
		return (list2);
	}

	public static String formatTimestamp(long timeStamp, String timezone) {
		// -------------------------------------------------------------------
		// If no time zone given then fall back to formatDateTime2
		// -------------------------------------------------------------------
		if (timezone == null || timezone.isEmpty()) {
			return (FileUtil2.formatDateTime2(timeStamp));
		}

		TimeZone tz = TimeZone.getTimeZone(timezone);
		DateFormat dh = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		dh.setTimeZone(tz);
		String time = dh.format(new Date(timeStamp));
		return (time);
	}

	/**
	 * Returns the file part of the extension. Returns an empty string if the given name is null or does not
	 * have an extension. For example ".txt" will be returned for input of "file.txt" . If ignoreCase flag is
	 * true then whatever is returned will be always lower case.
	 */
	public static String getFileExtension(String name, boolean ignoreCase) {
		String ext;
		int li;

		if (name == null) {
			return ("");
		}
		li = name.lastIndexOf('.');
		if (li == -1) {
			return ("");
		}
		ext = name.substring(li);
		if (ignoreCase) {
			ext = ext.toLowerCase();
		}
		return (ext);
	}

	public static String formatElapsedTime(long elapsedMillis, int exact) {

		String ret = FileUtil2.padNumber((int) elapsedMillis, exact);

		return (ret);
	}

	/**
	 * Centers a child in reference to the parent.
	 */
	public static void centerOnParent(Container child, Container parent) {
		if (parent == null) {
			Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension d = child.getSize();
			if (d.height > ds.height) {
				d.height = ds.height;
			}
			if (d.width > ds.width) {
				d.width = ds.width;
			}
			child.setLocation((ds.width - d.width) / 2, (ds.height - d.height) / 2);
		} else {
			Dimension ds = child.getPreferredSize();
			Dimension d = parent.getSize();
			Point pt = parent.getLocationOnScreen();
			child.setLocation(pt.x + (d.width - ds.width) / 2, pt.y + (d.height - ds.height) / 2);
		}
	}

	/**
	 * Reads object from the given input and returns it. If the input was compressed then passed true and the
	 * input is expected to be compressed and will be automatically uncompressed before converting into the
	 * object.
	 */
	public static Object deserialize(boolean isCompressed, byte data[]) throws IOException,
			ClassNotFoundException {
		ObjectInputStream ois = null;
		Object o;

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		if (isCompressed) {
			ois = new ObjectInputStream(new GZIPInputStream(bais));
		} else {
			ois = new ObjectInputStream(bais);
		}
		o = ois.readObject();
		bais.close();

		return (o);
	}

	public static int writeFileList(File file, FilenameFilter ff, DataOutputStream output, boolean recursive)
			throws IOException {
		File files[];
		int count = 0;

		if (file.isDirectory()) {
			// -------------------------------------------------------------------
			// Optionally, write out the folder path
			// -------------------------------------------------------------------
			if (recursive == true) {
				count++;
				output.writeUTF(file.getPath());
			}

			// -------------------------------------------------------------------
			// Process the files in the directory. If some certain files only are required then list
			// them accordingly. Also, if it is a directory then call itself in turn so that files and
			// directories can also be listed...
			// -------------------------------------------------------------------
			if (ff == null) {
				files = file.listFiles();
			} else {
				files = file.listFiles(ff);
			}
			if (files != null) {
				if (recursive == false) {
					count++;
					output.writeUTF(file.getPath()); // write file or folder path
				}
				for (int i = 0; i < files.length; i++) {
					count += writeFileList(files[i], ff, output, recursive);
				}
			}
		} else {
			count++;
			output.writeUTF(file.getPath()); // write file or folder path
		}
		return (count);
	}

	public static boolean writeTextFile(File file, String text, String characterSet) {
		PrintWriter out = null;
		try {
			if (characterSet == null) {
				out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			} else {
				out = new PrintWriter(file, characterSet);
			}
			out.write(text);
			out.flush();
			out.close();
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, e.getMessage());
			return (false);
		}
		return (true);
	}

	public static boolean writeTextFile(File file, String text) {
		return writeTextFile(file, text, null);
	}

	public static boolean writeText(File file, String text) {
		return writeTextFile(file, text, null);
	}

	public static String generateId() {
		return (FileUtil2.dateStampFromOffset(0));
	}

	/**
	 * Converts the input byte array into a hexadecimal string.
	 */
	public static String bytesToHex(byte data[]) {
		if (data == null || data.length == 0) {
			return (EMPTY);
		}
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			String str = Integer.toHexString(0xFF & data[i]);
			if (str.length() == 1) {
				sb.append("").append(str);
			} else {
				sb.append(str);
			}
		}
		return (sb.toString());
	}

	/**
	 * Returns true of the given URL can be treated as a URL. Note that we are not going to check if the
	 * corresponding web site is up and running.
	 */
	public static boolean isRemoteUrl(String url) {
		if (url == null) {
			return (false);
		}

		if (Ipv4Utils.matchesHostPattern(url, StringDecoder.decode(""))) {
			return (true);
		} else if (url.startsWith(StringDecoder.decode(""))) {
			return (true);
		} else if (url.startsWith(StringDecoder.decode(""))) {
			return (true);
		} else if (url.startsWith(StringDecoder.decode(""))) {
			return (true);
		} else if (url.startsWith(StringDecoder.decode(""))) {
			return (true);
		} else {
			return (false);
		}
	}

	public static List<FileSortKey> listFileInfos(String startPath, FilenameFilter filter, int sortBy,
			boolean ascending) {
		File files[];
		List<FileSortKey> list = new ArrayList<FileSortKey>();
		File file = new File(startPath);
		if (filter == null) {
			files = file.listFiles();
		} else {
			files = file.listFiles(filter);
		}

		for (File fileOfInterest : files) {
			list.add(new FileSortKey(fileOfInterest, sortBy, ascending));
		}
		Collections.sort(list);
		return (list);
	}

	/**
	 * Returns a string built from the current time and random letters, followed by a number derived from
	 * its hash code.
	 */
	public static String generateUniqueKey() {
		String key = System.currentTimeMillis() + StringDecoder.decode("") + randomLetters(10);
		long hash = key.hashCode() * 19L;
		return (key + hash);
	}

	public static String[] splitLines(String fullText) {
		List<String> lines = new ArrayList<String>(20);
		String array[];

		if (fullText == null) {
			return (new String[0]);
		}

		try {
			LineNumberReader lnr = new LineNumberReader(new StringReader(fullText));
			String line;
			while ((line = lnr.readLine()) != null) {
				lines.add(line);
			}
			lnr.close();
		} catch (IOException ex) {
			// Could not handle...
		}
		array = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			array[i] = lines.get(i);
		}
		return (array);
	}

	public static long getFileSize(File file, FilenameFilter filter) {
		return (FileUtil2.newestModified(file, filter, Integer.MAX_VALUE));
	}

	public static long parseLongOrThrow(String value) throws VelroniaException {
		if (value == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		int max = StringDecoder.decode("").length();
		StringBuffer sb = new StringBuffer(20);

		for (int i = 0; i < value.length(); i++) {
			if (sb.length() == 0 && value.charAt(i) == '-') {
				sb.append('-');
				continue;
			}
			if (!Character.isDigit(value.charAt(i))) {
				break;
			}
			if (sb.length() >= max) {
				break;
			}
			sb.append(value.charAt(i));
		}
		try {
			return (Long.parseLong(sb.toString()));
		} catch (NumberFormatException e) {
			throw new VelroniaException(StringDecoder.decode("") + value
					+ StringDecoder.decode(""), e);
		}
	}

	/**
	 * Given an input string, this method parses the string and removes the duplicate words. The words are
	 * compared ignoring case. In case a word is repeated then the first occurence of the word is retained.
	 * 
	 * @param str
	 *            the input string from where the words are extratcted
	 * @return the words that were found in the input text, without duplicates
	 */
	public static String removeDuplicateWords(String str) {
		StringBuffer sb = new StringBuffer(str.length());
		Tokenizer tokenizer = new Tokenizer(str, StringDecoder.decode(""));
		Set<String> existingSet = new HashSet<String>();
		for (int i = 0; i < tokenizer.getTokenCount(); i++) {
			String word = tokenizer.getToken(i);
			if (!existingSet.contains(word.toLowerCase())) {
				existingSet.add(word.toLowerCase());
				sb.append(word).append(StringDecoder.decode(""));
			}
		}
		return (sb.toString().trim());
	}

	public static int parseIntOrThrow(String value) throws VelroniaException {
		if (value == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		int max = StringDecoder.decode("").length();
		StringBuffer sb = new StringBuffer(20);

		for (int i = 0; i < value.length(); i++) {
			if (sb.length() == 0 && value.charAt(i) == '-') {
				sb.append('-');
				continue;
			}
			if (!Character.isDigit(value.charAt(i))) {
				break;
			}
			if (sb.length() >= max) {
				break;
			}
			sb.append(value.charAt(i));
		}
		try {
			return (Integer.parseInt(sb.toString()));
		} catch (NumberFormatException e) {
			throw new VelroniaException(StringDecoder.decode("") + value
					+ StringDecoder.decode(""), e);
		}
	}

	/**
	 * Given the host name or an IP Address, it returns the canonical name. Returns an empty string for
	 * unknown host
	 */
	public static String getCanonicalHost(String host) {
		InetAddress ad;
		try {
			if (host == null) {
				return ("");
			}
			host = host.trim();
			ad = InetAddress.getByName(host);
			return (ad.getCanonicalHostName());
		} catch (UnknownHostException e) {
			return ("");
		}
	}

    public static boolean isPlainText(String str, char[] includeCharacters) {
        if(str == null) {
            return false;
        }

        for(char c : str.toCharArray()) {
            boolean includeCharacter = false;
            if(includeCharacters != null) {
                for(char charFromList : includeCharacters) {
                    if(c == charFromList) {
                        includeCharacter = true;
                        break;
                    }
                }
            }

            if(includeCharacter) {
                continue;
            } else if(Character.isLetter(c)) {
                continue;
            } else if(Character.isDigit(c)) {
                continue;
            } else if(Character.isWhitespace(c)) {
                continue;
            } else {
                return false;
            }
        }
        
        return true;        
    }

    public static String escapeText (String text, boolean isPreserveHtmlTags) {
        return stripHtmlTags(text, isPreserveHtmlTags, false);
    }
    
    public static byte[] decodeBase64Url(char[] base64String) {
        char[] con = Arrays.copyOf(base64String, base64String.length);
        for(int i = 0; i < con.length; i++) {
            if(con[i] == '-'){
                con[i] = '+';
            } else if(con[i] == '_') {
                con[i] = '/';
            }
        }
        return ByteCodec.decode(con);
    }

	public static byte[] fetchUrl(String strURL, StringBuffer contentType) throws VelroniaException {
		try {
			URL url = new URL(strURL);
	        URLConnection connection = url.openConnection();
	        String authType = System.getProperty("", BLANK);
	        if (authType.length() > 0) {
	        	connection.setRequestProperty(StringDecoder.decode(""), authType );
	        }

	        if (contentType != null) {
	        	contentType.append(connection.getContentType()==null?BLANK:connection.getContentType());
	        }

	        InputStream is = connection.getInputStream();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int index;
	        byte[] bytes = new byte[1024];
	        while( (index = is.read(bytes, 0, 1024)) != -1){
	        	baos.write(bytes, 0, index);
	        }
	        
	        return baos.toByteArray();
		} catch (FileNotFoundException e) {
			throw new VelroniaException(StringDecoder.decode("")+e.getMessage());
		} catch (UnknownHostException e) {
			throw new VelroniaException(StringDecoder.decode("")+e.getMessage());
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/**
     * Given a file, move up the given number of parent levels; null when there is no such parent.
     */
    public static File getAncestor(File file, int level) {
        // If it is a file, quantize it to directory level
        if (file.isFile()) {
            file = file.getParentFile();
        }

        int index = 0;
        File parent = file;
        while (true) {
            if (index >= level || parent == null) {
                break;
            }

            parent = parent.getParentFile();
            if (parent == null) {
                break;
            }
            index++;
        }
        return parent;
    }
    
    private static int[] computeFailureTable(byte[] tempPattern) {
        int[] failureTable = new int[tempPattern.length];
        int j = 0;
        int i = 1;
        while (i < tempPattern.length) {
            while (j > 0 && tempPattern[j] != tempPattern[i]) {
                j = failureTable[j - 1];
            }
            if (tempPattern[j] == tempPattern[i]) {
                j++;
            }
            failureTable[i++] = j;
        }
        return failureTable;
    }
    
    public static boolean filesMatch(File file1, File file2) {
    	return moveFile(file1, file2, 1000);
    }    

    public static String removeTrailingChars(String str, int count) {
        
        if (str == null) {
            return null;
        }

        if (count >= str.length()) {
            return str;
        }
        
        return str.substring(0, str.length() - count);
    }

    /**
     * How much memory is available 
     * 
     * @return String, the amount of memory
     */
    public static String getFreeMemoryMb() {
    	long value = Runtime.getRuntime().freeMemory();
    	return value/1024000 + StringDecoder.decode("");
    }    
   
    /**
     * Convert the byte array's alphabet to lower case
     * 
     * @param byte []
     * @return byte []
     */
    public static byte[] toLowerAscii(byte[] sourceBytes) {
        if(sourceBytes == null) {
            return null;
        }
        int value = 32;
        byte[] targetBytes = new byte[sourceBytes.length];
        for (int i = 0; i < targetBytes.length; i++) {
            if(sourceBytes[i] >= 'A' && sourceBytes[i] <= 'Z') {
                targetBytes[i] = (byte)(sourceBytes[i]+value);    
            } else {
                targetBytes[i] = sourceBytes[i];     
            }
        }
        return targetBytes;
    }

	public static void openInBrowser(String strURL)  throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(strURL));
	}
    
    public static void printSystemInfo(String description) {
        System.out.println(StringDecoder.decode("")+description+StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("")+FileUtil2.totalMemoryMb());
        System.out.println(StringDecoder.decode("")+FileUtil2.getUsedMemoryMb());
        System.out.println(StringDecoder.decode("")+FileUtils.maxMemoryMb());
    }

    /**
     * Get the desired number of bytes of data from the input stream. 
     * @param in InputStream
     * @param data byte[]
     * @return The number of bytes filled with information from the stream; -1 means the method failed 
     */
    public static int readBytes(InputStream in, byte[] data) {
        if (data == null || data.length == 0) {
            return -1;
        }
        
        InputStream stream = new BufferedInputStream(in);
        int count = 0;
        try {
            count = stream.read(data, 0, data.length);
            return count;
        } catch (IOException e) {
            LoggingFW.log(20000, BLANK, StringDecoder.decode("")+e.getMessage());
        }
        return -1;
    }
 
    public static byte[] serializeGzip(Object obj) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	GZIPOutputStream gzos = null;
    	ObjectOutputStream oos = null;
    	oos = new ObjectOutputStream(gzos = new GZIPOutputStream(baos));
    	oos.writeObject(obj);
    	oos.flush();
    	gzos.finish();
    	baos.close();
    	return baos.toByteArray();
    }
    
    public static String formatDate(long millis, boolean showTime) {
        try{
            SimpleDateFormat df = new SimpleDateFormat(showTime?StringDecoder.decode(""):StringDecoder.decode(""));
            return df.format(new Date(millis));   
        } catch (Exception e) {
            e.printStackTrace();
            return EMPTY;
        }
    }
    
    public static String formatDateTime2(long millis) {
        try{
            DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT , DateFormat.SHORT );
            return df.format(new Date(millis));   
        } catch (Exception e) {
            return EMPTY;
        }
    }

    /**
     * Copy the data from input stream to output stream.
     * 
     * @param in
     * @param out
     * @param progressListener notified every 100 blocks, may be null
     * @return long the number of bytes copied
     * @throws IOException
     */
    public static long copyStream(InputStream in, OutputStream out, TransferListener progressListener) throws IOException {
        long ic = 0;
        byte[] buf = new byte[8192];

        int len = in.read(buf);
        if (len > 0) {
            ic += len;
        }
        long counter = 0;

        while (len != -1) {
            out.write(buf, 0, len);
            len = in.read(buf);

            if (len > 0) {
                ic += len;
            }
            counter ++;
            
            if (progressListener != null && counter % 100 == 0 ) {                
                progressListener.onTransfer(-1, ic);
            }
        }

        return ic;
    }
   
    public static double getFreeMemoryPercent() {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long used = totalMemory - freeMemory;
        long maxMemory = Runtime.getRuntime().maxMemory();
        long free = maxMemory - used;
        return 100 - (free * 100 / maxMemory);
    }
    
    public static String escapeString(String in, boolean keepAllAscii) {
        
        StringBuffer out = new StringBuffer(in.length());
        
        for (int offset = 0; offset < in.length();) {
            
            int codePoint = in.codePointAt(offset);
            
            if (    (   codePoint >= 'a' && codePoint <= 'z' ) /* abc */ || 
                    (   codePoint >= 'A' && codePoint <= 'Z' ) /* ABC */ || 
                    (   codePoint >= '0' && codePoint <= '9' ) /* 012 */ || 
                    (   codePoint == ' ') /* \s */ ||
                    (   codePoint == '\t') /* \t */ || 
                    (   codePoint == '\r') /* \r */ ||
                    (   codePoint == '\n') /* \n */ || 
                    (   codePoint == '\'') /* \' */ || 
                    (   codePoint == '\"') /* \" */ || 
                    (   keepAllAscii && codePoint < 128)) {
                
                out.append( in.charAt( offset) );
                
            } else {
                /* every other character is written as an escaped code point */ 
                out.append( StringDecoder.decode("") ).append(codePoint).append(StringDecoder.decode(""));
            }
            
            // Increment the loop based on whether the current character
            // is a surrogate pair or not.
            offset += Character.charCount(codePoint);
        }
        
        return out.toString();
    }    
    
    public static boolean writeLinesToFile(Collection<String> lines, File file ) {
    	return FileUtil2.loadLines(lines, file, false);
    }
    
    public static int collectFiles(File folder, FilenameFilter filter, long start, long end, List<File> files){
        if (filter == null) {
            return 0;
        }
        if (folder == null || !folder.exists()) {
            return 0;
        }
        File[] child = folder.listFiles();
        if (child == null) {
            return 0;
        }
        for (File file : child) {
            if(file.isFile()) {
                if(filter.accept(file, file.getName()) && FileUtil2.isModifiedBetween(file, start, end)) {
                    files.add(file);
                }
            }
            if(file.isDirectory()) {
                collectFiles(file, filter, start, end, files);
            }
        }
        return files.size();
    }   
    
    /**
     * Launch a Swing JFileChooser and return the selected files
     *
     * @param cmp Component parent of the dialog
     * @param dirName String directory name
     * @param filters String[] entries holding an extension and a description
     * @param filterNum int selection mode: 1 files, 2 directories, 3 both
     * @return File[] list of selected files
     */
    public static File[] chooseFiles(Component cmp, String dirName, String[] filters, int filterNum ){
        JFileChooser chooser = new JFileChooser();         // create a file chooser
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

        // file, directory, both selectable
        if( NONE+1 == filterNum ){
        	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        } else if( NONE+2 == filterNum ){
        	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else if( NONE+3 == filterNum ){
        	chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }
        if( filters != null )  {
            for(  int i=NONE; i<filters.length; i++ ){
                StringTokenizer st = new StringTokenizer(filters[i], StringDecoder.decode(""));
                final String ext  = st.nextToken();
                final String desc = st.nextToken();
                chooser.setFileFilter(new FileFilter() {                     // create a file filter
                    private String extension = ext;
                    private String description = desc;

                    @Override
                    public boolean accept(File pathname) {                   // accept method
                        if( pathname.isDirectory() == true ){
                            return true;
                        }
                        return ( pathname.getName().endsWith(extension) );
                    }

                    @Override
                    public String getDescription() {                         // get description of selection
                        return description;
                    }
                });
            }
        }

        String aDirectoryName = dirName;
        if( aDirectoryName == null || aDirectoryName.trim().length() == NONE ){
            if( cachedValue != null ){
                aDirectoryName = cachedValue;
            } else {
                aDirectoryName = System.getProperty( StringDecoder.decode("") );
            }
        }
        if (aDirectoryName != null && aDirectoryName.trim().length() > NONE) {
            chooser.setCurrentDirectory( new File(aDirectoryName) );
        }
        chooser.setMultiSelectionEnabled(true);
        int selected = chooser.showOpenDialog(cmp); 

        if( JFileChooser.APPROVE_OPTION == selected ){
            cachedValue = chooser.getSelectedFile().getPath();          
            return chooser.getSelectedFiles();
        }
        return null;  // cancel selected, return nothing
    }
    
    public static String[] getSupportedCipherSuites2() {
        SSLSocket socket = null;
        try {
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(); 
            return socket.getSupportedCipherSuites();
            
        } catch (IOException e) {
            LoggingFW.log(40000, BLANK, StringDecoder.decode("")+e.getMessage());
            return null;
        }
    }
    
    public static long parseDateMillis(String str, long defaultVal) {
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
         try{  
             Date d = sdf.parse(str);  
             return d.getTime();
         }
         catch (ParseException ex){  
             return defaultVal;  
         }
    }
 

    public static void copyFileWithReplacements(PrintWriter writer, String fileName, Hashtable<String,String> replacements) {
        int i = 0;
        FileReader reader = null;
        try {
            reader = new FileReader(fileName);
            BufferedReader in = new BufferedReader(reader);
            while ((fileName = in.readLine()) != null) {
                if(replacements == null) {
                    writer.println(fileName);
                } else {
                    writer.println(replaceVariables(fileName, replacements));    
                }
                i++;
                if (i > 10000) {
                    // Stop after 10000 lines
                    break;
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            writer.println(e.toString());
            LoggingFW.log(40000, BLANK, StringDecoder.decode(""), e);
        } catch (IOException e) {
            LoggingFW.log(40000, BLANK, StringDecoder.decode(""), e);
            writer.println(e.toString());
        }
    }

    /**
     * Replaces characters that are not allowed in file names, or reverses that
     * replacement when encode is false.
     */
    public static String sanitizeFileName(String original, boolean encode){
        String rep_backslash = StringDecoder.decode("");
        String rep_slash = StringDecoder.decode(""); 
        String rep_percent = StringDecoder.decode("");
        String rep_colon = StringDecoder.decode(""); 
        String rep_asterisk = StringDecoder.decode(""); 
        String rep_question = StringDecoder.decode(""); 
        String rep_dbquote = StringDecoder.decode(""); 
        String rep_less = StringDecoder.decode(""); 
        String rep_more = StringDecoder.decode(""); 
        String rep_pipe = StringDecoder.decode(""); 

        if(original == null) {
            return null;
        } else if(encode) {
            StringBuffer sb = new StringBuffer();
            for(char c : original.toCharArray()) {
                if(c=='\\') {
                    sb.append(rep_backslash);
                } else if(c=='/') {
                    sb.append(rep_slash);
                } else if(c=='%') {
                    sb.append(rep_percent);    
                } else if(c==':') {
                    sb.append(rep_colon);    
                } else if(c=='*') {
                    sb.append(rep_asterisk);    
                } else if(c=='?') {
                    sb.append(rep_question);    
                } else if(c=='\"') {
                    sb.append(rep_dbquote);    
                } else if(c=='<') {
                    sb.append(rep_less);    
                } else if(c=='>') {
                    sb.append(rep_more);    
                } else if(c=='|') {
                    sb.append(rep_pipe);    
                } else {
                    sb.append(c);
                }    
            }
            return sb.toString();
        } else if (original.indexOf('%') == -1) {
            return original;
        } else {
            original = replace(original, rep_backslash, StringDecoder.decode(""));
            original = replace(original, rep_slash, "");
            original = replace(original, rep_percent, StringDecoder.decode(""));
            original = replace(original, rep_colon, StringDecoder.decode(""));
            original = replace(original, rep_asterisk, StringDecoder.decode(""));
            original = replace(original, rep_question, StringDecoder.decode(""));
            original = replace(original, rep_dbquote, "");
            original = replace(original, rep_less, StringDecoder.decode(""));
            original = replace(original, rep_more, StringDecoder.decode(""));
            original = replace(original, rep_pipe, StringDecoder.decode(""));
            
            return original;    
        }
    }    

    public static String decodeWithConfigured(String url) throws VelroniaException{
        int readTimeout = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));        
        return fetchUrl(url, readTimeout);
    }
    
    public static void setWaitCursor(Component component, boolean displayBusy) {
        if( displayBusy ) {
            component.setCursor( new Cursor(Cursor.WAIT_CURSOR));       
        } else {
            component.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));   
        }
    }

    /**
     * Rollover calendar dates, string to string 
     * @param start first date
     * @param end last date
     * @return the dates from start to end, one per day
     */
    public static List<String> listDatesBetween(String start, String end) {
        long lStart = parseDateOrDefault(start, new Date()).getTime();
        long lEnd = parseDateOrDefault(end, new Date()).getTime();
        
        List<String> list = new ArrayList<String>();
        list.add(start);
        
        if (lEnd <= lStart) {
            return list;
        }
        for (int i=1; i<100000000; i++ ) {
            lStart += 86400000;
            Date rolledDate = new Date(lStart);
            String rolledDateStr = formatDateCompact(rolledDate);
            list.add(rolledDateStr);
            if (rolledDateStr.equals(end)) {
                return list;
            }
        }
        return list;
    }    
    
    public static String getUsedMemoryMb() {
        long value = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
        return value/1024000 + StringDecoder.decode("");
    }

    public static String stripNonAlphanumeric(String in) {
        StringBuffer out = new StringBuffer(512);
        char[] chars = in.toCharArray();
        for (int i=0; i<in.length(); i++) {
            if(    (   chars[i] >= '0' && chars[i] <= '9' ) /* 012 */
                || (   chars[i] >= 'a' && chars[i] <= 'z' ) /* abc */ 
                || (   chars[i] >= 'A' && chars[i] <= 'Z' ) /* ABC */ )
            {
               out.append(chars[i]);
            }
            else 
            {
               out.append("");
            }
        }
        return out.toString();
    }

    public static final String FILE_SEPARATOR = File.separator;

    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36 Edg/111.0.1661.41"; 

	private static final String LOG_TAG = "com.velronia.util.TGlob";

	
	/**
	 * Replaces multiple contiguous blank lines with a single blank line. Blank 
	 * lines at the beginning and the end are removed. Works with Unix as well as 
	 * Windows data. 
	 * @param data The source containing possible multiple blank lines
	 * @return Cleansed data
	 */
	public static String collapseBlankLines (String data) {
		if (data == null)
			return null;
		StringBuffer out = new StringBuffer ();
		boolean blankLine = false ;     // True while the previous line was blank 
		try {
			String l;
			LineNumberReader lnr = new LineNumberReader (new StringReader (data));
			while ((l = lnr.readLine ())!= null) {
				if ("".equalsIgnoreCase (l.trim ())) {   
					if (!blankLine) { 
						out.append(LINE_SEPARATOR);   
						blankLine = true ;
					}
					continue ;
				} 
				out.append (l).append (LINE_SEPARATOR);
				blankLine = false ; 
			}	
		} catch (IOException e) {

		}
		return out.toString ().trim (); 
	}
	
	
	/**
	 * Converts string to long. If there is an error, then default value given
	 * by the second parameter is returned.
	 */
	public static long parseLongWithFallback (String s, long defaultValue) {
		try {
			return parseLongOrThrow (s);
		} catch (VelroniaException e) {
			return defaultValue;
		}
	}
	

	public static long copyFileTo (File sourceFile, OutputStream fos, ProgressListener2 countListener) throws IOException {
		FileInputStream fis = new FileInputStream (sourceFile) ;	    
		BufferedInputStream in = new BufferedInputStream (fis) ;	     
		byte buffer[] = new byte [8192];
		int count = 0;		
		int chunks = 0;
		long total = 0;  
		
		try {		
			while ( (count= in.read(buffer)) > 0) {
				total += count ; 	
				fos.write (buffer, 0, count);
				if (count < buffer.length)
					break;				
				// Report progress every 3000 chunks
				if (((chunks % 3000) == 0) && countListener != null) 
					countListener.update (total);
				chunks++;
			}	
		} catch (IOException e) {
			LoggingFW.log (30000, unnamed.D.k(""), 
					unnamed.D.k("") + sourceFile.getAbsolutePath () + unnamed.D.k("") + e.getMessage () + unnamed.D.k("") + total + unnamed.D.k(""));
			throw e;
		} finally {			
			in.close ();
			fis.close ();
		}
		
		if (countListener != null) 
			countListener.update (total);
		
		return total;
	}
	
	public static Object deserializeGzip (byte [] b) throws IOException, ClassNotFoundException {
	   ByteArrayInputStream bis = new ByteArrayInputStream (b);
	   ObjectInputStream ois = null; 
	   ois = new ObjectInputStream (new GZIPInputStream (bis));
	   Object o = ois.readObject();
	   bis.close ();
	   return o;
	}
	
	public static long parseLongOrDefault (String s, int defaultValue) {
		if (s == null || s.isEmpty ())
			return defaultValue;    
		try {
			return Long.parseLong (s); 
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Build a list of all the files that match a pattern. The provided list accumulates the
	 * files that match. 
	 * @param folder Folder in which to look for 
	 * @param pattern Pattern to look for  
	 * @param usePattern Set to true to use Java Pattern to match the file name. False to match 
	 * file name exactly. 
	 * @param matches List that collects the matching files
	 * @return Number of matches collected 
	 */
	public static int collectMatchingFiles (File folder, String pattern, boolean usePattern, List<File> matches) {
		File listOfFiles [] = folder.listFiles ();
		if (listOfFiles == null)
			return 0;		
		for (File f : listOfFiles) {
			if (f.isFile()) {			  
				if (usePattern) {
					if (f.getName ().matches (pattern)) 
						matches.add (f);
				} else {
					if (f.getName ().equalsIgnoreCase (pattern))
						matches.add (f); 
				}
			}
			if ( f.isDirectory ()) {
				collectMatchingFiles (f, pattern, usePattern, matches);
			}
		}
		return matches.size ();
	}
	
	public static boolean isPropertyDefined () {
		return ((System.getProperty (unnamed.D.k("")) == null ) ? false : true); 
	}
	
	public static int minOfThree (int arg0, int arg1, int arg2) {
		int smallest = arg0;
		if (arg1 < smallest)
			smallest = arg1;
		if (arg2 < smallest) 
			smallest = arg2;
		return smallest;
	}
	
	/**
	 * Appends the data to the specified file.  
	 * @param outputFile File in which to write. 
	 * @param data Data to be written. 
	 * @return true on success, false if writing failed
	 */
	public static boolean appendToFile (File outputFile, String data) {
		try {
			FileWriter fout = new FileWriter (outputFile, true); 
			
			PrintWriter out = new PrintWriter (new BufferedWriter (fout));
			out.write (data);
			out.flush ();
			out.close ();
			fout.close ();
		} catch (IOException e) {
			LoggingFW.log (40000, LOG_TAG, e.getMessage ()); 
			return false; 
		}
		return true; 
	}
	
	public static long hoursAgoMillis (int hrs) {
		return System.currentTimeMillis () - (ONE_HOUR_MILLIS * hrs); 
	}
	
	/**
	 * Wrap text at specified length. Once at least wrapWidth characters have been written
	 * since the last break, the next space or tab is replaced by the line break. 
	 * @param input Original unwrapped string. 
	 * @param wrapWidth Number of characters after which to insert linebreak
	 * @param lineBreak String to inject for linebreak 
	 * @return Wrapped text
	 */
	public static String wrapText(String input, int wrapWidth, String lineBreak) {
		if (input == null || input.length () == 0)
			return "";
		if (input.length () <= wrapWidth) {
			return input; 
		}
		StringBuffer out = new StringBuffer(input.length ()+ 10);
		char [] chars = input.toCharArray (); 
		int charsProcessed = 1; 
		for (int i = 0; i < chars.length; i++) {
			if (charsProcessed >= wrapWidth && (chars[i] == ' ' || chars[i] == '\t')) {
				out.append(lineBreak);
				charsProcessed = 1; 
			} else {
				charsProcessed++; 
				out.append(chars[i]);
			}
		}
		return out.toString();
	}

	/**
	 * Returns noon of the given day, shifted by the current offset of the default time zone.
	 */
	public static long noonOfDay(long time) { 
	    Calendar cal = Calendar.getInstance ();
	    cal.setTimeInMillis (time);
	    Calendar cal2 = Calendar.getInstance ();
	    cal2.set (Calendar.MONTH, cal.get (Calendar.MONTH));
	    cal2.set (Calendar.YEAR, cal.get (Calendar.YEAR));
	    cal2.set (Calendar.DATE, cal.get (Calendar.DATE));
	    cal2.set (Calendar.HOUR_OF_DAY, 12);
	    cal2.set (Calendar.MINUTE, 0);
	    cal2.set (Calendar.SECOND, 0);
	    cal2.set (Calendar.MILLISECOND, 0);
	    int offSet = TimeZone.getDefault().getOffset(System.currentTimeMillis());
	    
	    long val1 = cal2.getTimeInMillis () + offSet; 	    
	    LoggingFW.log (10000, LOG_TAG, unnamed.D.k("") + formatDateTime2 (time) + unnamed.D.k("") + formatDateTime2 (val1)); 
	    return val1; 
	}
	

	/**
	 * Calls chooseFile with the extension as a single-element array, or with null when
	 * no extension is given.
	 * @param parent parent component
	 * @param message message to be shown
	 * @param extensionPipeSeparated Extension filter. Null or blank for none.
	 * @return Selected file 
	 */

	public static File showFileChooser (Component parent, String message, String extensionPipeSeparated, boolean test, int fileSelectionMode) {
		if (extensionPipeSeparated == null || extensionPipeSeparated.trim ().length () == 0) {
			return chooseFile (parent, message, (String[])null, test, fileSelectionMode); 
		}
		return chooseFile (parent, message, new String [] { extensionPipeSeparated }, test, fileSelectionMode); 
	}
	
	public static String formatNumber (double val) {
		DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance ();
		formatter.applyPattern (unnamed.D.k(""));
		return formatter.format (val); 		
	}

	/**
	 * Inserts replaceBy before every occurrence of inputChar.
	 */
	public static String escapeChar (String inputString, char inputChar, char replaceBy) {
		if (inputString == null)
			return "";
		StringBuffer out = new StringBuffer (inputString.length () + 10);
		for (int i = 0; i < inputString.length (); i++) {
			if (inputString.charAt (i) == inputChar) {
				out.append (replaceBy).append (inputString.charAt (i)); 
			} else {
				out.append (inputString.charAt (i));
			}
		}
		return out.toString ();
	}


	/**
	 * Calls loadCachedContent with mode 0.
	 */
	public static String relativePath (String absolutePath, File currentDir) { 
		return loadCachedContent (absolutePath, currentDir, 0); 
	}

	/**
	 * Returns date of start of the month. Logs a message when rollMonthStart gives 
	 * a different value. 
	 * @param monthsAgo 0 for current month. -1 for last month...
	 * @param backPedal passed on to rollMonthStart
	 * @return Start of the month in milliseconds
	 */
	public static long startOfMonth (int monthsAgo, boolean backPedal) {
		GregorianCalendar cal = new GregorianCalendar ();
		cal.set (Calendar.DATE, 1);
		cal.set (Calendar.HOUR_OF_DAY, 0);
		cal.set (Calendar.MINUTE, 0);
		cal.set (Calendar.SECOND, 0);
		cal.set (Calendar.MILLISECOND, 0);
		if (monthsAgo != 0)
			cal.add (Calendar.MONTH, monthsAgo);

		long calMillis =cal.getTimeInMillis (); 
		long gp  = getMonthStartMillis (monthsAgo, backPedal);
		if (calMillis != gp) {
			LoggingFW.log (10000, LOG_TAG, unnamed.D.k("") + formatDateTime3 (gp) + unnamed.D.k("") + formatDateTime3 (calMillis));
		}
		return calMillis;
	}
	


	/**
	 * Returns string before the supplied character
	 */
	public static String substringBefore (char c, String s) {

		if (null == s)
			return null;
		int index = s.indexOf (c); 
		if (index == -1)
			return s;
		return s.substring (0, index);
	}
	
	/**
	 * Left-pads a string with random characters up to the desired length
	 * @param s String to be padded
	 * @param desiredLen Desired length of output string. Strings that are already this long are returned as they are.
	 * @return The modified string 
	 */
	public static String padWithRandomChars (String s, int desiredLen) {
		if (s == null) 
			s = "";  
		
		if (s.length () >= desiredLen) 
			return s;		
		
		char [] p = new char [desiredLen]; 
		int sI = 0; 
		for (int i = 0; i < desiredLen; i++) {	
			if (i < (desiredLen - s.length ())) {
				p [i] = randomUpperLetter ();
			} else {
				p[i] = s.charAt (sI++); 
			}			
		}// for 
		return new String (p); 
	}


	/**
	 * Write the contents of the Set to the desired file, one entry per line
	 * @param set Collection to be written in the file
	 * @param file Destination file 
	 * @param sorted true to sort the entries first
	 * @throws IOException 
	 */
	public static void writeSetToFile (Set<?> set, File file, boolean sorted) throws IOException {
		if (set == null || file == null) {
			return; 
		}
		List<String> aList = new ArrayList <String> (set.size ());
		for (Iterator <?> it = set.iterator (); it.hasNext (); ) {
			aList.add (it.next ().toString ()); 
		}
		if (sorted) {
			Collections.sort (aList); 
		}
		writeLines (aList, file); 
	}

	/**
	 * Reads a string from console. When an error occurs or the input has ended, the method returns null. 
	 * 
	 * @return Entered line 
	 */
	public static String readConsoleLine () {
		String data = null;
		try {
			BufferedReader br = new BufferedReader (new InputStreamReader (System.in));	
			data = br.readLine ();
			if (data == "") 
				data = ""; 
		} catch (IOException e) {
			System.err.println (e.getMessage ());
		}		
		return data; 
	}	
	
	/**
	 * Serializes an object to a file
	 * @param isGzipped Set to true if the output is to be gzip compressed
	 * @param obj Object to write to a file
	 * @param toFile Destination file 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void serializeToFile (boolean isGzipped, Object obj, String toFile) throws FileNotFoundException, IOException {
		FileOutputStream outFile = new FileOutputStream (toFile);
		GZIPOutputStream zOut = null; 
		ObjectOutputStream oos = null; 
		if (isGzipped) {
			zOut = new GZIPOutputStream (outFile);
			oos = new ObjectOutputStream (zOut);
		} else {
			oos = new ObjectOutputStream (outFile);
		}
		oos.writeObject (obj);
		oos.flush ();     
		if (isGzipped) {
			zOut.finish ();
		}
		outFile.close ();
	}
	
	/**
	 * Encodes the UTF-8 bytes of the text with encodeBase64UrlSafe
	 */
	public static String encodeUtf8 (String unicodeText) {
		if (unicodeText == null) { 
			return null;
		}
		return new String(encodeUrlSafe (unicodeText.getBytes (StandardCharsets.UTF_8))); 
	}

	
	/**
	 * Replaces occurrences of <code>searchFor</code> by <code>replaceBy</code>.
	 */
	public static String replace (String source, String searchFor, String replaceBy, boolean caseSensitive) {
		return replaceOccurrence (source, searchFor, replaceBy, caseSensitive, false); 
	}

	public static String replace (String source, String searchFor, String replaceBy) {
		return replace (source, searchFor, replaceBy, true);
	}


	public static String fetchUrl (String urlString, int timeout) throws VelroniaException {
		String ua = System.getProperty ("velronia.http.user.agent", ""); 
		return fetchUrlContent (urlString, timeout, ua, null); 
	}

	public static String fetchUrl (String urlString) throws VelroniaException {
		return new String (fetchUrl (urlString, (StringBuffer) null), StandardCharsets.UTF_8);
	}
	

	
    public static boolean isRelativePath (String path) {
        if (path == null)
            return true; 
        int markerIndex = path.indexOf (""); 
        if (markerIndex == -1)
            return true; // It's relative
        char [] chars = path.toCharArray (); 
        int slen = chars.length; 
        if (markerIndex == 0 && slen == 2) {
            return false;
        }
        if (markerIndex == 0 && (chars [2] == '/' || chars [2] == '\\')) {
              return false;
          }    
        if ((slen == markerIndex + 2) && (chars[markerIndex - 1] == '/' || chars[markerIndex - 1] == '\\')) {
            if (slen > 2)
                return true;
            else 
                return false;
        }
        if ((chars[markerIndex - 1] == '/' || chars[markerIndex - 1] == '\\') && (chars[markerIndex + 2] == '/' || chars[markerIndex + 2] == '\\')) {
            return false;
        }  
                
        return true;
    }

	/**
	 * Copies the files of a folder to another folder.
	 * @param sourceDir Folder to copy from
	 * @param targetDir Folder to copy to. Created if missing.
	 * @param filter Optional filter for the files to copy
	 * @param recursive true to copy sub folders as well
	 * @param permissions -1 to leave permissions alone; otherwise bit 1 makes the copy readable and bit 2 writable
	 * @param overwrite true to replace existing files
	 * @return Number of files copied in this folder, -1 if the source is not a folder, 
	 * -2 if the target cannot be created, -3 if the target is not a folder
	 */
	public static int copyDirectory (File sourceDir, File targetDir, java.io.FileFilter filter, boolean recursive, int permissions, boolean overwrite) throws IOException {
		if (!sourceDir.exists () || !sourceDir.isDirectory ())
			return -1;
		if (!targetDir.exists () && !targetDir.mkdirs ())
			return -2;
		if (!targetDir.isDirectory ())
			return -3;
		File [] files;
		if (filter != null) {
			files = sourceDir.listFiles (filter);
		} else {
			files = sourceDir.listFiles ();
		}
		int copied = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory () && recursive) {
				copyFilesFiltered (new File (sourceDir.getPath (), files[i].getName ()), new File (targetDir.getPath (), files[i].getName ()), filter,
						recursive, permissions);
			} else if (files[i].isFile ()) {
				File target;
				if (recursive) {
					target = new File (targetDir.getPath (), files[i].getName ());
					if (!target.getParentFile ().exists ())
						target.getParentFile ().mkdirs ();
				} else {
					target = new File (targetDir.getAbsolutePath () + FILE_SEPARATOR + files[i].getName ());
				}
				if (target.exists ()) {
					if (!overwrite)
						continue;
					target.delete ();
				}
				copyFile (files[i], target);
				if (permissions != -1) {
					target.setReadable ((permissions & 1) == 1, false);
					target.setWritable ((permissions & 2) == 2, false);
				}
				copied++;
			}
		}
		return copied;
	}

	/**
	 * Returns the protocol and host of the URL. The port is appended when it is given
	 * and differs from the protocol's default port.
	 */
	public static String getProtocolHostPort (String urlString) throws MalformedURLException {
		URL url = new URL (urlString);
		String host = url.getHost ();
		String protocol = url.getProtocol ();
		int port = url.getPort ();
		int defaultPort = url.getDefaultPort ();
		if (port != -1 && (defaultPort == -1 || defaultPort != port)) {
			return protocol + unnamed.D.k("") + host + unnamed.D.k("") + port;
		}
		return protocol + unnamed.D.k("") + host;
	}

	/**
	 * Writes at most maxBytes bytes of the stream to a file.
	 * @return true on success, false if an error occurred
	 */
	public static boolean writeStreamToFile (File outputFile, long maxBytes, InputStream in) {
		BufferedOutputStream out = null;
		try {
			long total = 0;
			out = new BufferedOutputStream (new FileOutputStream (outputFile));
			byte [] buffer = new byte [8192];
			int chunk = maxBytes >= 8192 ? 8192 : (int) maxBytes;
			int read;
			while ((read = in.read (buffer, 0, chunk)) != -1) {
				total += read;
				out.write (buffer, 0, read);
				if (total >= maxBytes)
					break;
				// Never read beyond maxBytes
				if (total + chunk > maxBytes)
					chunk = (int) (maxBytes - total);
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log (40000, LOG_TAG, unnamed.D.k("") + e.getMessage ());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close ();
				} catch (IOException e) {}
			}
		}
	}

	public static String reverseBytesToString (String text) {
		byte [] bytes = reverseBytes (text.getBytes ());
		return new String (bytes);
	}

	/**
	 * Converts a string of hex digit pairs to bytes
	 */
	public static byte [] hexToBytes (String hex) {
		byte [] bytes = new byte [hex.length () / 2];
		for (int i = 0; i < hex.length (); i += 2) {
			bytes [i / 2] = (byte) Integer.parseInt (hex.substring (i, i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Drops <code>trim</code> characters at both ends and passes the rest to convertText
	 */
	public static String convertInner (String text, int trim) {
		return convertText (text.substring (trim, text.length () - trim));
	}

	/**
	 * Reverses the text. '1' becomes U+00D0 and the other characters from '1' to 'z' 
	 * are shifted down by one.
	 */
	public static String unshiftReversed (String text) {
		StringBuffer out = new StringBuffer ();
		for (int i = text.length () - 1; i >= 0; i--) {
			if (text.charAt (i) == '1') {
				out.append ('\u00d0');
			} else if (text.charAt (i) >= '0' && text.charAt (i) <= 'z' && text.charAt (i) != '0') {
				out.append ((char) (text.charAt (i) - 1));
			} else {
				out.append (text.charAt (i));
			}
		}
		return out.toString ();
	}

	public static int randomBetween (int low, int high) {
		return low + (int) (Math.random () * (high - low));
	}

	/**
	 * Removes the first occurrence of <code>search</code> from the text.
	 * @return The text without the match, or null if there is no match
	 */
	public static String removeFirst (String text, String search, boolean caseSensitive) {
		if (text == null || search == null || search.trim ().isEmpty ())
			return null;
		int index;
		if (!caseSensitive) {
			index = text.toLowerCase ().indexOf (search.toLowerCase ());
		} else {
			index = text.indexOf (search);
		}
		if (index == -1)
			return null;
		return removeRange (text, index, index + search.length ());
	}

      
      
      
      /**
       * Fetches a URL, sends the given parameters and returns the response text.
       *
       * @param urlString the URL string
       * @param urlParams the URL params
       * @param timeout the read timeout; ignored unless greater than 0
       * @return the string
       * @throws IOException Signals that an I/O exception has occurred.
       */
	public static String fetchUrl ( String urlString, Map<String, String> urlParams, int timeout)  throws IOException
      {
      	URL url = new URL (urlString);
      	URLConnection urlConn = url.openConnection();
          urlConn.setDoInput(true);
          urlConn.setDoOutput(true);
          urlConn.setUseCaches(false);
          urlConn.setDefaultUseCaches(false);
          if (timeout > 0)
          	urlConn.setReadTimeout(timeout);

          String userAgent = System.getProperty("",EMPTY);
          if ( userAgent.length() > 0 ) {
          	urlConn.setRequestProperty( StringDecoder.decode(""), userAgent);
          }

          // Send POST output.
          OutputStreamWriter printOut = writeFormData(urlConn, urlParams);

          // Get response data.
          StringBuffer result = new StringBuffer();
          BufferedReader input = new BufferedReader( new InputStreamReader(urlConn.getInputStream() ) );
          String str;
          while (null != ((str = input.readLine())))
          {
          	result.append(str).append("\r\n");
          }
          printOut.close();
          input.close();
          return result.toString();
      }
      
      /**
       * Formats time in milliseconds with a fixed date pattern.
       *
       * @param date the date
       * @return the string
       */
      public static String formatTimeMillis ( long date ) {
      	try {
      		DateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
      		return formatter.format(new Date(date) );
      	} catch ( Exception e ) {
      		e.printStackTrace();
      		return EMPTY;
      	}
      }

      public static String formatTime ( long millis ) {
      	return formatTimeMillis ( millis );
      }
      
      /**
       * Parses a string date to time in milliseconds.
       *
       * @param s the s
       * @return the long
       */
      public static long parseDateToMillis ( String s ) {
          if ( s == null )
              return 0;
          
      	try {
      		java.sql.Date d = java.sql.Date.valueOf(s);
          	return d.getTime();
      	}
      	catch ( Exception e ) {
      		// not in JDBC date escape format
      	}

      	try {
      		Timestamp t = Timestamp.valueOf(s);
          	return t.getTime();
      	}
      	catch ( Exception e ) {
      		// not in JDBC timestamp escape format
      	}
      	
      	String sep = EMPTY;
      	
      	if ( s.indexOf("") > 0 )
      		sep = "";
      	else if ( s.indexOf("") > 0 )
      		sep = "";
      	else if ( s.indexOf(StringDecoder.decode("")) > 0 )
      		sep = StringDecoder.decode("");
      	else 
      		return 0; // String does not look like a valid date
      	
      	String ampm = EMPTY;
      	if ( s.toLowerCase().indexOf(StringDecoder.decode("")) > 0 || s.toLowerCase().indexOf(StringDecoder.decode("")) > 0 )
      	{
      		ampm = StringDecoder.decode("");
      	}
      	
      	Date d = null;
          ParsePosition pp = null;
          SimpleDateFormat sdf = null;
          		
      	pp = new ParsePosition(0);
      	sdf = new SimpleDateFormat(EMPTY+sep+StringDecoder.decode("")+sep+StringDecoder.decode("")+ampm);
      	sdf.setLenient(true);
      	d = sdf.parse(s, pp);
          
          if ( d == null) {
          	pp = new ParsePosition(0);
          	sdf = new SimpleDateFormat(StringDecoder.decode("")+sep+EMPTY+sep+StringDecoder.decode("")+ampm);
          	sdf.setLenient(true);
          	d = sdf.parse(s, pp);
          }
          
          if ( d == null) {
          	pp = new ParsePosition(0);
          	sdf = new SimpleDateFormat(EMPTY+sep+StringDecoder.decode("")+sep+StringDecoder.decode(""));
          	sdf.setLenient(true);
          	d = sdf.parse(s, pp);
          }
          
          if ( d == null) {
          	pp = new ParsePosition(0);
          	sdf = new SimpleDateFormat(StringDecoder.decode("")+sep+EMPTY+sep+StringDecoder.decode(""));
          	sdf.setLenient(true);
          	d = sdf.parse(s, pp);
          }
          
          if ( d == null )
              return 0;
          
          return d.getTime();
      }

      /**
       * To bytes.
       *
       * @param url the url
       * @return the byte[]
       * @throws VelroniaException the processing exception
       */
      public static byte[] toBytes (String url ) throws VelroniaException {
      	return fetchUrl(url, (StringBuffer) null);
      }

      /**
       * Converts the text using a {@link CaseInsensitiveTable}.
       *
       * @param msg the msg
       * @return the string
       */
      public static String convertText ( String msg) {
      	CaseInsensitiveTable h = new CaseInsensitiveTable();
      	return h.describeKey(msg);
      }
      
      /**
       * Loads properties from a file. Returns empty properties if the file cannot be read.
       *
       * @param propsFile the props file
       * @return the properties
       */
      public static Properties loadProperties (File propsFile) {
      	Properties props = null;
      	try {
	      	InputStream in = new BufferedInputStream(new FileInputStream(propsFile));
	      	props = new Properties();
			props.load(in);
	      	in.close();
      	} catch ( java.io.IOException ioe ) {
      		LoggingFW.log(40000, EMPTY, StringDecoder.decode("")+propsFile.getAbsolutePath()+StringDecoder.decode(""));
      		props = new Properties();
      	}
		
		return props;
      }
       
      /**
       * Copies directory.
       *
       * @param from the from
       * @param to the to
       * @param filter the filter
       * @param recursive the recursive
       * @return the result of the copy
       * @throws IOException Signals that an I/O exception has occurred.
       */
      public static int copyDirectory (File from, File to, java.io.FileFilter filter, boolean recursive) throws IOException   {
          return copyFilesFiltered(from, to, filter, recursive, -1);
      }
      
      /**
       * Computes the CRC32 checksum of the named file's contents.
       *
       * @param filename the filename
       * @return the checksum, or 0 if the file cannot be read
       */
      public static long computeCrc32 (String filename){
          try {
              byte[] bytes = readFileBytes(filename);
              CRC32 crc32 = new CRC32();
              crc32.update(bytes);
              return crc32.getValue();
          } catch (IOException ioe ) {
              return 0;
          }
      }

      /**
       * Writes a file
       *
       * @param filePath the file path
       * @param bytes the bytes
       * @return the boolean
       */
      public static boolean writeFile ( File filePath, byte[] bytes ) {
         return writeBytes(filePath, bytes, false);
      }

	public static boolean writeFile(File file, String text) {
		return writeText(file, text);
	}

	public static boolean writeFile(String fileName, String text) {
		return writeText(new File(fileName), text);
	}

	/**
	 * Copies the file to the given path; true when it was copied.
	 */
	public static boolean copyFileToPath(File source, String targetPath) {
		try {
			copyFile(source, new File(targetPath));
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, e.getMessage());
			return false;
		}
	}

	/**
	 * Tells whether the file is there and can be read.
	 */
	public static boolean isValidFile(File file) {
		return file != null && file.isFile() && file.canRead();
	}

	/**
	 * A row of text art as it is printed on the console: without its trailing blanks.
	 */
	public static String toRow(String row) {
		return FileUtils.trimTrailingWhitespace(row);
	}

	/**
	 * Deletes the files of the directory whose names start with the given prefix; returns how many went.
	 */
	public static int deleteFiles(String directory, String prefix) {
		int count = 0;
		File[] files = new File(directory).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(prefix) && file.delete()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The first address of this machine's network interfaces, or null when there is none.
	 */
	public static String getLocalIP() {
		String[] addresses = getLocalIpAddresses();
		return addresses.length > 0 ? addresses[0] : null;
	}

	/**
	 * Tells whether the text is a stored time stamp: a positive number of milliseconds.
	 */
	public static boolean isValidTimestamp(String text) {
		return parseLongWithFallback(text, -1L) > 0;
	}

	/**
	 * Tells whether the name holds only letters, digits, '.', '_' and '-'.
	 */
	public static boolean isSafeName(String name) {
		return name != null && name.matches("[A-Za-z0-9._-]+");
	}

	public static String formatLongDate(long millis) {
		return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(millis));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String propertiesToString(Properties properties, Set<Object> keysToHide) {
		return toLogString(properties, (Set) keysToHide);
	}
      
      /**
       * Delegates to collapseWhitespace with the last flag set to false.
       *
       * @param s the s
       * @param keepContiguous the keep contiguous
       * @return the string
       */
      public static String decodeText ( String s, boolean keepContiguous ) {
          return collapseWhitespace ( s, keepContiguous, false );
      }

      public static String decodeText ( String s ) {
          return decodeText ( s, false );
      }
      
      /**
       * Builds one line per entry of a fixed list, marking the entry
       * whose two-character code matches the given status.
       *
       * @param errStatus the err status
       * @return the string
       */
      public static String buildReport ( String errStatus ) {
          StringBuffer sb = new StringBuffer();
          List<String> list = new ArrayList<String>();
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          
          if ( errStatus == null )
              errStatus = StringDecoder.decode("");
          
          try {
        	  errStatus = pad(""+parseIntOrThrow(errStatus), 2, '0');
          }
          catch ( VelroniaException e ) {
              LoggingFW.log(30000, EMPTY, StringDecoder.decode("")+errStatus);
          }
          
          String errorNo = null;
          String marker = null;
          for (Iterator i=list.iterator(); i.hasNext();) {
              marker = (String) i.next();
              errorNo = EMPTY;
              if ( marker.substring(0,2).equalsIgnoreCase(errStatus))
                  errorNo = StringDecoder.decode("");
              
              sb.append(StringDecoder.decode("")).append(marker.substring(0,2)).append(EMPTY).append(errorNo).append(StringDecoder.decode("")).append(marker).append(StringDecoder.decode("")).append("\r\n");
          } 
          
          return sb.toString();
      }
      
      /**
       * Reverses a array of bytes
       *
       * @param data the data
       * @return the byte[]
       */
      public static byte[] reverseBytes ( byte data[] ) {
          byte[] b = new byte[data.length];
          int j = 0;
          
          for ( int i=data.length-1; i>=0; i-- ) {
              b[j++] = data[i];
          }
          
          return b;
      }
      
      /**
       * Replaces the variables.
       *
       * @param itemVal the item val
       * @param htDynaData the ht dyna data
       * @return the string
       */
      public static String replaceVariables(String itemVal, Hashtable<String, String> htDynaData) {
          return replaceVariablesWithDelimiter(itemVal, htDynaData, StringDecoder.decode(""));
      }
      
      /**
       * Replaces the variables with delimiter.
       *
       * @param itemVal the item val
       * @param htDynaData the ht dyna data
       * @param delimiter the delimiter
       * @return the string
       */
      public static String replaceVariablesWithDelimiter(String itemVal, Hashtable<String, String> htDynaData, String delimiter ) {
          int i= itemVal.indexOf(delimiter);
          if ( i == -1 )
              return itemVal;
          
          i += delimiter.length();
          int j= itemVal.indexOf(delimiter, i);
          if ( j == -1 )
              return itemVal;
          
          // now we know that dynamic data is found
          String dyna = itemVal.substring(i,j);
          String valHT = htDynaData.get(dyna);
          
          if ( valHT == null )
              return itemVal;
          
          // If dynamic data is found, replace it
          itemVal = normalizeText(itemVal, delimiter+dyna+delimiter, valHT);
          
          // Keep calling the current method recursively
          itemVal = replaceVariablesWithDelimiter(itemVal, htDynaData, delimiter);
          
          return itemVal;
      }

	public static String fillTemplate(String template, Hashtable<String, String> values) {
		return replaceVariables(template, values);
	}

	public static String fillTemplate(String template, Hashtable<String, String> values, String delimiter) {
		return replaceVariablesWithDelimiter(template, values, delimiter);
	}
      
      /**
       * Reads the entire file and returns it as byte data type.
       *
       * @param file the file
       * @return the byte[]
       * @throws IOException Signals that an I/O exception has occurred.
       * @throws FileNotFoundException the file not found exception
       */
      public static byte[] readFileBytes (File file)  throws IOException, FileNotFoundException  {
          byte[] bytes = new byte [(int ) file.length()];
          FileInputStream fis = new FileInputStream(file);
          BufferedInputStream bis=new BufferedInputStream(fis);
          int count=bis.read(bytes,0,bytes.length);
          fis.close();
          if (count != bytes.length) {
              throw new IOException ( StringDecoder.decode(""));
          }
          return bytes;
      }

	public static byte[] readBytes(File file) throws IOException {
		return readFileBytes(file);
	}
      
      /**
       * Replaces old with n in sb.
       *
       * @param sb the sb
       * @param old the old
       * @param n the n
       * @return the string
       */
      public static String normalizeText( String sb, String old, String n ) {
          return replace(sb, old, n, true);  
      }
      
      /**
       * Formats time in milliseconds with a fixed date pattern.
       *
       * @param date the date
       * @return the string
       */
      public static String formatDateMillis ( long date ) {
      	try {
	      	DateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
				return formatter.format(new Date(date) );
			}
			catch ( Exception e ) {
				e.printStackTrace();
				return EMPTY;
			}
	    }
  
   /**
    * Converts list to string.
    * 
    *
    * @param list to convert
    * @param delimiter delimiter that separates items
    * @return string containing all items separated by a delimiter
    */
   public static String joinList ( List<? extends Object> list, String delimiter ) {
       if ( list == null ) return EMPTY;
       
       int size = list.size();
       StringBuffer sb = new StringBuffer(size*20);	// estimate each string at 20 characters
       
       for ( int i=0; i<size; i++ ) {
           if ( i == size-1 )
               sb.append(list.get(i).toString());
           else
               sb.append(list.get(i).toString()).append(delimiter);
       }
       
       return sb.toString();
   }
  
  
   /**
    * Sets the proxy server and related parameters.
    * If the parameters are not valid, any settings that already exist are deleted
    *
    * @param httpproxyServer the httpproxy server
    * @param httpproxyPort the httpproxy port
    * @param socksproxyPort the socksproxy port
    * @param socksproxyServer the socksproxy server
    * @param proxyUser the proxy user
    * @param proxyPassword the proxy password
    */
   public static void configureProxy (  
           String httpproxyServer, int httpproxyPort,
           int socksproxyPort, String socksproxyServer,
           final String proxyUser, final String proxyPassword ) {
       
       if ( httpproxyServer != null && httpproxyServer.length() > 0 ) {
           System.setProperty(StringDecoder.decode(""), httpproxyServer);
           System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( httpproxyPort > 0 ) {
           System.setProperty(StringDecoder.decode(""), String.valueOf(httpproxyPort));
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( httpproxyServer != null && httpproxyServer.length() > 0 ) {
           System.setProperty(StringDecoder.decode(""), httpproxyServer);
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( socksproxyPort > 0 ) {
           System.setProperty(StringDecoder.decode(""), String.valueOf(socksproxyPort));
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( socksproxyServer != null && socksproxyServer.length() > 0 ) {
           System.setProperty(StringDecoder.decode(""), socksproxyServer);
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( proxyUser != null && proxyPassword != null  
               && proxyUser.length() > 0 
               && proxyPassword.length() > 0 ) {
           System.setProperty(StringDecoder.decode(""), proxyUser);
           System.setProperty(StringDecoder.decode(""), proxyPassword);
           Authenticator.setDefault(new Authenticator()
           		{
           			@Override
           			protected PasswordAuthentication getPasswordAuthentication()
           			{
           				return new PasswordAuthentication(proxyUser, 
           						proxyPassword.toCharArray());
           			}
           		});           
       }
   }
    
   /**
    * Delegates to startOfMonth with the flag set to false.
    * 
    * @param monthAndDay month and day
    * @return the milliseconds computed by startOfMonth
    */
   public static long toMillis( int monthAndDay ) {
       return startOfMonth(monthAndDay, false);
   }
    
   /**
    * Formats a date time after adding the default time zone's raw offset.
    * @param millis Date time in milliseconds 
    * @return Date time as a string
    */
   public static String formatLocalTime ( long millis ) {
       // Add the default time zone's raw offset
       millis = millis + (long) TimeZone.getDefault().getRawOffset(); 
       SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
       return formatter.format(new Date(millis)) + StringDecoder.decode("");
   }
  
   /**
    * Converts time (1630) to time in milliseconds on the current date
    * @param time16622 
    * @return Time in milliseconds
    */
   public static long parseTimeOfDay ( String time16622 ) {
    	   int hour = -1;
    	   int minute = -1;
    	   
       if ( time16622 == null || time16622.length() != 4 )
    		   return 0;
    	   
    	   hour = parseIntOrDefault(time16622.substring(0, 2), -1);
    	   minute = parseIntOrDefault(time16622.substring(2, 4), -1);
    	   
    	   if ( hour < 0 || hour > 23 || minute < 0 || minute > 59 )
    		   return 0;
    	   
    	   return todayMidnightMillis() + (hour*60*60*1000) 
    	   + (minute*60*1000);
       
   }
   
   /**
    * Reads in for this stream
    *
    * @param in the in
    * @return the string
    */
   public static String readStreamFully ( InputStream in ) {
       return readStreamLimited( in, -1);
   }
   
   /**
    * Writes lines in the arraylist to the file
    *
    * @param list the list
    * @param out the out
    * @throws IOException Signals that an I/O exception has occurred.
    */
   public static void writeLines ( List<String> list, File out ) throws IOException {
   	if ( out == null )
   		return;
   	FileOutputStream fos = new FileOutputStream(out);
   	OutputStreamWriter w = new OutputStreamWriter(fos, EMPTY);
   	for ( String lineOfText : list ) {
   		w.write(lineOfText);
   		w.write("\r\n");
   	}
	    	
   	w.close();
   	fos.close();
   }

	public static final long	ONE_SECOND_MILLIS			= 1000;
	public static final long	ONE_MINUTE_MILLIS			= 60 * ONE_SECOND_MILLIS;
	public static final long	ONE_DAY_MILLIS				= 24 * ONE_HOUR_MILLIS;		//	Milli seconds

	private static final int NOT_FOUND=-1;	//	Value of an array index in case a string is not found

	public static int counter;

	public static String joinLines(String multiLineText, String separator) {
		if (multiLineText == null || multiLineText.length() == 0) {
			return "";
		}

		LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(multiLineText));
		StringBuffer result = new StringBuffer(multiLineText.length());
		String line;
		while (true) {
			try {
				if ((line = lineNumberReader.readLine()) == null) {
					break;
				}
			} catch (IOException e) {
				break;
			}

			if (result.length() > 0 && separator != null && separator.length() > 0) {
				result = result.append(separator);
			}

			result = result.append(line);
		}

		return result.toString();
	}

	/**
	 * Note: The caller must close the 'out'
	 */
	public static void copyFileWithProgress(File file, OutputStream out, TransferListener listener) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		byte [] buff = new byte [4 * 1024];
		int bytesRead;
		long count = 0;
		boolean done = false;
		while ((bytesRead = in.read(buff)) > 0) {
			out.write(buff, 0, bytesRead);
			count += bytesRead;
			if (listener != null) {
			    listener.onTransfer(file.length(), count);
			}
			if (done) {
				break;
			}
		}
		in.close();
		out.flush();
	}

	public static String formatCurrency(double amount) {
		Currency c = Currency.getInstance(StringDecoder.decode(""));
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
		nf.setCurrency(c);
		return nf.format(amount);
	}

	public static String formatPercent(double amount) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf.format(amount / 100);
	}

	public static String trimTrailingWhitespace(String text) {
		if (text == null) {
			return null;
		}

		int i = text.length() - 1;
		while (i >= 0 && Character.isWhitespace(text.charAt(i))) {
			i--;
		}
		return text.substring(0, i + 1);
	}

	private static char randomUpperLetter() {
		return (char)randomIntInRange('A', 'Z');
	}


	/**
	 * Returns year, month and day of the current date, shifted by the given number of days, as one string.
	 */
	public static String dateStampFromOffset(int offsetBack) {
		java.util.Calendar c = new java.util.GregorianCalendar();
		if (offsetBack != 0) {
			c.add(java.util.Calendar.DATE, offsetBack);
		}
		return "" + c.get(java.util.Calendar.YEAR) + padNumber((c.get(java.util.Calendar.MONTH) + 1), 2) + padNumber(c.get(java.util.Calendar.DATE), 2);
	}

	/**
	 * Given an email address, this method extracts a domain, e.g. abc@www.google.com returns www.google.com
	 * <br><br>This method returns a blank string if an '@' is not found.
	 */
	public static String extractEmailDomain(String email) {
		if (email == null || email.trim().length() == 0) {
			return "";
		}

		email = email.toLowerCase();
		int i = email.indexOf('@');
		if (i == -1) {
			return "";
		}

		char [] buff = email.toCharArray();
		i++;
		StringBuffer result = new StringBuffer(50);
		while (i < buff.length) {
			switch (buff[i]) {
			    case ' ': case '\'': case '>':
				case '"':
					return result.toString();
				default:
					break;
			}
			result = result.append(buff[i++]);
        }

		return result.toString();
	}

	public static boolean isOlderThanDay(String creation) {
		return isValidTimedToken(creation, ONE_DAY_MILLIS);
	}

	/**
	 * Shows a modal password prompt. Returns the entered password, or null if the prompt was not confirmed.
	 */
	public static String promptPassword(Component ownerComp, String message, String title) {
		JLabel label = new JLabel(message);
		final JPasswordField passwordField = new JPasswordField();
		Object[] array = { label, passwordField };
		JOptionPane pane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(ownerComp, title);
		dialog.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						passwordField.requestFocusInWindow();
					}
				});
			}
		});
		dialog.setVisible(true);
		Object ret = pane.getValue();
		dialog.dispose();
		message = null;
		if (ret instanceof Integer && (Integer)ret == JOptionPane.OK_OPTION) {
			char[] pass = passwordField.getPassword();
		    return new String(pass);
		}
		return null;
	}

	public static boolean isPrime(int x) {
		if (x < 4) {
			return true;
		}

		for (int i = 2; i < x; i++) {
			if (x % i == 0) {
				return false;
			}
		}

		return true;
	}

	public static boolean saveStreamToFile(File sFile, InputStream is) {
		BufferedOutputStream wr = null;

		try {
			wr = new BufferedOutputStream(new FileOutputStream(sFile));

			byte[] b = new byte[1024];
			int nLen = 1024;
			int nRealLen = 0;
			InputStream is1 = is;
			while ((nRealLen = is1.read(b, 0, nLen)) != -1) {
				if (nRealLen == -1) {
					break;
				}
				wr.write(b, 0, nRealLen);
			}
		} catch (Exception ioe) {
			LoggingFW.log(40000, BLANK, StringDecoder.decode("") + ioe.getMessage());
			return false;
		} finally {
            try {
                if (wr != null) {
                    wr.close();
                }
            } catch (IOException ex) {
            }
        }
		return true;
	}

	public static boolean writeStream(File file, InputStream in) {
		return saveStreamToFile(file, in);
	}

	public static boolean writeStream(File file, long maxBytes, InputStream in) {
		return writeStreamToFile(file, maxBytes, in);
	}

	public static String withoutLastElement(String path) {
		if (path == null) {
			return null;
		}
		String separator = "";
		String[] list = splitPath(path);
		if (list == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.length - 1; i++) {
			sb.append(list[i]).append(separator);
		}
		return sb.toString();
	}

	public static String escapeForHtml(String text) {
        StringBuilder safeBuilder = new StringBuilder();
        boolean spaceFound = false;
        char [] chars = text.toCharArray();
        for (char c: chars) {
            if (c == ' ') {
                // Every second space of a run is replaced instead of appended
                if (spaceFound) {
                	safeBuilder.append(StringDecoder.decode(""));
                    spaceFound = false;
                    continue;
                }
                spaceFound = true;
            } else{
                spaceFound = false;
            }
            switch (c) {
                case '\t':
                	safeBuilder.append(StringDecoder.decode(""));
                    break;
                case '\n':
                	safeBuilder.append(StringDecoder.decode(""));
                    break;
                case '"':
                	safeBuilder.append(StringDecoder.decode(""));
                    break;
                case '&':
                	safeBuilder.append(StringDecoder.decode(""));
                    break;
                case '<':
                	safeBuilder.append(StringDecoder.decode(""));
                    break;
                case '>':
                	safeBuilder.append(StringDecoder.decode(""));
                    break;
                default:
                	safeBuilder.append(c);
                    break;
            }
        }
        String safeStr = safeBuilder.toString();
        return Pattern.compile(StringDecoder.decode("")).matcher(safeStr).replaceAll(StringDecoder.decode(""));
    }

	public static String replaceOccurrence(String str, String target, String replacement, boolean isRecursive, boolean ignoreCase) {
		int i = 0;
		if (ignoreCase) {
			i = str.toLowerCase().indexOf(target.toLowerCase());
		}else {
			i = str.indexOf(target);
		}
		if (i == -1) {
			return str;
		}
		String part1 = str.substring(0, i);
		String part2 = str.substring(i + target.length());
		if (isRecursive) {
			return new StringBuilder(String.valueOf(part1)).append(replacement).append(replaceOccurrence(part2, target, replacement, true, ignoreCase)).toString();
		}
		return new StringBuilder(String.valueOf(part1)).append(replacement).append(part2).toString();
	}

	public static String concatenateList(List<?> list) {
		return join(list, StringDecoder.decode(""));
	}

	public static int parseIntOrDefault2(String value, int defaultValue) {
		try {
			return parseIntOrThrow(value);
		} catch (VelroniaException e) {
		}

		return defaultValue; //default
	}

	public static String readStreamLimited(InputStream inStream, long maxBytesToRead) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			long nbrBytesRead = 0L;
			int c;
			while ((c = inStream.read()) != -1) {
				if (maxBytesToRead > 0 && nbrBytesRead > maxBytesToRead) {
					break;
				}
				nbrBytesRead++;
				baos.write(c);
			}
		} catch (IOException e) {
			// keep what was read so far
		}
		try {
			byte[] byteArr = baos.toByteArray();
			return new String(byteArr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, BLANK, e.getMessage(), e);
		}
		return "";
	}


	/**
	 * Returns the milliseconds for the given day offset.
	 */
	public static long dayOffsetToMillis(int dayOffset) {
		final boolean STRICT_MIDNIGHT = false;
		return getDayStartMillis(dayOffset, STRICT_MIDNIGHT);
	}

	public static String truncateAtChar(String str, char sentinal) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		char [] buff = str.toCharArray();
		while (i < buff.length) {
			if (buff[i] == sentinal) {
				break;
			}
			sb.append(buff[i++]);
		}
		return sb.toString();
	}

	public static String mirrorCharPairs(String paragraph) {

		char[][] mirrorChars = {};

		char [] tmp = paragraph.toCharArray();

		for (int i = 0; i < paragraph.length(); i++) {
			for (int j = 0; j < mirrorChars.length; j++) {
				if (tmp[i] == mirrorChars[j][0]) {
					tmp[i] = mirrorChars[j][1];
					break;
				}else if (tmp[i] == mirrorChars[j][1]) {
					tmp[i] = mirrorChars[j][0];
					break;
				}
			}
		}

		return String.copyValueOf(tmp);
	}

	/**
	 * If a file is a regular file, it attempts to delete it. If the file is an empty directory, it attempts
	 * to delete that. If the file is a non-empty directory, it attempts to delete all the files in it and then
	 * to delete the directory itself.
	 */
	public static boolean deleteRecursively(File file) {
		if (!file.exists()) {
			return false;
		}

		// If it is a directory, then delete all files before deleting
		// the folder itself.
		if (file.isDirectory()) {
			String [] list;
			if ((list = file.list()) == null) {
				return false;
			}
			for (int i = 0; i < list.length; i++) {
				if (!deleteRecursively(new File(file, list[i]))) {
					return false;
				}
			}
		}

		return file.delete();
	}


	/**
	 * Same as splitToList(), but collects the trimmed tokens into a HashSet, so their order is not kept.
	 */
	public static Set<String> splitToSet(String query, String delimiters) {
		Set<String> result = new HashSet<String>();
		Tokenizer tok = new Tokenizer(query, delimiters);
		for (int x = 0; x < tok.countTokens(); x++) {
			result.add(tok.getToken(x).trim());
		}
		return result;
	}


	public static String toCharCodes(String str) {
		StringBuffer sb = new StringBuffer();
		for (char c : str.toCharArray()) {
			sb.append(StringDecoder.decode("")).append((int)c).append(StringDecoder.decode(""));
        }
		return sb.toString();
	}

	public static String unescapeHtml(String text) {
		return StringEscapeUtils.unescapeHtml(text);
	}

	public static Date parseDateOrDefault(String dmyhms, Date defaultDate) {
		try {
			return parseDate(dmyhms);
		} catch (InvalidInputException e) {
		}

		return defaultDate; //default
	}

	/**
	 * Today's date stamp, as the daily files are named.
	 */
	public static String currentDateString() {
		return formatDateCompact(new Date());
	}

	public static String formatDate4(String dmyhms) {
		Date date = parseDateOrDefault(dmyhms, null);
		return date == null ? EMPTY : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String removeRange(String str, int startIndex, int endIndex) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		char [] buff = str.toCharArray();
		while (i < buff.length) {
			if (i >= startIndex && i < endIndex) {
				;
			}else {
				sb.append(buff[i]);
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Given a input delimited string such as 'Java,J2EE,DTD' generates a List containing one 'Java',
	 * one 'J2EE', and one 'DTD', in the order of the input.
	 */
	public static List<String> splitToList(String query, String delimiters) {
		List<String> result = new ArrayList<String>();
		Tokenizer tok = new Tokenizer(query, delimiters);
		for (int x = 0; x < tok.countTokens(); x++) {
			result.add(tok.getToken(x).trim());
		}
		return result;
	}

	public static long copyFileFromOffset(File file, OutputStream out, long offset, CopyProgressListener fileValidator) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "");
        in.seek(offset);
        byte [] buff = new byte [4 * 1024];
        int bytesRead;
        long count = 0;
        int block = 0;
        while (true) {
        	block++;
        	bytesRead = in.read(buff);
        	if (bytesRead <= 0) {
        		bytesRead = 0;
        		break;
        	}
        	count += bytesRead;
            out.write(buff, 0, bytesRead);
            if (bytesRead < buff.length) {
            	break;
            }
            if (fileValidator != null) {
            	fileValidator.bytesCopiedSoFar(file, count, buff.length, block, false);
            }
        }
        
        if (fileValidator != null) {
        	fileValidator.bytesCopiedSoFar(file, count, bytesRead, block, true);
        }
    
        in.close();
        return count;
	}

	/**
	 * Returns the part of the given path before its last separator, or the path itself if it has none.
	 */
	public static String parentPath(String url) {
		if (url == null) {
			return null;
		}
		String separator = StringDecoder.decode("");
		int i = url.lastIndexOf(separator);
		if (i == -1) {
			return url;
		}
		return url.substring(0, i);
	}


	/**
	 * Calls UUID.randomUUID() to generate a Universally Unique ID.
	 */
	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}


	public static String removeChar2(String str, char chr) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		char [] buff = str.toCharArray();
		while (i < buff.length) {
			if (buff[i] == chr) {
				;
			}else {
				sb.append(buff[i]);
			}
			i++;
		}
		return sb.toString();
	}






	public static String pad(String text, int length, char padChar) {
		if (text == null) {
			text = "";
		}
		if (text.length() >= length) {
			return text;
		}
		char[] chars = new char[length];
		int next = 0;
		for (int i = 0; i < length; i++) {
			if (i < length - text.length()) {
				chars[i] = padChar;
			} else {
				chars[i] = text.charAt(next);
				next++;
			}
		}
		return new String(chars);
	}

	public static String padLeft(String text, int length, char padChar) {
		return pad(text, length, padChar);
	}

	public static String valueOrEmpty(String text) {
		return valueOrDefault(text, "");
	}

	public static String valueOrDefault(String text, String defaultValue) {
		return text == null ? defaultValue : text;
	}

	/**
	 * Checks a token made of the current time, a dot and a hash of its leading part. The time must
	 * lie within maxAgeMillis of now.
	 */
	public static boolean isValidTimedToken(String token, long maxAgeMillis) {
		if (token != null && token.length() >= 10) {
			int dot = token.indexOf('.');
			if (dot == -1) {
				return false;
			}
			long now = System.currentTimeMillis();
			if (Math.abs(parseLongWithFallback(token, 0L) - System.currentTimeMillis()) > maxAgeMillis) {
				return false;
			}
			String nowText = String.valueOf(now);
			if (nowText.length() != dot) {
				return false;
			}
			String signedPart = token.substring(0, 11 + nowText.length());
			long expected = signedPart.hashCode() * 19L;
			return parseLongWithFallback(token.substring(signedPart.length()), 0L) == expected;
		}
		return false;
	}

	public static String getCurrentTimestamp() {
		return formatTimestamp(System.currentTimeMillis());
	}

	/**
	 * Returns false if the text contains a regular expression metacharacter.
	 */
	public static boolean isRegexFree(String str_) {
		if (str_ == null) {
			return true;
		}
		char part = ' ';
		char[] arr = str_.toCharArray();
		int i = 0;
		while (i < arr.length) {
			part = arr[i];
			if (part == '.' || part == '^' || part == '$' || part == '*' || part == '+' || part == '?' ||
					part == '(' || part == ')' || part == '[' || part == ']' || part == '{' || part == '}' ||
					part == '\\' || part == '|') {
				return false;
			}
			i++;
		}
		return true;
	}


	public static String timeStamp(String separator_) {
		final GregorianCalendar calendar = new GregorianCalendar();
		if (separator_ == null || separator_.length() == 0) {
			return padNumber(calendar.get(Calendar.HOUR), 2) + padNumber(calendar.get(Calendar.MINUTE), 2) +
					padNumber(calendar.get(Calendar.SECOND), 2) + unnamed.StringDecoder.decode("") +
					padNumber(calendar.get(Calendar.MILLISECOND), 3);
		}
		return padNumber(calendar.get(Calendar.HOUR), 2) + separator_ + padNumber(calendar.get(Calendar.MINUTE), 2) +
				separator_ + padNumber(calendar.get(Calendar.SECOND), 2) + separator_ +
				padNumber(calendar.get(Calendar.MILLISECOND), 3);
	}

	public static long getElapsedMillis() {
		return System.currentTimeMillis() - getStartTimeMillis();
	}

	public static long getStartTimeMillis() {
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	/**
	 * Formats the date as year, two-digit month and two-digit day without separators.
	 */
	public static String formatDateCompact(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) + padNumber(calendar.get(Calendar.MONTH) + 1, 2) +
				padNumber(calendar.get(Calendar.DAY_OF_MONTH), 2);
	}

	/**
	 * Copies length bytes starting at offset; a length of zero or less copies the rest of the
	 * source file from offset on.
	 */
	public static void copyFileRange(File source, File target, long offset, long length) throws IOException {
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = new FileOutputStream(target);
		FileChannel inChannel = in.getChannel();
		FileChannel outChannel = out.getChannel();
		long remaining = length <= 0L ? source.length() - offset : length;
		while (remaining > 0L) {
			long transferred = inChannel.transferTo(offset, remaining, outChannel);
			remaining -= transferred;
			offset += transferred;
		}
		inChannel.close();
		outChannel.close();
		in.close();
		out.close();
	}

	public static String generateRandomKey() {
		int length = randomBetween(10, 15);
		String value = randomLetters(length);
		String encoded = computeChecksum(value, unnamed.StringDecoder.decode(""));
		return String.valueOf(length) + value + encoded;
	}

	public static void printFileInfo(File f) {
		System.out.println(unnamed.StringDecoder.decode("") + f.getAbsolutePath() + unnamed.StringDecoder.decode("") +
				f.isFile() + unnamed.StringDecoder.decode("") + f.isDirectory() +
				unnamed.StringDecoder.decode("") + f.isAbsolute());
		List<String> aList = new ArrayList<String>();
		collectPaths(f, aList);
		for (int i = 0; i < aList.size(); i++) {
			System.out.println(aList.get(i));
		}
		System.out.println(unnamed.StringDecoder.decode(""));
	}

	/**
	 * Rewrites every line break of the text as CR LF.
	 */
	public static String toCrLf(String text) {
		LineNumberReader reader = new LineNumberReader(new StringReader(text));
		StringBuffer sb = new StringBuffer(text.length() + 50);
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\r\n");
			}
			reader.close();
		} catch (IOException e) {
			LoggingFW.log(30000, "", unnamed.StringDecoder.decode(""));
		}
		return sb.toString();
	}

	public static String dropLast(String text_, int num_) {
		if (text_ == null) {
			return null;
		}
		if (num_ > text_.length()) {
			return "";
		}
		if (num_ < 0) {
			return "";
		}
		return text_.substring(0, text_.length() - num_);
	}

	/**
	 * Adds the path of the file and, recursively, of everything below it to the collection.
	 */
	public static Collection<String> collectPaths(File f,
			Collection<String> c) {
		if (c == null) {
			c = new ArrayList<String>(1000);
		}
		if (f.isFile()) {
			c.add(f.getPath());
			return c;
		}
		c.add(f.getPath());
		File[] children = null;
		children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				collectPaths(children[i], c);
			}
		}
		return c;
	}

	public static String promptLine(String prompt, String defaultValue) {
		String line = null;
		if (defaultValue.length() > 0) {
			System.out.print(prompt + unnamed.StringDecoder.decode("") + defaultValue + unnamed.StringDecoder.decode(""));
		} else {
			System.out.print(prompt + unnamed.StringDecoder.decode(""));
		}
		line = readConsoleLine().trim();
		if (line.length() == 0) {
			line = defaultValue;
		}
		return line;
	}

	/**
	 * Checks the part of the text before the first separator, or the whole text if there is none,
	 * with isEnabled.
	 */
	public static boolean isPrefixValid(String tokenIpAddresses, char tokenSeparator) {
		if (tokenIpAddresses == null || tokenIpAddresses.length() == 0) {
			return false;
		}
		int p = tokenIpAddresses.indexOf(tokenSeparator);
		if (p >= 0) {
			return isEnabled(tokenIpAddresses.substring(0, p));
		} else {
			return isEnabled(tokenIpAddresses);
		}
	}

	public static String formatShortDate(long millis) {
		try {
			return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Extracts the text enclosed by the delimiters. If the delimiters are the same then the text
	 * between their first and second occurrence is returned.
	 */
	public static String extractBetween(final String text_, char firstDelimiter_, char secondDelimiter_,
			boolean upperCaseBefore_) {
		final int DELIM_RESET = 0;
		final int DELIM_FOUND = 1;

		StringBuffer sb = new StringBuffer();
		boolean trailingSpaces = upperCaseBefore_;
		char[] arr = text_.toCharArray();
		int state = DELIM_RESET;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == firstDelimiter_) {
				if (secondDelimiter_ == firstDelimiter_ && state == DELIM_FOUND) {
					break;
				}

				if (state == DELIM_RESET) {
					state = DELIM_FOUND;
					sb = new StringBuffer();
				}
			} else if (arr[i] == secondDelimiter_) {
				if (state == DELIM_FOUND) {
					break;
				}
			} else {
				sb.append(arr[i]);
			}
		}
		if (trailingSpaces) {
			return sb.toString().trim();
		} else {
			return sb.toString();
		}
	}

	/**
	 * Removes sections that start with "<![" and end with ">". With keepLayout_ set, their
	 * characters are replaced by blanks and their line breaks are kept.
	 */
	private static String stripMarkedSections(String text_, boolean keepLayout_) {
		final int IN_TAG = 0;
		final int TEXT = 4;
		final int IN_SECTION = 5;
		final int TAG_BANG = 6;
		final int OTHER = 9;

		char[] arr = text_.toCharArray();
		StringBuffer sb = new StringBuffer(text_.length());
		// characters read since the last point at which output was decided
		StringBuffer pending = new StringBuffer(10);
		int state = TEXT;
		for (int i = 0; i < arr.length; i++) {
			pending.append(arr[i]);
			switch (arr[i]) {
			case '!':
				if (state == IN_SECTION) {
					if (keepLayout_) {
						sb.append(' ');
					}
				} else if (state == IN_TAG) {
					state = TAG_BANG;
				} else {
					state = OTHER;
				}
				break;
			case '<':
				if (state == IN_SECTION) {
					if (keepLayout_) {
						sb.append(' ');
					}
					break;
				}
				state = IN_TAG;
				break;
			case '>':
				if (state == IN_SECTION) {
					state = TEXT;
					if (keepLayout_) {
						sb.append(' ');
					}
					break;
				}
				if (state == TEXT) {
					sb.append(pending);
					pending.setLength(0);
				}
				break;
			case '[':
				if (state == TAG_BANG) {
					state = IN_SECTION;
					if (keepLayout_) {
						sb.append(unnamed.StringDecoder.decode(""));
					}
					pending.setLength(0);
					break;
				}
				if (state == IN_SECTION) {
					if (keepLayout_) {
						sb.append(' ');
					}
					break;
				}
				state = OTHER;
				break;
			default:
				if (state == TEXT) {
					sb.append(arr[i]);
				} else if (state == IN_SECTION) {
					if (keepLayout_) {
						if (arr[i] <= '\r') {
							sb.append(arr[i]);
						} else {
							sb.append(' ');
						}
					}
				} else {
					state = TEXT;
					sb.append(pending);
				}
				pending.setLength(0);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the Soundex code of the text, cut or padded with zeros to the given length.
	 */
	public static String soundex(String text, int length) {
		char[] codes = text.toUpperCase().toCharArray();
		char first = codes[0];
		for (int i = 0; i < codes.length; i++) {
			switch (codes[i]) {
			case 'B':
			case 'F':
			case 'P':
			case 'V':
				codes[i] = '1';
				break;
			case 'C':
			case 'G':
			case 'J':
			case 'K':
			case 'Q':
			case 'S':
			case 'X':
			case 'Z':
				codes[i] = '2';
				break;
			case 'D':
			case 'T':
				codes[i] = '3';
				break;
			case 'L':
				codes[i] = '4';
				break;
			case 'M':
			case 'N':
				codes[i] = '5';
				break;
			case 'R':
				codes[i] = '6';
				break;
			default:
				codes[i] = '0';
				break;
			}
		}
		StringBuffer sb = new StringBuffer(10);
		sb.append(first);
		char last = codes[0];
		for (int i = 1; i < codes.length; i++) {
			if (codes[i] != '0' && codes[i] != last) {
				last = codes[i];
				sb.append(last);
			}
		}
		for (int i = sb.length(); i < length; i++) {
			sb.append('0');
		}
		return sb.toString().substring(0, length);
	}

	public static long getMonthStartMillis(int monthOffset, boolean startOfDay) {
		GregorianCalendar calendar = new GregorianCalendar();
		long monthStart = getDayStartMillis((calendar.get(Calendar.DAY_OF_MONTH) - 1) * -1, startOfDay);
		if (calendar.get(Calendar.DAY_OF_MONTH) > 1) {
			calendar.setTimeInMillis(monthStart);
		}
		calendar.roll(Calendar.MONTH, monthOffset);
		return calendar.getTimeInMillis();
	}

	public static String formatNumber(long value) {
		return NumberFormat.getInstance().format(value);
	}

	public static String formatDigits(long value, int minDigits) {
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumIntegerDigits(minDigits);
		format.setGroupingUsed(false);
		return format.format(value);
	}

	public static void copyFile(File source, File target, long length) throws IOException {
		if (length <= 0L) {
			length = source.length();
		}
		copyFileRange(source, target, 0L, length);
	}

	/**
	 * Base64 encoding with '-' and '_' in place of '+' and '/'.
	 */
	public static char[] encodeUrlSafe(byte[] data) {
		char[] chars = ByteCodec.encode(data);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '+') {
				chars[i] = '-';
			} else if (chars[i] == '/') {
				chars[i] = '_';
			}
		}
		return chars;
	}

	public static String formatDateTime(long millis) {
		try {
			return new SimpleDateFormat(unnamed.StringDecoder.decode("")).format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String promptInput(Component parentComponent_, String message2_) {
		return JOptionPane.showInputDialog(parentComponent_, message2_, unnamed.StringDecoder.decode(""),
				JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Adds one month to the given time, or to the current time if none is given.
	 */
	public static long addOneMonth(long millis) {
		Calendar calendar = GregorianCalendar.getInstance();
		if (millis > 0L) {
			calendar.setTimeInMillis(millis);
		}
		calendar.add(Calendar.MONTH, 1);
		return calendar.getTimeInMillis();
	}

	public static String padNumber(int value_, int finalLength_) {
		String nstr = Integer.toString(value_);
		if (nstr.length() >= finalLength_) {
			return nstr;
		}

		char[] nchar = new char[finalLength_];
		int l = nstr.length();
		for (int i = finalLength_ - 1; i >= 0; i--) {
			if (l > 0) {
				nchar[i] = nstr.charAt(l - 1);
				l--;
			} else {
				nchar[i] = '0';
			}
		}
		return new String(nchar);
	}

	public static String getMaxMemoryText() {
		return (Runtime.getRuntime().maxMemory() / 1024000L) + unnamed.StringDecoder.decode("");
	}

	/**
	 * Counts ASCII letters and characters above \u0080.
	 */
	public static int countLetters(String text) {
		int count = 0;
		if (text != null && !text.isEmpty()) {
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c > '\u0080') {
					count++;
				}
			}
			return count;
		}
		return count;
	}

	public static String formatWithVariables(String text,
			Hashtable<String, String> variables) {
		StringWriter writer = new StringWriter(1024);
		PrintWriter wr = new PrintWriter(writer, true);
		replaceMacros(wr, text, variables);
		return writer.toString();
	}

	private static void replaceMacros(PrintWriter wr, String text, Hashtable<String, String> variables) {
		wr.print(replaceVariables(text, variables));
	}

	public static boolean isValidUrl(String url) {
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}

	/**
	 * Adds the non-empty, non-comment lines of the file to the collection, trimmed and optionally
	 * lower-cased. Returns false if the file cannot be read.
	 */
	public static boolean loadLines(Collection<String> lines, File file, boolean lowerCase) {
		if (!file.exists()) {
			return false;
		}
		try {
			FileReader reader = new FileReader(file);
			LineNumberReader lineReader = new LineNumberReader(reader);
			String line;
			while ((line = lineReader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.length() <= 0 || trimmed.startsWith(unnamed.StringDecoder.decode(""))) {
					continue;
				}
				if (lowerCase) {
					lines.add(line.toLowerCase().trim());
				} else {
					lines.add(trimmed);
				}
			}
			reader.close();
			return true;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isEnabled(String ipAddresses) {
		return isIpAddress(ipAddresses, false);
	}

	public static String formatTime(int hours_, int minutes_) {
		if (hours_ < 0 || hours_ > 24) {
			return unnamed.StringDecoder.decode("") + hours_;
		}
		if (minutes_ < 0 || minutes_ > 59) {
			return unnamed.StringDecoder.decode("") + minutes_;
		}

		String hours = pad(hours_ + BLANK, 2, '0');
		String minutes = pad(minutes_ + BLANK, 2, '0');

		String value = null;
		if (hours_ < 13) {
			value = hours + unnamed.StringDecoder.decode("") + minutes + unnamed.StringDecoder.decode("");
		} else {
			value = pad((hours_ - 12) + BLANK, 2, '0') + unnamed.StringDecoder.decode("") + minutes +
					unnamed.StringDecoder.decode("");
		}

		if (value.startsWith(unnamed.StringDecoder.decode(""))) {
			return unnamed.StringDecoder.decode("");
		}
		if (value.startsWith(unnamed.StringDecoder.decode(""))) {
			value = unnamed.StringDecoder.decode("");
		}

		return value;
	}

	public static boolean matchesRegex(String text) {
		if (text == null) {
			return false;
		}
		return text.matches(unnamed.StringDecoder.decode(""));
	}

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

    /**
     * Formats the elapsed time by its two largest units.
     */
    public static String formatElapsedTime(long elapsedMillis) {
        return formatDuration3(elapsedMillis);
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
                tempNum = FileUtil2.newestModified(files[i], filter, depth -1) ;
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
            sleep(1000) ;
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
            LoggingFW.log(40000, "", e.getMessage(), e) ;
            return false ;
        }
    }

    public static boolean writeBytes(File file, byte[] data) {
        return writeBytes(file, data, false) ;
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

        s = FileUtil2.capitalizeWords(rc.toString()) ;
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

    public static InputStream toInputStream(String s) {
        return stringToStream(s) ;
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

        inputString = FileUtil2.escapeString(inputString, false) ;

        if (encoding != null) {
            try {
                return java.net.URLEncoder.encode(inputString, encoding) ;
            } catch (UnsupportedEncodingException e) {
                LoggingFW.log(40000, "", e.getMessage()) ;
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
        String rn_s = HashUtil.hashUtf8(HashUtil.hashUtf8(file.getAbsolutePath())) ;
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


    static public boolean isIpAddress(String ipAddr, boolean validateFully) {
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
                    int numColons = FileUtil2.countChar(ipAddr, ':') ;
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

	public static boolean isIpAddress(String address) {
		return isIpAddress(address, true);
	}

	/**
	 * Tells whether the pattern holds a '*' or '?' wildcard.
	 */
	public static boolean hasWildcard(String pattern) {
		return pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0;
	}

	/**
	 * Returns the first address of a comma-separated list (such as a forwarded-for header), trimmed;
	 * when it must be valid and is not an IP address, null.
	 */
	public static String extractFirstAddress(String addresses, boolean mustBeValid) {
		if (addresses == null) {
			return null;
		}
		String first = addresses.split(",")[0].trim();
		return mustBeValid && !isIpAddress(first) ? null : first;
	}

	/**
	 * Blocks the calling thread until it is interrupted.
	 */
	public static void waitForever() {
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Matches the text against a pattern where '*' stands for any run of characters and '?' for one, ignoring case.
	 */
	public static boolean matchesWildcard(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(text).matches();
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

    /**
     * A stream over the given XML content (UTF-8), as the configuration readers parse it.
     */
    public static InputStream toConfigSource(String content) {
        return new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)) ;
    }

    /**
     * A stream over the given XML content, encoded in the named character set (UTF-8 when none is named).
     */
    public static InputStream toParamConfigSource(String content, String charsetName) {
        if (charsetName == null || charsetName.trim().isEmpty()) {
            return toConfigSource(content) ;
        }
        return new java.io.ByteArrayInputStream(content.getBytes(java.nio.charset.Charset.forName(charsetName.trim()))) ;
    }

    /**
     * Replaces the variables in the text by the system properties of the same name (and, if asked, by the
     * environment variables), as {@link #replaceVariables(String, Hashtable)} does; trims the result if asked.
     */
    public static String resolveContent(String text, boolean withEnvironment, boolean trim) {
        java.util.Hashtable<String, String> values = new java.util.Hashtable<String, String>() ;
        if (withEnvironment) {
            values.putAll(System.getenv()) ;
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            values.put(name, System.getProperty(name)) ;
        }
        String result = replaceVariables(text, values) ;
        return trim ? result.trim() : result ;
    }

    /** {@link #join(List, String)} for any collection, in its iteration order. */
    public static String join(java.util.Collection<?> items, String delimiter) {
        return join(new java.util.ArrayList<Object>(items), delimiter) ;
    }

    /** Collapses every run of whitespace, line breaks included, to one space. */
    public static String normalizeWhitespace(String text) {
        return collapseWhitespace(text, false, false) ;
    }

    /**
     * Tells whether a path stays inside the folder it is resolved against: no ".." segment and no NUL character.
     * A null path names nothing and passes.
     */
    public static boolean isKosherPath(String path) {
        if (path == null) {
            return true ;
        }
        if (path.indexOf('\0') >= 0) {
            return false ;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false ;
            }
        }
        return true ;
    }

    /**
     * The date shown for a file that is not there: the date {@link File#lastModified()} gives such a file (0).
     */
    public static String defaultDate() {
        return formatDate(0L) ;
    }

    /**
     * Turns the first delimiter of a "mount{delimiter}path" value into '/'; null stays null.
     */
    public static String replaceDelimiter(String value, char delimiter) {
        if (value == null) {
            return null ;
        }
        int index = value.indexOf(delimiter) ;
        return index < 0 ? value : value.substring(0, index) + '/' + value.substring(index + 1) ;
    }

    /**
     * Replaces each character of the name that is not a letter, a digit or '_' by '_', keeping besides those
     * that the flags allow: 1 a space, 2 '-', 4 '.'.
     */
    public static String sanitizeFileName(String original, int allowed) {
        if (original == null) {
            return null ;
        }
        StringBuilder sb = new StringBuilder() ;
        for (char c : original.toCharArray()) {
            boolean keep = Character.isLetterOrDigit(c) || c == '_'
                    || (c == ' ' && (allowed & 1) != 0) || (c == '-' && (allowed & 2) != 0) || (c == '.' && (allowed & 4) != 0) ;
            sb.append(keep ? c : '_') ;
        }
        return sb.toString() ;
    }

    /**
     * Encrypts the text as {@link FileEncryptor#encryptText(String)} does.
     */
    public static String encrypt(String text) throws VelroniaException {
        return FileEncryptor.encryptText(text) ;
    }

    /**
     * Reads back a text that {@link #encrypt(String)} wrote.
     */
    public static String decrypt(String text) throws VelroniaException {
        return FileEncryptor.decryptText(text) ;
    }

    /**
     * Writes the text as one number in the given radix, as {@link FileUtils#encryptString(String, int)} does.
     */
    public static String scramble(String text, int radix) {
        return FileUtils.encryptString(text, radix) ;
    }

    /**
     * Reads back a text that {@link #scramble(String, int)} wrote in the same radix.
     */
    public static String unscramble(String digits, int radix) {
        return FileUtils.decryptString(digits, radix) ;
    }

    /**
     * Joins the items with the separator, as {@link #joinArray(Object[], String)} does.
     */
    public static String join(Object[] items, String separator) {
        return joinArray(items, separator) ;
    }

    /**
     * Creates the named class and runs it, as the start and shutdown tasks of the settings are run.
     */
    public static void runAction(String className) {
        try {
            ((Runnable) Class.forName(className).getDeclaredConstructor().newInstance()).run() ;
        } catch (Exception e) {
            LoggingFW.log(40000, BLANK, className + BLANK + e.getMessage(), e) ;
        }
    }

    /**
     * Adds the lines of the file to the collection.
     */
    public static void readLines(Collection<String> lines, File f) throws IOException {
        lines.addAll(readLines(f)) ;
    }


	/**
	 * Returns the time stamp (milliseconds, 13 digits) that a name begins with, as the scan directories are named
	 * (their retention time followed by a random number).
	 */
	public static long getTimestampFromName(String name) throws VelroniaException {
		if (name.length() < 13) {
			throw new VelroniaException(name);
		}
		return Long.parseLong(name.substring(0, 13));
	}

	/**
	 * Returns the key under which a value for the given name is stored: the hex form of the name's hash.
	 */
	public static String deriveKey(String name) {
		return Integer.toHexString(name.hashCode());
	}

	/**
	 * Returns the last lines of the file at the given path.
	 */
	public static String readTail(String path, int lines) throws VelroniaException {
		if (!new File(path).isFile()) {
			throw new VelroniaException(path);
		}
		return new LastLinesReader(path).readLastLines(lines, null, false);
	}

	/**
	 * Returns the content of the file at the given path.
	 */
	public static String readFileContent(String path) throws VelroniaException {
		try {
			return readFile(path);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * The name of this machine, or "localhost" when it can't be found.
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * Asks the user for a name, the given one filled in; null when the user cancels.
	 */
	public static String promptForName(Component parent, String message, String defaultName) {
		return JOptionPane.showInputDialog(parent, message, defaultName);
	}

	/**
	 * Asks a question with the given choices; true when the user picks the first one.
	 */
	public static boolean confirm(Component parent, String title, String msg, String[] choices) {
		return JOptionPane.showOptionDialog(parent, msg, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, choices, choices[0]) == 0;
	}

	/**
	 * Reads a size such as 512k or 2m as {@link #parseSize(String)} does; the default when it has none.
	 */
	public static long readSizeProperty(String value, long defaultSize) {
		long size = parseSize(value);
		return size > 0 ? size : defaultSize;
	}
    /**
     * Reads a resource of the class path as UTF-8 text; initialSize sizes the buffer.
     */
    public static String readResource(String path, int initialSize) throws IOException {
        InputStream in = FileUtil2.class.getResourceAsStream(path) ;
        if (in == null) {
            throw new FileNotFoundException(path) ;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize) ;
            in.transferTo(out) ;
            return out.toString("UTF-8") ;
        } finally {
            in.close() ;
        }
    }

    /**
     * The text of a template file; a missing file is first written from the class-path resource of that name.
     * Null when neither can be read.
     */
    public static String loadTemplate(String resourcePath, File file) {
        try {
            if (!file.exists()) {
                writeText(file, readResource(resourcePath, 5000)) ;
            }
            return readFile(file) ;
        } catch (IOException e) {
            LoggingFW.log(40000, FileUtil2.class, resourcePath + " " + e.getMessage()) ;
            return null ;
        }
    }

    /**
     * The number of days from the first date to the second, both taken at the start of their day.
     */
    public static long daysBetween(Date firstDate, Date secondDate) {
        return daysBetween(firstDate, secondDate, true) ;
    }

    /**
     * The date in the default locale's medium date format, as {@link #formatDate(long)} gives it.
     */
    public static String formatDate(Date date) {
        return formatDate(date.getTime()) ;
    }

    /**
     * The number the text holds, or 0 when it holds none.
     */
    public static int parseIntSafe(String value) {
        return parseIntOrDefault(value == null ? null : value.trim(), 0) ;
    }

    /**
     * Stand-in for the licence-key encoding, which is the vendor's and not part of this program: the text as it is.
     */
    public static String encodeText(String text) {
        return text ;
    }

    /**
     * Stand-in for the keyed hash of the licence keys, which is the vendor's and not part of this program: a value drawn
     * at random on each call, so that no key ever matches it and none can be made; the licence checks stay in force.
     */
    public static String hashWithKey(String text, String key) {
        return java.util.UUID.randomUUID().toString().replace("-", "") ;
    }

    /**
     * Stand-in for the keyed checksum of the licence keys, which is the vendor's and not part of this program: as
     * {@link #hashWithKey(String, String)}, a value drawn at random on each call, so that no key ends with it.
     */
    public static String computeHash(String text, String key) {
        return hashWithKey(text, key) ;
    }

    /** Undoes {@link #urlEncode(String)}: the URL-decoded text (UTF-8). */
    public static String decode(String text) {
        return java.net.URLDecoder.decode(text, java.nio.charset.StandardCharsets.UTF_8) ;
    }

	/** The message of a {@link java.text.MessageFormat} pattern, its arguments filled in. */
	public static String formatMessage(String pattern, Object... args) {
		return java.text.MessageFormat.format(pattern, args);
	}

	/** A connection to the URL, not yet connected. */
	public static URLConnection openConnection(String url) throws IOException {
		return new URL(url).openConnection();
	}

	/** The folder the program runs in, where its data files lie. */
	public static final String BASE_DIR = System.getProperty("user.dir");

	/** The file the path names; with absolute, resolved against the folder the program runs in. */
	public static File toFile(String path, boolean absolute) {
		File f = new File(path.trim());
		return absolute ? f.getAbsoluteFile() : f;
	}

	/**
	 * The path of the page a hidden string names: its argument, as the string decoders give it.
	 */
	public static String resolveTemplatePath(String text) {
		return text;
	}

	/**
	 * The text of the file in the given encoding, as {@link #readFile(File, String)} reads it; empty when it can't
	 * be read.
	 */
	public static String readFile(String encoding, File file) {
		try {
			return readFile(file, encoding);
		} catch (IOException e) {
			LoggingFW.log(40000, FileUtil2.class, file + " " + e.getMessage());
			return "";
		}
	}

	/** Whether the text says true, as {@link Boolean#parseBoolean(String)} reads it. */
	public static boolean isTrue(String text) {
		return Boolean.parseBoolean(text);
	}

	/**
	 * The URL with the characters that {@link FileUtils#escapeNonAlnum(String, boolean)} escapes written as
	 * escapes, as {@link FileUtils#encodeUrl(String, String)} does before URL-encoding; keepAscii leaves ASCII as it is.
	 */
	public static String encodeUrl(String url, boolean keepAscii) {
		return url == null ? "" : FileUtils.escapeNonAlnum(url, keepAscii);
	}

	/** Deletes everything inside the folder at the path; the folder itself stays. */
	public static void clearDirectory(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteRecursively(file);
			}
		}
	}
}
