package com.velronia.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.core.net.http.HttpFetcher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.search.HeaderTokenizer;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import unnamed.StringDecoder;

/*
 * A group of text, file, stream, date and network helpers.
 */
public class FileUtils {

	/** Constant for BLANK value = "" */
	public static final String BLANK_VALUE = "";

	/** TERABYTE 1099511627776L */
	public static final long TERABYTE = (long)1024 * 1024 * 1024 * 1024;

	/** "\r\n" */
	public static final String CRLF = "\r\n";

	/** Constant for zero = 0 */
	public static final int NONE = 0;

	/** Constant for one = 1 */
	public static final int ONE = 1;

	/** Constant for TWO = 2 */
	public static final int TWO = 2;

	/** KILOBYTES 1024*/
	public static final long KILOBYTE = 1024;

	/** MEGABYTE 1048576 */
	public static final long MEGABYTE = 1048576L;

	/** String constant for empty string. Points to "" */
	public static final String EMPTY = "";

	/** Appended after each line when lines are joined. */
	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));

	private static final String BLANK = "";
	private static String cachedValue;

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
		return (FileEncryptor.decryptString(wrappedString));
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
		return (FileEncryptor.encryptString(plainText));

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
				sleepQuietly(moveCount);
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
			LoggingFW.log(40000, FileUtils.EMPTY, StringDecoder.decode("") + source + StringDecoder.decode("") + target + StringDecoder.decode("") + ioe.getMessage());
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
		int offset = HeaderTokenizer.indexOfMarker(html, StringDecoder.decode(""));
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

}
