package com.velronia.common.util;

import com.velronia.x.cache.FileValidator;
import com.velronia.x.cache.ProgressListener;
import com.velronia.config.ProcessingException;
import com.velronia.config.StoreException;
import com.velronia.logging.Logger2;
import unnamed.StringDecoder;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringEscapeUtils;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class FileUtil {

	public static final long	ONE_SECOND_MILLIS			= 1000;
	public static final long	ONE_MINUTE_MILLIS			= 60 * ONE_SECOND_MILLIS;
	public static final long	TEN_MINUTES					= 10 * ONE_MINUTE_MILLIS;
	public static final long	ONE_HOUR_MILLIS				= 60 * ONE_MINUTE_MILLIS;
	public static final long	ONE_DAY_MILLIS				= 24 * ONE_HOUR_MILLIS;		//	Milli seconds

	public static final long KILOBYTE = 1024;		//	2^10
	public static final long MEGABYTE = KILOBYTE * 1024;	//	2^20
	public static final long GIGABYTE = MEGABYTE * 1024;	//	2^30
	public static final long TERABYTE = GIGABYTE * 1024;	//	2^40
	private static final int NOT_FOUND=-1;	//	Value of an array index in case a string is not found

	// --------------------------------------------------------------
	// Global Constants
	// --------------------------------------------------------------
	public final static String DEFAULT_VALUE = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36 Edg/111.0.1661.41";
	public static final String EMPTY_SUFFIX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/110.0";
	public final static String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	public static final int ALPHABET_LENGTH = LINE_SEPARATOR.length();
	public final static int NONE = 0;
	public final static int ONE = 1;
	public final static int TWO = 2;
	public final static String CRLF = "\r\n";
	public final static String DEFAULT_TEXT = System.getProperty(StringDecoder.decode(""));
	public final static String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));
	private static String cachedValue = null;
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
	public static void copyFileWithProgress(File file, OutputStream out, ProgressListener listener) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		byte [] buff = new byte [4 * 1024];
		int bytesRead;
		long count = 0;
		boolean done = false;
		while ((bytesRead = in.read(buff)) > 0) {
			out.write(buff, 0, bytesRead);
			count += bytesRead;
			if (listener != null) {
			    listener.onProgress(file.length(), count);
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
		return isFreshToken(creation, ONE_DAY_MILLIS);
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
			Logger2.log(40000, BLANK, StringDecoder.decode("") + ioe.getMessage());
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
		} catch (ProcessingException e) {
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
			String msg = new String(byteArr, "UTF-8");
			return msg;
		} catch (UnsupportedEncodingException e) {
			Logger2.logException(40000, BLANK, e.getMessage(), e);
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
		} catch (StoreException e) {
		}

		return defaultDate; //default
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

	public static long copyFileFromOffset(File file, OutputStream out, long offset, FileValidator fileValidator) throws IOException {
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
            	fileValidator.shouldReplace(file, count, buff.length, block, false);
            }
        }
        
        if (fileValidator != null) {
        	fileValidator.shouldReplace(file, count, bytesRead, block, true);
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

	public static final String BLANK = "";
	public static final String EMPTY = "";



	private static final String EMPTY_TEXT = "";

	public static final String BLANK_VALUE = EMPTY_TEXT;

	public static String leftPad(String text, int length, char padChar) {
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

	public static String valueOrEmpty(String text) {
		return valueOrDefault(text, "");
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
			if (Math.abs(toLong(token, 0L) - System.currentTimeMillis()) > maxAgeMillis) {
				return false;
			}
			String nowText = String.valueOf(now);
			if (nowText.length() != dot) {
				return false;
			}
			String signedPart = token.substring(0, 11 + nowText.length());
			long expected = signedPart.hashCode() * 19L;
			return toLong(token.substring(signedPart.length()), 0L) == expected;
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

	/**
	 * Splits the text into trimmed, non-empty tokens.
	 */
	public static List<String> splitTokens(String text) {
		StringTokenizer tokenizer = new StringTokenizer(text, unnamed.StringDecoder.decode(""));
		List<String> list = new ArrayList<String>();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.trim().length() > 0) {
				list.add(token.trim());
			}
		}
		return list;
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
	 * Copies length bytes starting at offset; a length of zero or less copies as many bytes as the
	 * source file holds.
	 */
	public static void copyFileRange(File source, File target, long offset, long length) throws IOException {
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = new FileOutputStream(target);
		FileChannel inChannel = in.getChannel();
		FileChannel outChannel = out.getChannel();
		long remaining = length <= 0L ? source.length() : length;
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
		int length = randomInt(10, 15);
		String value = randomString(length);
		String encoded = encodeWithKey(value, unnamed.StringDecoder.decode(""));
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
			Logger2.log(30000, "", unnamed.StringDecoder.decode(""));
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
		char[] chars = Base64Codec.encode(data);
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
		String value = JOptionPane.showInputDialog(parentComponent_, message2_, unnamed.StringDecoder.decode(""),
				JOptionPane.QUESTION_MESSAGE);
		return value;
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
		return isValidIpAddress(ipAddresses, false);
	}

	public static String formatTime(int hours_, int minutes_) {
		if (hours_ < 0 || hours_ > 24) {
			return unnamed.StringDecoder.decode("") + hours_;
		}
		if (minutes_ < 0 || minutes_ > 59) {
			return unnamed.StringDecoder.decode("") + minutes_;
		}

		String hours = leftPad(hours_ + BLANK, 2, '0');
		String minutes = leftPad(minutes_ + BLANK, 2, '0');

		String value = null;
		if (hours_ < 13) {
			value = hours + unnamed.StringDecoder.decode("") + minutes + unnamed.StringDecoder.decode("");
		} else {
			value = leftPad((hours_ - 12) + BLANK, 2, '0') + unnamed.StringDecoder.decode("") + minutes +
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
}
