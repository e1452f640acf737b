package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.progress.ByteProgressListener;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import unnamed.StringDecoder;

public class FileUtils {
	
    public static void copyFile(File file, OutputStream stream, ByteProgressListener progressListener) throws IOException {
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
                progressListener.onProgress(file.length(), count);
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
		return ValueCodec.encryptText(data);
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
			String key = (String) it.next();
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

    public static final int ONE = 1;
    public static final int TWO = 2;
    private static final String EMPTY_TEXT = "";
    private static final int NOT_FOUND = -1;
    public static final String EMPTY = "";
    public static final String NEWLINE = "\r\n";
    public static final int DEFAULT_SETTING;
    public static final long BYTES_PER_KB = 1024;
    public static final long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;
    public static final long BYTES_PER_GB = BYTES_PER_MB * BYTES_PER_KB;
    public static final long BYTES_PER_TB = BYTES_PER_GB * BYTES_PER_KB;
    
    static public final long MILLIS_PER_SECOND = 1000;
    static public final long MILLIS_PER_HOUR = 60 * 60 * MILLIS_PER_SECOND;
    
    static public boolean moveFile (File from, File to) {
		if (to.exists() == true) {
			try {
				/* Appends the source to the existing target, then removes the source */
				FileOutputStream outputStream = new FileOutputStream(to, true);
				FileUtils.writeFileTo(from, outputStream);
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

}
