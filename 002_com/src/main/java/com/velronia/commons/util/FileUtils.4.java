package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import unnamed.StringDecoder;

public class FileUtils {

	public static final int FIRST_MODE = 1;
	public static final long MILLIS_PER_DAY = 86400000L;
	public static final long ONE_KB = 1024L;
	public static final long MILLIS_PER_HOUR = 3600000L;
	public static final long ONE_TB = 1099511627776L;
	private static final int NOT_FOUND = -1;
	public static final String IE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";
	public static final long ONE_GB = 1073741824L;
	private static final String LOGGER_NAME = "com.velronia.util.TGlob";
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final int SECOND_MODE = 2;
	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));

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
			return "";

		// Break it down to make it easier to understand
		int index = token.indexOf('.');
		if (index == NOT_FOUND) {
			return "";
		}

		// Check if date is valid
		long now = System.currentTimeMillis();
		if ((timeIssued = parseLongOrDefault(token, 0)) == 0) {
			return "";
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

}
