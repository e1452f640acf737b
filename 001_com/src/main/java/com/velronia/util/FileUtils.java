package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.search.HeaderTokenizer;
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

public class FileUtils {
	public static final String EMPTY = "";
	private static final String BLANK = "";
	public static final long MEGABYTE = 1024L * 1024;
	public static final long KILOBYTE = 1024L;
	public static final long GIGABYTE = MEGABYTE * 1024;

	public static final int NONE = 0;
	public static final int TWO = 2;

	public final static long ONE_HOUR_MILLIS = 3600000;

	// delimiter used to split the PATH environment value
	public static final String PATH_DELIMITER;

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

	public static byte[] concatBytes(final byte[] bA, final byte[] bB) {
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
			LoggingFW.logException(20000, EMPTY, 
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
			LoggingFW.logMessage(40000, "", 
					new StringBuilder(StringDecoder.decode("")).append(file).append(StringDecoder.decode(""))
			.append(t.getMessage()).toString());
		} finally {
			in.close();
		}
		return null;
	}

	public static byte[] readFileBytes(final String filename) throws IOException, FileNotFoundException {
		return readBytesFromFile(new File(filename));
	}

	public static File findInPathEnv(final String command) {
		final String PATH = System.getenv(StringDecoder.decode(""));
		if ((PATH == null) || (PATH.trim().length() == 0)) {
			return null;
		}
		final Tokenizer tok = new Tokenizer(PATH, PATH_DELIMITER);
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
			LoggingFW.logException(40000, "", 
					StringDecoder.decode(""), ex); 
		}
		return EMPTY;
	}

	public static long copyFileReturningSize(final File srcFile, final OutputStream oS) throws IOException {
		return copyFileCounting(srcFile, oS, null);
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
		return millisBetween(new Date(System.currentTimeMillis()), earlierDate);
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
		return readFileLines(f, false);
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
		return HeaderTokenizer.filter(text, StringDecoder.decode(""));//$NON-NLS-1$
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
			final int defaultTZOffset = (int) TimeZone.getDefault().getRawOffset();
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

}
