package com.velronia.util;

import com.velronia.x.cache.ByteCountListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtils
{
    public static final long KILOBYTE = 1024l;
    public static final long MEGABYTE = KILOBYTE * KILOBYTE;
    public static final  long ONE_HOUR_MILLIS = 60l * 60l * 1000l;
    public static final String FILE_SEPARATOR;
	public static final String LINE_SEPARATOR = System.getProperty (unnamed.D.k(""));
	public static final int TWO = 2;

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
	

	public static long copyFileTo (File sourceFile, OutputStream fos, ByteCountListener countListener) throws IOException {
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
					countListener.onBytes (total);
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
			countListener.onBytes (total);
		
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
		long gp  = rollMonthStart (monthsAgo, backPedal);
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
		String out = new String(encodeBase64UrlSafe (unicodeText.getBytes (StandardCharsets.UTF_8)));
		return out; 
	}

	
	/**
	 * Replaces occurrences of <code>searchFor</code> by <code>replaceBy</code>.
	 */
	public static String replaceIn (String source, String searchFor, String replaceBy, boolean caseSensitive) {
		return replaceOccurrence (source, searchFor, replaceBy, caseSensitive, false); 
	}


	public static String fetchUrl (String urlString, int timeout) throws VelroniaException {
		String ua = System.getProperty ("velronia.http.user.agent", ""); 
		return fetchUrlWithAgent (urlString, timeout, ua); 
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

}
