package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

public class FileUtils {

	public static final int ONE = 1;
	public static final long MILLIS_PER_DAY	= 24 * 60 * 60 * 1000;	// How many milliseconds in a day		
	public static final long BYTES_PER_KB	= 1024;
	public static final long MILLIS_PER_HOUR = 60 * 60 * 1000;	// How many milliseconds in a hour		
	public static final long BYTES_PER_TB	= 1024L * 1024 * 1024 * 1024;
	final private static int NOT_FOUND = -1;
    public static final String		EMPTY	= "";
	public static final String		DEFAULT_SEPARATOR;
    public static final long BYTES_PER_GB      = 1024L * 1024 * 1024;

    
	/**
	 * Passes the lines and the file at the given path on to writeLines.
	 * Does nothing if the path is null.
	 * 
	 * @param aLines
	 * @param aFilePath
	 * @throws IOException
	 */
	public static void appendFileLines(List<String> aLines, String aFilePath) throws IOException {

		if (aFilePath == null) {
			return;
		}

		writeLines(aLines, new File(aFilePath));

	}

	/** 
     * Shows an input prompt to the user
      * 
     * @param aComponent
     * @param aTitle the message of the prompt
     * @param aDefault the initial value
     * @return Returns a String depending upon the user input
	     */
	public static String showInputPrompt(Component aComponent, String aTitle, String aDefault) {
		return JOptionPane.showInputDialog(aComponent, aTitle, aDefault);
	}

	/**
	 * Returns integer between aLow and aHigh (exclusive of high)
	 * 
	 * @param aLow
	 * @param aHigh
	 * @return
	 */
	public static int randomInt(int aLow, int aHigh) {

		int lInt = (int)((aHigh - aLow) * Math.random());
		lInt = lInt + aLow;
		return lInt;
	}

	/**
	 * Splits a string of words into a string array
	 * 
	 * @param aWords
	 * @return
	 */
	public static String[] getWordsArray(String aWords) {
		List<String> lWords = splitWords2(aWords);
		String[] lWordArray = new String[lWords.size()];
		lWordArray = lWords.toArray(lWordArray);
		return lWordArray;
	}

	/**
	 * Removes the text between a begin and end delimiters
	 * 
	 * @param aContents The contents
	 * @param aDelimiter The value the begin and end delimiters are built from
	 * @param isMask boolean to indicate whether to mask the removed content by
	 * a space or to completely remove the content from the string
	 * @return
	 */
	public static String removeBetween(String aContents, String aDelimiter, boolean isMask) {

		StringBuffer lOutput = new StringBuffer(aContents.length());
		char[] lChars = aContents.toCharArray();
		String lDelimBegin = StringDecoder.decode("")+aDelimiter+StringDecoder.decode("");
		String lDelimEnd = StringDecoder.decode("")+aDelimiter+StringDecoder.decode("");
		int lDelimIndexBegin = RegexUtils.indexOf(aContents, lDelimBegin);
		int lDelimIndexEnd = RegexUtils.indexOfFrom(aContents, lDelimEnd, lDelimIndexBegin+lDelimBegin.length());
		if (lDelimIndexBegin > 0 && lDelimIndexEnd > 0) {
			if (isMask) {
				for (int p = lDelimIndexBegin; p < lDelimIndexEnd+lDelimEnd.length(); p++) {
					lChars[p] = (lChars[p]<=13)?lChars[p]:32;
				}
				lOutput.append(lChars);
			} else {
				lOutput.append(aContents.substring(0, lDelimIndexBegin));
				lOutput.append(aContents.substring(lDelimIndexEnd+lDelimEnd.length(), aContents.length()));
			}
			return removeBetween(lOutput.toString(), aDelimiter, isMask);
		} else {
			return aContents;
		}
	}

	/**
	 * @param aTime The starting point in millis; the current time if not positive
	 * @return 1 month from the given time
	 * 
	 */
	public static long addOneMonth(long aTime) {
		Calendar lCalendar = GregorianCalendar.getInstance();
		if (aTime > 0){
			lCalendar.setTimeInMillis(aTime);
		}
		lCalendar.add(Calendar.MONTH, ONE);
		return lCalendar.getTimeInMillis();
	}

	/**
	 * trims the beginning of the line
	 * 
	 * @param aString
	 * @return
	 */
	public static String trimLeading(String aString) {
		if (aString == null) {
			return null;
		}
		int p = 0;
		while (p < aString.length() && Character.isWhitespace(aString.charAt(p))) {
			p++;
		}
		return aString.substring(p);
	}

	/**
	 * Read data from the input stream into the given byte array
	 * 
	 * @param aInputStream
	 * @param aByteArray
	 * @return Returns the number of bytes successfully read from InputStream ;
	 * -1 if no bytes read (end of stream), if the array is empty or if a IOExeption is encountered
	 */
	public static int readBytes(InputStream aInputStream, byte[] aByteArray) {
		if ((aByteArray == null) || (aByteArray.length == 0)) {
			return -1;
		}
		BufferedInputStream lBis = new BufferedInputStream(aInputStream);
		try {
			return lBis.read(aByteArray, 0, aByteArray.length);
		} catch (IOException ioe) {
			LoggingFW.log(20000, "", StringDecoder.decode("")+ioe.getMessage());
		}
		return NOT_FOUND;
	}

	/**
	 * Searches for a file in a folder including all sub-folders
	 * 
	 * @param aStartFrom
	 * @param aName
	 * @param isRegEx
	 * @return null / the file object
	 */
	public static File findFile(File aStartFrom, String aName, boolean isRegEx) {
		File[] lFiles = aStartFrom.listFiles();
		if (lFiles == null) {
			return null;
		}
		File lFile = null;
		for (File lFile2 : lFiles) {
			if (lFile2.isFile()) {
				if (isRegEx) {
					if (lFile2.getName().matches(aName)) {
						return lFile2;
					}
				} else {
					if (lFile2.getName().equalsIgnoreCase(aName)) {
						return lFile2;
					}
				}
			}
			if (lFile2.isDirectory()) {
				lFile = findFile(lFile2, aName, isRegEx);
				if (lFile != null) {
					return lFile;
				}
			}
		}
		return null;
	}

	/**
	 * Joins all segments of the path except the last one
	 * 
	 * @param aPath
	 * @param isAddInitial
	 * @return
	 */
	public static String joinPathSegments(String aPath, boolean isAddInitial) {
		if (aPath == null) {
			return null;
		}
		boolean hasStartingSeparator = (aPath.startsWith(EMPTY) || aPath.startsWith(StringDecoder.decode("")));

		String[] lPathArray = splitPath(aPath);
		if (lPathArray == null) {
			return null;
		} else if (lPathArray.length == 0) {
			return EMPTY;
		}

		String lSeparator = (isAddInitial)?EMPTY:DEFAULT_SEPARATOR;

		StringBuffer sb = new StringBuffer();
		for (int p = 0; p < lPathArray.length-1; p++) {
			if (sb.length() > 0) {
				sb.append(lSeparator);
			}
			sb.append(lPathArray[p]);
		}
		if (hasStartingSeparator) {
			return lSeparator + sb.toString();
		} else {
			return sb.toString();
		}
	}

	/**
	 * Converts the characters that may cause issues for a file name
	 * 
	 * @param aText
	 * @param isPercentage Indicates which way the special characters are converted
	 * @return
	 */
	public static String sanitizeName(String aText, boolean isPercentage) {
		
		String rsolv = StringDecoder.decode("");
		String wsolv = StringDecoder.decode("");
		String per = StringDecoder.decode("");
		String colon = StringDecoder.decode("");
		String lse = StringDecoder.decode("");
		String lquest = StringDecoder.decode("");
		String dquote = StringDecoder.decode("");
		String ls = StringDecoder.decode("");
		String gs = StringDecoder.decode("");
		String pipe = StringDecoder.decode("");
		
		if (aText == null) {
			return null;
		}
		if (isPercentage) {
			StringBuffer sb = new StringBuffer();
			for (char lChar : aText.toCharArray()) {
				if (lChar == '\\') {
					sb.append(wsolv);
				} else if (lChar == '/') {
					sb.append(rsolv);
				} else if (lChar == '%') {
					sb.append(per);
				} else if (lChar == ':') {
					sb.append(colon);
				} else if (lChar == '*') {
					sb.append(lse);
				} else if (lChar == '?') {
					sb.append(lquest);
				} else if (lChar == '"') {
					sb.append(dquote);
				} else if (lChar == '<') {
					sb.append(ls);
				} else if (lChar == '>') {
					sb.append(gs);
				} else if (lChar == '|') {
					sb.append(pipe);
				} else {
					sb.append(lChar);
				}
			}
			return sb.toString();
		} else {
			if (aText.indexOf('%') == -1) {	// No need to process; it doesn't contain the percent character
				return aText;
			}
			aText = replace(aText, wsolv, StringDecoder.decode(""));
			aText = replace(aText, rsolv, EMPTY);
			aText = replace(aText, per, StringDecoder.decode(""));
			aText = replace(aText, colon, StringDecoder.decode(""));
			aText = replace(aText, lse, StringDecoder.decode(""));
			aText = replace(aText, lquest, StringDecoder.decode(""));
			aText = replace(aText, dquote, EMPTY);
			aText = replace(aText, ls, StringDecoder.decode(""));
			aText = replace(aText, gs, StringDecoder.decode(""));
			aText = replace(aText, pipe, EMPTY);
			return aText;	// return the cleaned up text
		}
	}


	/**
	 * Joins the tokens
	 * 
	 * @param aText
	 * @param aDelimiter
	 * @param aJoinWith
	 * @return
	 */
	public static String joinTokens(String aText, String aDelimiter, String aJoinWith) {

		if ((aText == null) || (aDelimiter == null)) {
			return EMPTY;
		}
		StringBuffer sb = new StringBuffer(aText.length());
		StringTokenizer st = new StringTokenizer(aText, aDelimiter);
		while (st.hasMoreTokens()) {
			sb.append(st.nextToken()).append(aJoinWith);
		}
		return sb.toString();
	}

	/**
	 * Tokenizes words by character positions
	 * 
	 * @param aContent
	 * @param isUseBreakIterator
	 * @return
	 */
	public static List<String> tokenizeWords(String aContent, boolean isUseBreakIterator ) {

		List<String> lList = new ArrayList<String>();
		if (aContent == null || aContent.isEmpty()) {
			return lList;
		}

		if (isUseBreakIterator) {
			BreakIterator lBreaker = BreakIterator.getWordInstance();
			lBreaker.setText(aContent);
			int lStart = lBreaker.first();
			int lEnd = lBreaker.next();
			while (lEnd != BreakIterator.DONE) {
				char lChar = aContent.charAt(lStart);
				
				if (Character.isLetterOrDigit(lChar)) {
					lList.add(aContent.substring(lStart, lEnd));
				}
				lStart = lEnd;
				lEnd = lBreaker.next();
			}
		} else {
			StringBuffer sb = new StringBuffer();
			for (int p = 0; p < aContent.length(); p++) {
				char lChar = aContent.charAt(p);
				if (Character.isLetterOrDigit(lChar)) {
					sb.append(lChar);
				} else {
					if (sb.length() > 0) {
						lList.add(sb.toString());
						sb.setLength(0);
					}
				}
			}
			if (sb.length() > 0) {
				lList.add(sb.toString());
			}
		}
		return lList;
	}

	/**
	 * Formats a given time with a fixed date pattern
	 * 
	 * @param aTime
	 * @return
	 */
	public static String formatDate2(long aTime) {

		try {
			return new SimpleDateFormat(StringDecoder.decode("")).format(new Date(aTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMPTY;
	}

	/**
	 * Uses dynamic programming: m x n matrix.
	 * 
	 * @param aStr1
	 * @param aStr2
	 * @return N - Levenshtein's distance
	 */
	public static int editDistance(String aStr1, String aStr2) {
		int len1 = aStr1.length();
		int len2 = aStr2.length();
		
		if (len1 == 0) {
			return len2;
		}
		if (len2 == 0) {
			return len1;
		}

		int[][]distance = new int[len1 + 1][len2 + 1];

		for (int i = 0; i <= len1; i++) {
			distance[i][0] = i;
		}

		for (int j = 0; j <= len2; j++) {
			distance[0][j] = j;
		}

		for (int i = 1; i <= len1; i++) {
			for (int j = 1; j <= len2; j++) {
				int lCost = (aStr1.charAt(i - 1) == aStr2.charAt(j - 1))?0:1;
				distance[i][j] = minOfThree(distance[i - 1][j] + 1, distance[i][j - 1] + 1, distance[i - 1][j - 1] + lCost);
			}
		}
		return distance[len1][len2];
	}

	/**
	 * Delete directory recursively
	 * 
	 * @param aPath
	 * @return
	 */
	public static boolean deleteRecursively(File aPath) {
		if (aPath.exists() == false) {
			return false;
		}
		if (aPath.isDirectory()) {
			String[] children = aPath.list();
			if (children == null) {
				return false;
			}
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(aPath, children[i]));
				if (success == false) {
					return false;
				}
			}
		}
		return aPath.delete();
	}

	/**
	 * Builds the options for the times of a day in 30 minute steps.
	 * 
	 * @param aSelectedValue A 24 HH MM value such as "1400" for 2 PM
	 * @return
	 */
	public static String buildTimeOptions(String aSelectedValue) {
		StringBuffer lOptions = new StringBuffer();
		int lMinsInterval = 30; // Minutes between two options

		for (int i = 0; i < 24; i++) {
			for (int j = 0; j < (60 / lMinsInterval); j++) {
				String h = padLeft(i + EMPTY, 2, '0');
				String m = padLeft(j * lMinsInterval + EMPTY, 2, '0');

				String lOptValue = h + m; // Option Value

				String lDisplayValue = formatTime(i, j * lMinsInterval);

				String lSelectedStr = EMPTY;
				if (aSelectedValue != null && lOptValue.equals(aSelectedValue)) {
					lSelectedStr = StringDecoder.decode("");
				}
				lOptions.append(StringDecoder.decode("")).append(lOptValue).append(StringDecoder.decode("")).append(lSelectedStr).append(StringDecoder.decode("")).append(lDisplayValue).append(StringDecoder.decode("")).append("\r\n");
			}
		}
		return lOptions.toString();
	}

	/* 
	 * Find the minimum of three numbers 
	 * 
	 * @param a
	 * @param b
	 * @param c
	 * @return
	 */
	public static int minOfThree(int a, int b, int c) {
		int mi = a;
		if (b < mi) {
			mi = b;
		}
		if (c < mi) {
			mi = c;
		}
		return mi;
	}

	/**
	 * Cleans up the text by applying a fixed set of regular expression
	 * replacements
	 * 
	 * @param aText
	 * @return
	 */
	public static String cleanText(String aText) {

		if ((aText == null) || aText.length() == 0) {
			return aText;
		}
		aText = aText.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		aText = aText.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		aText = aText.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
		aText = aText.replaceAll("", StringDecoder.decode(""));

		return aText;
	}

	/**
	 * Determines the first prime number starting at the argument.
	 * 
	 * @param aNum
	 * @return The first prime number not below the argument
	 */
	public static int nextPrime(int aNum) {

		for (int i = aNum; i < Integer.MAX_VALUE; i++) {
			if (isPrime(i)) {
				return i;
			}
		}
		return 3;
	}

	/**
	 * Formats a long value of number of bytes
	 * in a string
	 * 
	 * @param aBytes number of bytes
	 * @return The formatted size followed by its unit
	 */
	public static String formatByteSize(long aBytes) {
		
		DecimalFormat lFormat = new DecimalFormat(StringDecoder.decode(""));
		lFormat.setMaximumFractionDigits(2);
		if (aBytes < 1000) {
			return aBytes + StringDecoder.decode("");
		} else if (aBytes < 1000 * 1000) { // below a million: output in kilobytes
			return lFormat.format((double) aBytes /1024) + StringDecoder.decode("");
		} else if (aBytes < 1000 * 1000 * 1000)  { // below a billion: output in megabytes
			return lFormat.format((double) aBytes /(1024 * 1024)) + StringDecoder.decode("");
		}
		return lFormat.format((double) aBytes /(1024 * 1024 * 1024)) + StringDecoder.decode("");
	}

	/**
	 * Copies a file from one location to another, using the length
	 * of the original as the size to copy.
	 * 
	 * @param aOriginal The original file. Cannot be a directory
	 * @param aDuplicate The duplicate file. Cannot be a directory
	 * @throws IOException
	 */
	public static void copyFile(File aOriginal, File aDuplicate) throws IOException {

		copyFile(aOriginal, aDuplicate, aOriginal.length());
	}

	/**
	 * Replaces variables.
	 * 
	 * @param aContent The content
	 * @param aVars Table of variable names and values
	 * @return The string with variables replaced.
	 */
	public static String replaceVariables(String aContent, Hashtable<String, String> aVars) {
		return resolvePlaceholders(aContent, aVars, StringDecoder.decode(""));
	}

	/**
	 * Converts HTML to text
	 * 
	 * @param aText
	 * @param isInlineReplacement Pad spaces at the right location; results in
	 * text identical in position to preceding HTML
	 * @param isRemoveComments
	 * @return
	 */
	public static String htmlToText(String aText, boolean isInlineReplacement, boolean isRemoveComments) {

		if (isRemoveComments) {
			// It has comments in it - get out of them
			List<RegexMatch> matches = new ArrayList<RegexMatch>();
			RegexUtils.findAll(aText, StringDecoder.decode(""),matches);
			for (int p = matches.size()-1; p >= 0; p--) {
				RegexMatch tempMatch = matches.get(p);
				if (isInlineReplacement) {
					aText = aText.substring(0,tempMatch.getStart()) + padRight(EMPTY, tempMatch.getEnd() - tempMatch.getStart(), ' ') + aText.substring(tempMatch.getEnd());
				} else {
					aText = aText.substring(0,tempMatch.getStart()) + aText.substring(tempMatch.getEnd());
				}
			}
			if (isInlineReplacement) {
				aText = replaceWithOptions(aText, StringDecoder.decode(""), StringDecoder.decode(""), true);
				aText = replaceWithOptions(aText, StringDecoder.decode(""), StringDecoder.decode(""), true);
			} else {
				aText = replaceWithOptions(aText, StringDecoder.decode(""), EMPTY, true);
				aText = replaceWithOptions(aText, StringDecoder.decode(""), EMPTY, true);
			}
		}
		
		char[] lChars = aText.toCharArray();
		StringBuffer lSb = new StringBuffer(aText.length());
		StringBuffer temp = new StringBuffer(10);	// For storing chars until it is determined as to what to do with the stuff?
		int HTML_MAYBE = 0;			// '<' seen
		int HTML_PROBABLE = 1;		// '>' seen
		int HTML_COMMENT_MAYBE = 2;	// "<!-" seen
		int HTML_NOT = 4;			// plain text
		int HTML_YES_COMMENT = 5;	// inside a comment
		int HTML_COMMENT_BEGIN = 6;	// "<!" seen
		int HTML_COMMENT_ONE = 7;	// one '-' seen inside a comment
		int HTML_COMMENT_TWO = 8;	// two '-' seen inside a comment
		int HTML_NO_COMMENT = 9;	// '!' or '-' that does not start a comment
		
		int currentStage = HTML_NOT; // Not a HTML
		
		for (int p = 0; p <lChars.length; p++) {
			temp.append(lChars[p]);
			switch(lChars[p]) {
				case '!':
					if (currentStage == HTML_YES_COMMENT) {
						if (isInlineReplacement) {
							lSb.append(' ');
						}
					} else if (currentStage == HTML_MAYBE) {
						currentStage = HTML_COMMENT_BEGIN;
					} else {
						currentStage = HTML_NO_COMMENT;
					}
					break;
				case '-':
					if (currentStage == HTML_COMMENT_BEGIN) {
						currentStage = HTML_COMMENT_MAYBE;
					} else if (currentStage == HTML_COMMENT_MAYBE) {
						currentStage = HTML_YES_COMMENT;
						if (isInlineReplacement) {
							lSb.append(StringDecoder.decode(""));
						}
						temp.setLength(0);
					} else if (currentStage == HTML_YES_COMMENT) {
						if (isInlineReplacement) {
							lSb.append(' ');
						}
						currentStage = HTML_COMMENT_ONE;
					} else if (currentStage == HTML_COMMENT_ONE) {
						if (isInlineReplacement) {
							lSb.append(' ');
						}
						currentStage = HTML_COMMENT_TWO; 
					} else {
						currentStage = HTML_NO_COMMENT;
					}
					break;
				case '<':
					if (currentStage == HTML_YES_COMMENT) {
						if (isInlineReplacement) {
							lSb.append(' ');
						}
					} else {
						currentStage = HTML_MAYBE;
					}
					break;
				case '>':
					if (currentStage != HTML_YES_COMMENT) {
						if (currentStage == HTML_COMMENT_TWO) {
							if (isInlineReplacement) {
								lSb.append(' ');
							}
						} else {
							lSb.append('>');
						}
						temp.setLength(0);
						currentStage = HTML_PROBABLE;
					} else if (isInlineReplacement) {
						lSb.append(' ');
					}
					break;
				default:
					if (currentStage == HTML_NOT) {
						lSb.append(lChars[p]);
					} else if (currentStage == HTML_COMMENT_ONE) {
						currentStage = HTML_YES_COMMENT;
						if (isInlineReplacement) {
							lSb.append(' ');
						}
					} else if (currentStage == HTML_COMMENT_TWO) {
						currentStage = HTML_YES_COMMENT;
						if (isInlineReplacement) {
							lSb.append(' ');
						}
					} else if (currentStage == HTML_YES_COMMENT) {
						if (isInlineReplacement) {
							if (lChars[p] <= '\r') {
								lSb.append(lChars[p]);
							} else {
								lSb.append(' ');
							}
						}
					} else {
						currentStage = HTML_NOT;
						lSb.append(temp);
					}
					temp.setLength(0);
					break;
			}
		}
		if (isRemoveComments) {
			return htmlToText(lSb.toString(),isInlineReplacement);
		} else {
			return lSb.toString();
		}
	}

	/**
	 * Converts aEpildays to milliseconds via startOfDayMillis with the flag off.
	 * 
	 * @param aEpildays
	 * @return Number of milliseconds represented by aEpildays value
	 */
	public static long toMillis(int aEpildays) {
		return startOfDayMillis(aEpildays, false);
	}

	/**
	 * Returns the rows of the result set as a list of string arrays
	 * 
	 * @param aRS
	 * @param aColumnCount initial capacity of the returned vector
	 * @param isHeader
	 * @return
	 * @throws SQLException
	 */
	public static Vector<String[]> resultSetToRows(ResultSet aRS, int aColumnCount, boolean isHeader) throws SQLException {

		if (aRS == null) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
		}
		Vector<String[]> lRows = null;
		int lColumns;
		try {
			lColumns = aRS.getMetaData().getColumnCount();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		lRows = new Vector<String[]>(aColumnCount);
		if (isHeader) {
			String[] lCols = new String[lColumns];
			for (int i = 1; i <= lColumns; i++) {
				lCols[i-1] = aRS.getMetaData().getColumnName(i);
			}
			lRows.add(lCols);
		}
		while(aRS.next()) {
			String[] lCols = new String[lColumns];
			for (int i = 1; i <= lColumns; i++) {
				lCols[i-1] = aRS.getString(i);
			}
			lRows.addElement(lCols);
		}
		return lRows;
	}

	/**
	 * Copies a directory, passing true as the last flag to copyDirectoryWithPermissions
	 * 
	 * @param aOriginal
	 * @param aDuplicate
	 * @param aFilter
	 * @param isAppend
	 * @param aSizeToCheck
	 * @return
	 * @throws IOException
	 */
	public static int copyDirectory(File aOriginal, File aDuplicate, FileFilter aFilter, boolean isAppend, int aSizeToCheck) throws IOException {
		return copyDirectoryWithPermissions(aOriginal, aDuplicate, aFilter, isAppend, aSizeToCheck, true);
	}

	/**
	 * Formats the date and time with a full date and a short time.
	 * 
	 * @param aMillis
	 * @return A string version of date time; empty if formatting fails
	 */
	public static String formatDateTime(long aMillis){
		
		try {
			return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(new Date(aMillis));
		} catch (Exception e) {
		}
		return EMPTY;
	}

}
