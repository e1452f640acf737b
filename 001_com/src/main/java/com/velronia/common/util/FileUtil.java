package com.velronia.common.util;

import com.velronia.x.cache.FileValidator;
import com.velronia.x.cache.ProgressListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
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
	public static final String BLANK_VALUE = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36";
	public static final String EMPTY_TEXT = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";
	public static final String EMPTY_SUFFIX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/110.0";
	public final static String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	public static final int ALPHABET_LENGTH = LINE_SEPARATOR.length();
	private static final String BLANK = "com.velronia.util.TGlob";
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
			String msg = new String(byteArr, "UTF-8");
			return msg;
		} catch (UnsupportedEncodingException e) {
			LoggingFW.logException(40000, BLANK, e.getMessage(), e);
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
}
