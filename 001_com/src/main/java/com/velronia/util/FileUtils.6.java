package com.velronia.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.core.util.dns.IpAddressUtil;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;
import unnamed.StringDecoder;

public class FileUtils {
	public static final long KILOBYTE = 1024;
	public static final long MEGABYTE = KILOBYTE * 1024;
	public static final long TEN_MINUTES = 600000;
	public static final long ONE_HOUR_MILLIS = 3600000;
	public static final String EMPTY = "";

	public static final String FILE_NAMES_SEPARATOR;
	public static final int ALPHABET_LENGTH = FileUtils.LINE_SEPARATOR.length();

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
		List<String> al = tokenize(s);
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

		return (FileUtils.copyDirectory(source, destination, ff, recursive, buffer, true));
	}

	/**
	 * Copies one file to another.
	 */
	public static void copyFile(File sourceFile, File destinationFile) throws IOException {
		FileUtils.copyFileFrom(sourceFile, destinationFile, sourceFile.length());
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
		int hours = FileUtils.parseIntOrDefault(value.substring(0, 2), 0);
		int minutes = FileUtils.parseIntOrDefault(value.substring(2, 4), 0);
		return (FileUtils.formatTime(hours, minutes));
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
			LoggingFW.log(40000, FileUtils.EMPTY, StringDecoder.decode("") + url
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
			return (FileUtils.formatDateTime2(timeStamp));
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

		String ret = FileUtils.formatDuration((int) elapsedMillis, exact);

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
				count++;
				output.writeUTF(file.getPath()); // write file or folder path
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

	public static String generateId() {
		return (FileUtils.dateStampFromOffset(0));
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

		if (IpAddressUtil.matchesAddress(url, StringDecoder.decode(""))) {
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
			array[i] = (String) lines.get(i);
		}
		return (array);
	}

	public static long getFileSize(File file, FilenameFilter filter) {
		return (FileUtils.newestModified(file, filter, Integer.MAX_VALUE));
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

}
