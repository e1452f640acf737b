package com.velronia.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.search.HeaderTokenizer;
import unnamed.StringDecoder;

import java.awt.Color;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class FileUtils {

	public static final int     NONE             = 0;
    public static final String  EMPTY_SUFFIX     = "";
    public static final long    MEGABYTE         = 1024 * 1024;
    public static final long    GIGABYTE         = 1024 * 1024 * 1024;
    public static final long    KILOBYTE         = 1024;
    public static final String  BLANK            = "";
    public static final String  DEFAULT_STRING;
    private static final String EMPTY_TEXT       = "";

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
			public void run() { FileUtils.setWaitCursor(comp, wait); }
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
				sel = leftPad(h + "", 2, '0') + leftPad((i * INTERVAL) + "", 2, '0');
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
		return padRight(Integer.toHexString(color.getRed()),   2, '0') +
			   padRight(Integer.toHexString(color.getGreen()), 2, '0') + 
	    	   padRight(Integer.toHexString(color.getBlue()),  2, '0');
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
		String common = HeaderTokenizer.commonPrefix(pStr, pPrefix);
		if (common.length() == 0) return pStr;
		return pStr.substring(common.length());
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
					
			int item = (int) ((w[i] * sum /(i + 2)) +     (h[i] * (sum + (i * 2))));
			u[i] = ((item / (i + 1)) % 16);
					
		}
		
		return toHex(u);
	}

	public static void sleepQuietly(int pMillis) {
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
		return daysBetween(d1, d2, true);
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
		if (pToken == null || pToken.length() < 10) return "";
		int dot;
		if ((dot = pToken.indexOf('.')) == -1) return "";
		
		long logged;
		long base = System.currentTimeMillis();
		if ((logged = parseLongWithFallback(pToken, 0)) == 0) return "";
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

	public static final String   EMPTY               = "";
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

	public static final String   DEFAULT_VALUE;

}
