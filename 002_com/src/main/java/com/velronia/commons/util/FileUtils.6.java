package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import unnamed.StringDecoder;

/**
 * Miscellaneous utility methods.
 */
public class FileUtils {
	/** A simple constant that represents 1 */
	public static final int ONE = 1;

	public static final long MILLIS_PER_DAY = 1000*3600*24L;
	public static int counter;
	public static final long BYTES_PER_KB = 1024;
	public static final long MILLIS_PER_HOUR = 1000*60*60;
	public static final long BYTES_PER_TB = 1099511627776L;
	public static final long MILLIS_PER_TEN_MINUTES = 1000*60*10;
	private static final int NOT_FOUND = -1;
	public static final String EMPTY = "";
	private final static String EMPTY_TEXT = "";
	public static final int TWO = 2;
	public static int DEFAULT_MODE;
	public static final String LINE_SEPARATOR = System
			.getProperty(StringDecoder.decode(""));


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
		if (Math.abs(FileUtils.toLong(timestampToken, 0L) - System.currentTimeMillis()) 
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
		long receivedHashCode = FileUtils.toLong(timestampToken.substring(BEGIN_HASH_CODE_AT), 0L);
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
	 * Delegates to {@link ValueCodec#decryptText(String)}. 
	 */
	public static String convertViaHelper(String input) throws VelroniaException {
		return ValueCodec.decryptText(input);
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

}
