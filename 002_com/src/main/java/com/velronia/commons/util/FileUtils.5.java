package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.progress.ByteProgressListener;
import com.velronia.commons.progress.ProgressListener2;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	
	/**
	 * This method copies the content of the file to the given OutputStream and also reports
	 * to the given ProgressListener as per the pre-defined rules. 
	 * 
	 * Note: This method does not close the output stream
	 * 
	 * @param file
	 * @param out
	 * @param pl
	 * @return The number of bytes copied
	 * @throws IOException
	 */
	public static long copyFileWithProgress(File file, OutputStream out, ProgressListener2 pl)
			throws IOException {
		FileInputStream fins = new FileInputStream(file);
		BufferedInputStream bin = new BufferedInputStream(fins);
		
        byte[] data = new byte[8192]; // read in 8K at a time ...
        long totalRead = 0;
        int j;
        int i = 0;

		try {
	        while ((j = bin.read(data)) > 0) {
	            totalRead += j;
	            out.write(data, 0, j);
	            if (j < 8192)
	            	break;
	            if (i % 3000 == 0) {
	            	if (pl != null)
	            		pl.update(totalRead);
	            }
	            i ++;
	        }
		} catch (IOException e) {
			LoggingFW.log(30000, unnamed.M.B(""), unnamed.M.B("") 
			+ file.getAbsolutePath() + unnamed.M.B("") + e.getMessage() 
			+ unnamed.M.B("") + totalRead + unnamed.M.B(""));
			throw e;
		} finally {
        bin.close();
        fins.close();
		}
		
        if (pl != null)
        	pl.update(totalRead);	
        
		return totalRead;
	}
	
	/**
	 * Convert the given HTML string into a simple text by loading it into a JEditorPane.
	 * 
	 * @param html The HTML code
	 * @return The text extracted from the HTML code
	 * @throws VelroniaException
	 */
	public static String htmlToText (String html) throws VelroniaException {
		JEditorPane pane = new JEditorPane();
		pane.setEditorKit(new HTMLEditorKit());
		pane.setText(html);
		try {
			System.out.println(unnamed.M.B("") + pane.getDocument().getLength());
			return pane.getDocument().getText(0, pane.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new VelroniaException(unnamed.M.B(""), e);
		}
	}
	

	/**
	 * Convert a sentence to title case. Every character that follows a character below 'A' 
	 * (such as a space) is upper-cased; all other characters are lower-cased.
	 * 
	 * @param input The text
	 * @return return a title cased string
	 */
	public static String toTitleCase(String input) {
		if (input == null) 
			return "";
		boolean nextTitleCase = true;
		char[] chars = input.toCharArray();
		StringBuffer sb = new StringBuffer(input.length());

		for (int i = 0; i < chars.length; i ++) {

			if (nextTitleCase)
				sb.append(Character.toUpperCase(chars[i]));
			else
				sb.append(Character.toLowerCase(chars[i]));

			nextTitleCase = (chars[i] < 'A');

		}

		return sb.toString();
	}
	
	/**
	 * Convert a list object into a string, joining the elements with an empty delimiter.
	 * 
	 * @param list The list object 
	 * @return The joined string
	 */
	public static String joinList(List<?> list) {
		return FileUtils.joinWithDelimiter(list, "");
	}
	
	public static final String EMPTY = "";
	public static final String BLANK = "";
	
	
	/**
	 * Writes a list of file paths in a directory tree into a binary file <br>
	 * @param dir The file or directory to start with
	 * @param ff The filter for the listed files; null lists all files
	 * @param dos The stream the paths are written to
	 * @param printBasePath Also write the path of each directory before its contents
	 * @return The number of paths written
	 */
	public static int writeFilePaths(File dir, FilenameFilter ff, DataOutputStream dos, boolean printBasePath) throws IOException {
		int count = 0;
		
		if (dir.isDirectory()) {

			if (printBasePath) {
				count ++;
				dos.writeUTF(dir.getPath());
			}
			
			File files[];
			if (ff == null)
				files = dir.listFiles();
			else
				files = dir.listFiles(ff);
			
			if (files != null) {
			
				count ++;
				dos.writeUTF(dir.getPath());
				
				for (File file : files) {
					count += writeFilePaths(file, ff, dos, printBasePath);
				}
				
			} 
		} else {
			count ++;
			dos.writeUTF(dir.getPath());
		}
		return count;
				
	}
	
	/**
	 * Read all the bytes from the input stream and convert them into a string.
	 * 
	 * @param is The input stream
	 * @param maxLength The max length of the message; 0 or less means no limit.
	 * @return The string from the input stream
	 */
	public static String readStreamToString (InputStream is, long maxLength) {
		
		if (maxLength > 0)
			return FileUtils.readLinesUpTo(is, maxLength);
		
		java.io.StringWriter sw = new java.io.StringWriter();
		
		String encoding = EMPTY;

		// Read the input stream
		try {
			IOUtils.copy(is, sw, encoding);
			String str = sw.toString();
			System.out.println(unnamed.M.B("") + str.length());
			return str;
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, unnamed.M.B(""), e);
		}

		return EMPTY;
	}
	
	/**
	 * Replace a given text with another text in the given string.
	 * 
	 * @param source The source string.
	 * @param occurrence The text to be replaced.
	 * @param replacement The replacement string.
	 * @param all Replace all the occurrences
	 * @param ignoreCase Ignore the case of the text characters during find
	 * @return The new string
	 */
	public static String replaceOccurrences (String source, String occurrence, String replacement, boolean all, boolean ignoreCase) {
		
		int start;
		String p1, p2;
		
		if (ignoreCase)
			start = source.toLowerCase().indexOf(occurrence.toLowerCase());
		else
			start = source.indexOf(occurrence);
		
		if (start == -1) return source;
		
		p1 = source.substring(0, start);
		p2 = source.substring(start + occurrence.length());
		
		if (all)
			return p1 + replacement + replaceOccurrences(p2, occurrence, replacement, all, ignoreCase);
		else
			return p1 + replacement + p2;
	}

	/**
	 * Format a long integer date in milliseconds
	 * 
	 * @param timestamp The long date
	 * @return The formatted date 
	 */
	public static String formatTimestamp(long timestamp) {
		try {
			String format = unnamed.M.B("");
			SimpleDateFormat sdf = new SimpleDateFormat (format);
			String dateString = sdf.format(new Date(timestamp));
			return dateString;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMPTY;
	}
	
	/**
	 * Scan through the directory and its sub-directories to fill up the list of files
	 * 
	 * @param directory The list of directory to start scanning
	 * @param fileFilter The file filter to identity files of interest
	 * @param modifedOnOrAfter Only files that are modified on or after this date are selected
	 * @param modifedOnOrBefore Only files that are modified on or before this date are selected
	 * @param foundFiles Found files are added to this list
	 * @return Returns the total number of files that are found so far 
	 */
	public static int findFiles(File directory, FilenameFilter fileFilter, long modifedOnOrAfter, long modifedOnOrBefore, List<File> foundFiles) {
		
		if (fileFilter == null)
			return 0;
		
		if (directory == null || !directory.exists())
			return 0;
		
		File files[] = directory.listFiles();
		if (files == null)
			return 0;
		
		for (File f : files) {
			if (f.isFile() && fileFilter.accept(f, f.getName())) {
				if (isModifiedBetween(f, modifedOnOrAfter, modifedOnOrBefore))
				foundFiles.add(f);
			}
			if (f.isDirectory())
				findFiles(f, fileFilter, modifedOnOrAfter, modifedOnOrBefore, foundFiles);
		}
		
		return foundFiles.size();
	}
	
	/**
	 * Returns the extension of a given file name. 
	 * 
	 * @param name The file name 
	 * @param lowerCase Convert the extension to lower case
	 * @return Returns the extension including the dot; e.g, .png, .html etc
	 */
	public static String getFileExtension (String name, boolean lowerCase) {
		if (name == null) return EMPTY;
		int pos = name.lastIndexOf('.');
		if (pos == -1) return EMPTY;
		name = name.substring(pos);
		
		if (lowerCase)
			return name.toLowerCase();
		return name;
	}
	
	private static String cachedValue;
	/**
	 * Resolves the placeholders (macros) in the given text. They are 
	 * resolved from the lookup list.
	 * 
	 * @param currentText The text that may contain placeholders (macros)
	 * @param lookup List of placeholders and their corresponding values
	 * @param markerChars The character used by the reading program to begin a placeholder;
	 * 	the same character is used at the placeholder's completion. For example, $VAR1$
	 * @return The resolved text
	 */
	public static String resolvePlaceholders(String currentText, Hashtable<String, String> lookup, String markerChars) {
		int startIndex, endIndex;
		String varName, value;
		
		if ((startIndex = currentText.indexOf(markerChars)) == -1) return currentText;
		if ((endIndex = currentText.indexOf(markerChars, startIndex + markerChars.length())) == -1) return currentText;
		varName = currentText.substring(startIndex + markerChars.length(), endIndex);
		
		if ((value = lookup.get(varName)) == null) return currentText;
		
		currentText = chooseWithDefault(currentText, markerChars + varName + markerChars, value);
		return resolvePlaceholders(currentText, lookup, markerChars);
	}
	
	private static final int NOT_FOUND = -1;
	public static final int TWO = 2;
	public static final int ONE = 1;
	/**
	 * Creates a random string of alpha-numeric characters from a predefined set
	 * 
	 * @param length The length of the string
	 * @return The random string
	 */
	public static String randomAlphanumeric(int length) {
		if (length < ONE)
			return EMPTY;
		
		char c;
		char[] ca = new char[62];
		StringBuffer sb;
		int index;
		
		sb = new StringBuffer(length);
		
		index = 0;
		for (c = '0'; c <= 'z'; c ++) {
			if (c < ':' || c > '@' && c < '[' || c > '`')
				ca[index++] = c;
		}
		
		for (int i = 0; i < length; i ++) {
			index = randomInRange(0, ca.length - 1);
			sb.append(ca[index]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Method to bring up a file chooser for user to select a file. 
	 * 
	 * @param c
	 * @param title
	 * @param filterTitle
	 * @param multiple
	 * @param selectionMode
	 * @return Returns the selected file object
	 */
	public static File chooseFile(Component c, String title, String filterTitle, boolean multiple, int selectionMode) {
		if (filterTitle != null && filterTitle.trim().length() != 0)
			return showFileChooser(c, title, new String[] {filterTitle}, multiple, selectionMode);
		else	
			return showFileChooser(c, title, (String[]) null, multiple, selectionMode);
	}

	
	/**
	 * Format the date using a pre-defined pattern
	 * 
	 * @param timeInMillis The long date
	 * @return The formatted date 
	 */
	public static String formatDate5(long timeInMillis) {
			
		String formatPattern = unnamed.M.B("");
		SimpleDateFormat sdf = new SimpleDateFormat (formatPattern);
		String dateString = sdf.format (new Date(timeInMillis));
		return dateString;
	}
	
	/**
	 * Removing enclosing characters; code specific to this application
	 * 
	 * @param s The text
	 * @param n The number of enclosing characters removed from each end
	 * @return The processed text
	 */
	public static String removeEnclosing (String s, int n) {
		s = s.substring(n, s.length() - n);
		return mirrorBrackets(s);
	}
	

	/**
	 * Returns the text of the first section enclosed by the delimiters
	 * 
	 * @param s The text to be processed
	 * @param delimiterStart The character that is used at the start of a section
	 * @param delimiterEnd The character that is used at the end of a section
	 * @return The text of the first section; the text itself if it has no start delimiter
	 */
	public static String stripDelimitedSections(String s, char delimiterStart, char delimiterEnd) {
		char c;
		int state;
		boolean strip = false;
		char[] ca;

		if (s == null || s.trim().length() == 0)
			return EMPTY;
		
		if (delimiterStart == 0 || delimiterEnd == 0)
			return s;
		
		strip = s.indexOf(delimiterStart) >= 0;
		if (!strip)
			return s;

		ca = s.toCharArray();
		state = 0;

		final int NORMAL = 0;
		final int STRIP = 1;
		final int REMOVED = 2;
		
		StringBuffer sb = new StringBuffer(s.length());
		
		for (int i = 0; i < ca.length; i++) {
			c = ca[i];
			if (c == delimiterStart) {
				if (state == STRIP)
					state = REMOVED;
				else
					if (state == NORMAL)
						state = STRIP;
			} else
				if (state == STRIP) {
					if (c == delimiterEnd)
						state = REMOVED;
					else
						sb.append(c);
				}
		}
		
		return sb.toString();
	}

	/**
	 * Escape the XML syntactic characters (such as &, <, etc) in the given string
	 * 
	 * @param x The string
	 * @param escapeParseableData True to replace the syntactic characters; otherwise the 
	 * 	replacement texts found in the string are substituted
	 * @return The processed string
	 */
	public static String escapeXml(String x, boolean escapeParseableData) {

		String ltReplacement = unnamed.M.B("");
		String gtReplacement = unnamed.M.B("");
		String ampReplacement = unnamed.M.B("");
		String aposReplacement = unnamed.M.B("");
		String quotReplacement = unnamed.M.B("");		
		
		StringBuffer sb;
		char[] ca;
		char c;
		
		if (escapeParseableData) {
			sb = new StringBuffer();
			ca = x.toCharArray();
			for (int i = 0, l = ca.length; i < l; i ++) {
				c = ca[i];
				if (c == '<')
					sb.append(ltReplacement);
				else if (c == '>')
					sb.append(gtReplacement);
				else if (c == '&')
					sb.append(ampReplacement);
				else if (c == '\'')
					sb.append(aposReplacement);
				else if (c == '"')
					sb.append(quotReplacement);
				else
					sb.append(c);
			}
			return sb.toString();
		}
		
		x = chooseWithDefault(x, ltReplacement, unnamed.M.B(""));
		x = chooseWithDefault(x, gtReplacement, unnamed.M.B(""));
		x = chooseWithDefault(x, ampReplacement, unnamed.M.B(""));
		x = chooseWithDefault(x, aposReplacement, EMPTY);
		x = chooseWithDefault(x, quotReplacement, EMPTY);

		return x;
	}
	
	/**
	 * Copy the given stream to the output stream while reporting the progress to the listener.
	 * 
	 * @param is
	 * @param os
	 * @param pl
	 * @return Returns the number of bytes transferred
	 * 
	 * @throws IOException
	 */
	public static long copyStreamWithProgress (InputStream is, OutputStream os, ByteProgressListener pl) throws IOException {
		
        byte[] data = new byte[8192]; // read in 8K at a time ...
        
        int j = is.read(data);
        long totalRead = 0;
        if (j > 0) 
        	totalRead += j;
        
        for (long i = 0; j != -1; ) {
            os.write(data, 0, j);
            j = is.read(data);
            if (j > 0) 
            	totalRead += j;
            i ++;
            if (pl != null && i % 100 == 0)
            	pl.update(-1, totalRead);
        }

		return totalRead;
	}
	
	/**
	 * Return the string after the occurrence of the given character.
	 * 
	 * @param ch The given character
	 * @param input The input string
	 * @return The string after the character, input string if the character was not found 
	 * 	and null if input was null
	 */
	public static String substringAfter (char ch, String input) {
		
		if (input == null) return null;
		
		int index = input.indexOf(ch);
		
		if (index == -1)
			return input;
		
		return input.substring(index + 1);
	}
	
	/**
	 * Read the reader and convert the contents into a String 
	 * 
	 * @param reader The reader
	 * @return The contents of the reader as a string
	 */
	public static String readerToString(Reader reader) {
		BufferedReader r = new BufferedReader(reader);
		
		StringBuffer sb = new StringBuffer();
		
		try {
			String s = r.readLine();
			
			while (s != null) {
				sb.append(s);
				sb.append("\n");
				s = r.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the contents of a given page from either its cached version or from the web. To reload
	 * the page, delete the cache file
	 * 
	 * @param url The URL to fetch from
	 * @param cachedFile The file version of the page
	 * @param ageMax The maximum age in days of the file after which the file is not loaded from cache;
	 * 	0 or less means no limit
	 * @return The content of the page
	 */
	public static String getCachedContent(String url, File cachedFile, int ageMax) {
		
		String html;
		
		if (cachedFile.exists() 
				&& cachedFile.length() > 0 
				&& (ageMax <= 0 || cachedFile.lastModified() > System.currentTimeMillis() - MILLIS_PER_DAY * ageMax)) {
			try {
				html = FileUtils.readFileAsString(cachedFile);
				return html;
			} catch (IOException e) {
				LoggingFW.log(40000, EMPTY, unnamed.M.B("") + cachedFile);
			}
		}
		
		try {
			html = FileUtils.processWithProperty(url);
			FileUtils.readFileText(cachedFile, html);
			return html;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, EMPTY, unnamed.M.B("") + e.getMessage());
			return EMPTY;
		}
	}
	
	/**
	 * Compare two directories and tell which one is lower level in the directory tree
	 * 
	 * @param file1
	 * @param file2
	 * @return The number of levels file1 is below file2; -1 if file2 is not an ancestor
	 */
	public static int getDirectoryDepth(File file1, File file2) {
		int backupLevel = 0;

		if (file1.getParentFile() == null)
			return -1;
		
		if (file1.getAbsolutePath().equals(file2.getAbsolutePath()))
			return 0;

		if (file1.getParentFile().getAbsolutePath().equals(file2.getAbsolutePath())) {
			if (file1.isFile())
				return 0;
			return 1;
		}
		
		if (file1.isFile())
			file1 = file1.getParentFile();
		backupLevel = getDirectoryDepth(file1.getParentFile(), file2);
		if (backupLevel == -1)
			return -1;
		return backupLevel + 1;
	}
	
	
	/**
	 * Moves a file from the given source to the given destination. However, if the File.renameTo() 
	 * method fails, the logic copies the file and deletes the source file.
	 * 
	 * @param source The source file
	 * @param dest The destination file
	 * @param timeForLockRelease The time to wait for the lock to be released before the rename 
	 * 	is tried again
	 * 
	 * @return True if all is well
	 */
	public static boolean moveFile(File source, File dest, int timeForLockRelease) {
		
		if (source.equals(dest)) return true;
		
		if (!(System.getProperty(unnamed.M.B(""), "").equalsIgnoreCase(unnamed.M.B("")))) {
			if (source.renameTo(dest)) {
				return true;
			}
			sleepMillis(timeForLockRelease);
			if (source.renameTo(dest)) {
				return true;
			}
		}
		
		try {
			FileUtils.copyFile(source, dest);
			source.delete();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, unnamed.M.B("") + source + unnamed.M.B("") + dest + unnamed.M.B("") + e.getMessage());
		}
		return false;
		
	}
	/**
	 * Display a message dialog box.
	 *
	 * @param comp The component
	 * @param message The message to be displayed
	 */
    public static void showMessage (Component comp, String message) {
    	
        JOptionPane.showMessageDialog(comp, message, EMPTY, JOptionPane.INFORMATION_MESSAGE);
    }
	
	public static String shortenText(String text) {
		return soundex(text, 4);
	}
	
	/**
	 * Returns a string with one line for each of the 15 years starting with the present year.  
	 * 
	 * @param currentYear The selected year; only the part after the first '/' (or '\') is compared 
	 * 	with the years to mark the matching one
	 * @return The string contains the year lines separated by line breaks
	 */
	public static String buildYearLinks(String currentYear) {
			final int REVIEW_YEARS = 15;
			
			StringBuffer sb = new StringBuffer();
			List list = new ArrayList();
			int year;
			
			year = new GregorianCalendar().get(GregorianCalendar.YEAR);
			for (int i = 0; i < REVIEW_YEARS; i ++) 
				list.add(year ++ + EMPTY);
			
			if (currentYear == null)
				currentYear = unnamed.M.B("");
			
			String pattern = currentYear;
			int pos = currentYear.indexOf('/');
			if (pos == -1)
				pos = currentYear.indexOf('\\');
			if (pos >= 0)
				pattern = currentYear.substring(pos + 1);

			String y;
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				y = (String)it.next();
				String str = "";
				if (y.equalsIgnoreCase(pattern))
					str = unnamed.M.B("");
				
				sb.append(unnamed.M.B("")).
				append(y).append("").append(str).append(unnamed.M.B("")).append(y).
				append(unnamed.M.B("")).append("\r\n");
			}
			
			return sb.toString();
		}

	/**
	 * Returns a stream of bytes from the string by encoding them using the given text encoding
	 * 
	 * @param str The string
	 * @param charSetName The charset name; e.g., US-ASCII
	 * @return The input stream that contains the bytes of the string read using the given charset
	 */
	public static InputStream getEncodedStream(String str, String charSetName) {
		try {
			return new ByteArrayInputStream(str.getBytes(charSetName));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Split the given text into a set
	 * 
	 * @param text
	 * @param delimiter
	 * @return The trimmed tokens
	 */
	public static Set<String> splitToSet(String text, String delimiter) {
		Set<String> set = new HashSet<String>();
		Tokenizer tokenizer = new Tokenizer(text, delimiter);
		String str;
		
		for (int i = 0; i < tokenizer.countTokens(); i ++) {
			str = tokenizer.tokenAt(i).trim();
			set.add(str);
		}
		
		return set;
	}
	
	/**
	 * Pad the sting with random characters
	 * 
	 * @param src The source string; may be an empty or null
	 * @param length The length of the resulting string
	 * @return The padded string
	 */
	public static String padWithRandomChars(String src, int length) {
		if (src == null)
			src = EMPTY;
		
		if (src.length() >= length)
			return src;
		
		char[] ca = new char[length];
		int i, j;
		
		j = 0;
		for (i = 0; i < length; i ++) {
			if (i < length - src.length())
				ca[i] = randomUpperLetter();
			else
				ca[i] = src.charAt(j ++);
		}
		
		return new String(ca);
	}
	
	/**
	 * Format a number such as 100000 into 100,000 based on the default locale
	 * 
	 * @param num The number to format
	 * @return The formatted number
	 */
	public static String formatNumber (long num) {
		return NumberFormat.getInstance().format(num);
	}
	
	/**
	 * Format the date in either the long or date-only format pre-defined in this 
	 * method itself. 
	 * 
	 * @param timeInMillis The long date
	 * @param longFormat True to produce a long date format 
	 * @return The formatted date 
	 */
	public static String formatDateOption(long timeInMillis, boolean longFormat) {
		try {
			String format;
			if (longFormat)
			format = unnamed.M.B("");
			else
				format = unnamed.M.B("");
			SimpleDateFormat sdf = new SimpleDateFormat (format);
			String dateString = sdf.format (new Date(timeInMillis));
			return dateString;
		} catch (Exception e) {
			e.printStackTrace();
			return EMPTY;
		}
	}
	
	public final static String LINE_SEPARATOR = System.getProperty(unnamed.M.B(""));
	
	/**
	 * Downloads the contents of the given URL and returns as a string. The method throws any 
	 * SSL exceptions as it encounters them so that the caller gets a chance to ignore the errors.
	 *   
	 * @param url     The URL
	 * @param timeout The timeout
	 * @param userAgent The user agent to be used or null present none
	 * @param responseHeaders Response headers are returned in that map
	 * @return The downloaded contents as a string
	 */
	public static String downloadUrl(String url, int timeout, String userAgent, Map<String, List<String>> responseHeaders) throws VelroniaException {

		String str = new HttpFetcher(timeout).fetch(url, userAgent, responseHeaders);
		if (str != null)
			return str;

		URL mURL = null;
		
		try {
			
			mURL = new URL(url);
			URLConnection conn = mURL.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (userAgent != null && userAgent.length() > 0)
				conn.setRequestProperty(unnamed.M.B(""), userAgent);
			conn.connect();
			InputStream is = conn.getInputStream();
			Map<String, List<String>> map;
			if (responseHeaders != null && (map = conn.getHeaderFields()) != null)
				responseHeaders.putAll(map);
			
			String line;
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer(4096);
			
			while ((line = br.readLine()) != null) {
				sb.append(line).append(LINE_SEPARATOR);
			}
			
			br.close();
			is.close();

			return sb.toString();
			
		} catch (SSLException e) {
			// Let the caller handle the SSL exception  
			throw new VelroniaException(e.getMessage(), 1000001);
		} catch (IOException e) {
			if (e instanceof FileNotFoundException)
				throw new VelroniaException(unnamed.M.B(""), 1000002);
			else
				throw new VelroniaException(e.getMessage(), 1000003);
		}
		
	}
	
	/**
	 * Concatenate the two byte arrays
	 * 
	 * @param left
	 * @param right
	 * @return The combined array; the other array if one of them is null
	 */
	public static byte[] concatArrays(byte[] left, byte[] right) {
		if (right == null) return left;
		if (left == null) return right;
		byte[] combined = new byte[left.length + right.length];
		System.arraycopy(left,0,combined,0,left.length);
		System.arraycopy(right,0,combined,left.length,right.length);
		return combined;
	}
	
	public static final long MILLIS_PER_HOUR = 60 * 60 * 1000; 
	public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR; 
	public static final long BYTES_PER_KB = 1024;
	public static final long BYTES_PER_MB = 1024 * BYTES_PER_KB;
	public static final long BYTES_PER_TB = 1024L * 1024L * BYTES_PER_MB;

	/**
	 * Get the date difference between two dates
	 * 
	 * @param earlier The earlier date
	 * @param later The later date
	 * 
	 * @return The difference value
	 */
	public static long getDateDifference(Date earlier, Date later) {
		return dateDifference(earlier, later, true);
	}

}
