package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import unnamed.StringDecoder;

public class FileUtils {

	public static final long BYTES_PER_KB = 1024;

	public static final long MILLIS_PER_HOUR = 3600000;

	public static final long BYTES_PER_TB = BYTES_PER_KB * BYTES_PER_KB * BYTES_PER_KB * BYTES_PER_KB;

	private static final int NOT_FOUND = -1;
	
	public static final String EMPTY = "";

	public static String trimTrailingWhitespace(String s) {
	    if (s == null) {
	        return null;
	    }
	    int len = s.length();
	    int st = 0;
	    while ((st < len) && Character.isWhitespace(s.charAt(len - 1))) {
	        len--;
	    }
	    return s.substring(st, len);
	}    




	public static String joinInts(int[] array, String separator){
		StringBuffer sb = new StringBuffer(1024);
		
		if (array == null)
			return EMPTY;
		
		boolean firstTime = true;
		for(int index=0; index<array.length; index++){
			if (!firstTime)
				sb.append(separator);
			sb.append(array[index]);
			firstTime = false;
		}
		return sb.toString();
	}
	
	public static String renderTemplate(String file, Hashtable<String, String> h){
		StringWriter sw = new StringWriter(1024);
		PrintWriter pw = new PrintWriter(sw, true);
		printFileLines(pw, file, h);
		
		return sw.toString();
	}

	public static String normalizeString(String s){
		return cleanString(s, false);
	}
	
	public static String escapeRegex(String s){
		String firstMatch = RegexUtils.firstMatch(s, StringDecoder.decode(""));
		return firstMatch;
	}
	
	public static byte[] readFileBytes(String absFilenameIn) throws IOException,FileNotFoundException{
		return readFileBytes(new File(absFilenameIn));
	}
	
	
	/**
	 * Tests whether the string resolves to an IPv6 address.
	 * @param ipAddress
	 * @return true for an IPv6 address; false otherwise or on any error
	 */
	public static boolean isIpv6Address(String ipAddress) {        
        if(ipAddress == null || ipAddress.length() ==0){
                return false;
        }        
        try {
            InetAddress addr = InetAddress.getByName(ipAddress);
            if ( !(addr instanceof Inet6Address)) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
 
        return true;
    }	

	public static String generateUuid(){
		return UUID.randomUUID().toString();
	}	
	
	
	/**
	 * Convert backward slashes to forward slashes
	 * @param s
	 * @return
	 */
	public static String toForwardSlashes(String s) {
		if (s == null){
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for(int k=0; k<s.length(); k++){
			if (s.charAt(k) == '\\'){
				sb.append('/');
			}
			else {
				sb.append(s.charAt(k));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Replaces character entities such as &amp;nbsp; with spaces. Only entities recognised by
	 * {@link ReservedNames} are replaced; anything else is copied unchanged.
	 * <p>
	 * If preserveEntityCharacters is true, each entity is replaced by a single space. Otherwise it is
	 * replaced by as many spaces as the entity has characters, so the length of the string is kept.
	 */
	public static String decodeEntities(String s, boolean preserveEntityCharacters){
			
		int ch_idx;
		char toks[] = s.toCharArray();
		int len = s.length();
		StringBuffer buff = new StringBuffer(len);
		StringBuffer token = new StringBuffer(10);
		int expectingSemiColon = 0;
		int gettingTokenName = 1;
		int currentState = expectingSemiColon;
		int maxLength = ReservedNames.getMaxLength();
		
		for(ch_idx = 0; ch_idx < len; ch_idx++){
			
			switch(toks[ch_idx]){
				
				// Do not append the '&' yet. If an entity follows, the '&' is dropped with it.
				case '&':
					if (currentState == expectingSemiColon){

						// Found an '&'; start collecting the token name.
						currentState = gettingTokenName;
						
						// Empty the buffer so we can add our new token
						token.setLength(0);			
						token.append('&');

						}
					else {					
						// while collecting a token, we found another '&'
						buff.append(token);		// append what was collected so far
						token.setLength(0);		// empty the token buffer
						buff.append('&');		// go ahead and append the new one
			}				
					break;
					
				case ';':
					// Ended capturing the entity 
					if (currentState == gettingTokenName){

						if (token.length() <= maxLength && ReservedNames.isReserved(token.toString() + StringDecoder.decode(""))){							
							if (preserveEntityCharacters){
								buff.append(' ');       // a single space for the whole entity
							}
							else{
								buff.append(padRight("", token.length() + 1, ' '));       // one space per entity character
							}
							
								token.setLength(0);

							currentState = expectingSemiColon;
						}
						else{
							buff.append(token).append(';');	// Add whatever we had collected so far like &ab
							token.setLength(0);    // get ready for the next token.
							currentState = expectingSemiColon;
						}
					}	
					else if (currentState == expectingSemiColon){
						buff.append(toks[ch_idx]);		// non-entity, non-special character
					}
					break;

				default:
				
					if (currentState == expectingSemiColon){
						buff.append(toks[ch_idx]);		// non-entity, non-special character
					}
					else if (currentState == gettingTokenName){
						
						if (token.length() < maxLength){
							token.append(toks[ch_idx]);
						}
						else if (token.length() >= maxLength){
							// too long to be an entity: copy it unchanged
							buff.append(token).append(toks[ch_idx]);
							token.setLength(0);
							currentState = expectingSemiColon;
						}
					}
					break;
			}
		}

		// a token without a closing semi-colon at the end is copied unchanged
		if (currentState == gettingTokenName && token.length() > 0){
			buff.append(token);
		}
		
		return buff.toString();
		
	}

	public static long getDirectorySize(File f, FilenameFilter filter){
		return latestModified(f, filter, Integer.MAX_VALUE);
	}
	
	public static boolean appendToFile(File f, String s){
		FileWriter fw;
		PrintWriter out;
		
		try {
			fw = new FileWriter(f, true);
			out = new PrintWriter(new BufferedWriter(fw));
			out.write(s);
			out.flush();
			out.close();
			fw.close();
		} 
		catch (IOException e) {
			LoggingFW.log(40000, EMPTY, e.getMessage());
			return false;
		}
		return true;
	}

	public static String formatTimestampLocal(long timestamp){
		
		timestamp = timestamp + TimeZone.getDefault().getRawOffset();

		SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
		return sdf.format(new Date(timestamp)) + StringDecoder.decode(""); 
	}
	
	/**
	 * Writes a byte array to a file
	 * @param file file object
	 * @param buff byte array that must be saved to the file
	 * @return true if successful; false otherwise
	 */
	public static boolean writeBytesToFile(File file, byte buff[]){
		return writeBytesToFile(file, buff, false);
	}

	/**
	 * List dates included between the strings passed as arguments. The returned list includes the start and the end date.
	 * @param start
	 * @param end
	 * @return
	 */
	public static List<String> listDatesBetween( String start, String end){
		long startTs = FileUtils.parseDateOrDefault(start, new Date()).getTime();
		long endTs = FileUtils.parseDateOrDefault(end, new Date()).getTime();
		List<String> list = new ArrayList<String>();
		list.add(start);
		if (endTs <= startTs){
			return list;
		}
		int counter = 1;
		String dateStr = ""; 
		while (counter < 100000000){
			startTs = startTs + 86400000; // i.e. 1000 * 60 * 60 * 24
			dateStr = formatDateYmd(new Date(startTs));
			list.add(dateStr);
			if (dateStr.equals(end)){
				break;
			}
			counter++;
		}
		
		return list;
	}

	public static String reverseCharShift(String input){
		StringBuffer sb = new StringBuffer();
		for (int j=input.length()-1; j>=0; j--){
			if (input.charAt(j)=='1'){
				sb.append('\u00d0');
			}
			else if ((input.charAt(j) >= '0' && input.charAt(j) <= 'z') && (input.charAt(j) != '0'))
				sb.append((char) (input.charAt(j) - 1));
			else
				sb.append(input.charAt(j));
		}
		return sb.toString();
	}

	public static long getMonthStartMillis(int add, boolean slowWay){

		GregorianCalendar gc = new GregorianCalendar();
		gc.set(Calendar.DATE, 1);
		
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		
		if (add != 0){
			gc.add(GregorianCalendar.MONTH, add);
		}
		long quickVal = gc.getTimeInMillis();
		long slowVal = getMonthBoundaryMillis(add, slowWay);
		
		if (quickVal != slowVal){
			LoggingFW.log(10000, EMPTY, 
					StringDecoder.decode("") + formatDateTime(slowVal) + StringDecoder.decode("") + formatDateTime(quickVal));
		}
		
		return quickVal;
	}
	
	/**
	 * Generates soundex
	 * @param word
	 * @param length length of soundex string without spaces
	 * @return
	 */
	public static String soundex(String word, int length){

		char chars[] = word.toUpperCase().toCharArray();
		char first = chars[0];
		char code = 0;
		
		int index, index2;
		for (index = 0; index < chars.length; index++){

			switch(chars[index]){
				
				case 'B':
				case 'F':
				case 'P':
				case 'V':
					code = '1';
					break;
				case 'C':
				case 'G':
				case 'J':
				case 'K':
				case 'Q':
				case 'S':
				case 'X':
				case 'Z':
					code = '2';
					break;
				case 'D':
				case 'T':
					code = '3';
					break;
				case 'L':
					code = '4';
					break;
				case 'M':
				case 'N':
					code = '5';
					break;
				case 'R':
					code = '6';
					break;
				case 'A':  // fall through for vowels
				case 'E':
				case 'I':
				case 'O':
				case 'U':				
				default:
					code = '0';
			}

			chars[index] = code;
		}

		// Step 2: after the first letter, append each code that is not 0 and differs from the last code kept
		StringBuffer buff = new StringBuffer(10);
		buff.append(first);
		char previous = chars[0];
		
		for(index2 = 1; index2 < chars.length; index2++){
			
			if (chars[index2] == '0' || chars[index2] == previous) continue;
			buff.append(previous = chars[index2]);
		}

		// Step 3: Pad with 0s if min size not met & cap at maximum size
		for(index = buff.length(); index<length; index++) {
			buff.append('0');
		}
	
		return buff.toString().substring(0, length);
		
	}

	public static String padRight(String s, int n, char padChar) {

		if (s == null)
			s = EMPTY;

		if (s.length() >= n)
			return s;

		char chars[] = new char[n];
		for (int index1 = 0; index1 < n; index1++) {
			if (index1 < s.length()) {
				chars[index1] = s.charAt(index1);
			} else {
				chars[index1] = padChar;
			}
		}

		return new String(chars);
	}

	public static String toCharCodes(String s){
		StringBuffer sb = new StringBuffer();
		for (char c : s.toCharArray()){
			sb.append(StringDecoder.decode("")).append((int)c).append(StringDecoder.decode(""));
		}
		return sb.toString();
	}	

	public static String transformBytesToString(String s){
		byte[] reversed = reverseBytes(s.getBytes());
		return new String(reversed);
	}

	public static String escapeChar(String in, char charToEscape, char escapeChar){
		
		if (in == null)
			return EMPTY;
		
		StringBuffer sb = new StringBuffer(in.length() + 10);
		for(int j=0;j<in.length();j++){
			if (in.charAt(j) == charToEscape){
				sb.append(escapeChar).append(in.charAt(j));
			}
			else{
				sb.append(in.charAt(j));
			}
		}
		return sb.toString();
	}
	
	public static String timestampWithSeparator(String separator){
		GregorianCalendar gc = new GregorianCalendar();
		StringBuilder retVal = new StringBuilder();		
		if (separator == null || separator.length() == 0){
			retVal.insert(0, zeroPad(gc.get(Calendar.HOUR), 2)).append(zeroPad(gc.get(Calendar.MINUTE), 2));
			retVal.append(zeroPad(gc.get(Calendar.SECOND), 2)).append(StringDecoder.decode(""));
			retVal.append(zeroPad(gc.get(Calendar.MILLISECOND), 3)); 
		}
		else{
			retVal.insert(0, zeroPad(gc.get(Calendar.HOUR), 2)).append(separator);
			retVal.append(zeroPad(gc.get(Calendar.MINUTE), 2)).append(separator);
			retVal.append(zeroPad(gc.get(Calendar.SECOND), 2)).append(separator); 
			retVal.append(zeroPad(gc.get(Calendar.MILLISECOND), 3)); 
		}
		return retVal.toString();
	}
	
	public static String formatDateMillis(long timestamp){
		
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
			return sdf.format (new Date(timestamp));
		}
		catch (Exception e){
			e.printStackTrace();
			return EMPTY; 
		}
	}
	
	
	public static void copyFileRange(File fIn, File fOut, long offset, long length) throws IOException{
		
		FileInputStream fis = new FileInputStream(fIn);
		FileOutputStream fos = new FileOutputStream(fOut);

	    FileChannel src = fis.getChannel();
	    FileChannel dest = fos.getChannel();

	    long size = length <= 0 ? fIn.length() : length;
	    long bytesTransferred;
	    
	    while((size > 0)){

	    	bytesTransferred = src.transferTo(offset, size, dest);
	    	if (bytesTransferred <= 0){
	    		break; // end of the source reached
	    	}
			size = size - bytesTransferred; // Adjust the remaining size by the bytes transferred
			offset = offset + bytesTransferred;
	    }

	    src.close();
	    dest.close();
	    fis.close();
	    fos.close();
	}
		
	/**
	 * Parse string representing time of day in hhmm format and return that time today in milliseconds.
	 * If the string is not any good, 0 is returned.
	 * 
	 * @param timeString
	 * @return
	 */
	public static long parseTimeOfDay(String timeString){
		
		// Parse time string. 
		if (timeString == null || timeString.length() != 4){
			return 0;
		}
		
		int hour = parseIntOrDefault2(timeString.substring(0, 2), -1);
		int minute = parseIntOrDefault2(timeString.substring(2, 4), -1);
		
		if (hour < 0 || hour > 23 || minute < 0 || minute > 59){
			return 0;			
		}
		
		long dateTodayAtMidnight = getTodayStartMillis();

		long startTime = dateTodayAtMidnight + hour * MILLIS_PER_HOUR + minute * 60000;

		return startTime;
	}
	
	public static String replaceRange(String in, int start, int end, String replace){
		if (in == null || in.isEmpty())
			return in;

		if (in.length() < start){
			return in;
		}
		else if (in.length() < end){
			return in.substring(0, start) + replace;
		}
		else{
			String part1 = in.substring(0, start);
			String part3 = in.substring(end);  
			return part1 + replace + part3;
		}
	}
	
	public static String cleanString(String s, boolean isUpperCase) {
		return collapseWhitespace(s, isUpperCase, false);
	}

	/**
	 * Formats a double with a fixed decimal pattern
	 * @param input
	 * @return
	 */
	public static String formatDecimal2(double input) {

		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();

		df.applyPattern(StringDecoder.decode(""));

		return df.format(input); 
		
	}

	public static void copyFile(File fIn, File fOut, long offset) throws IOException{
		long size = offset <= 0 ? fIn.length() : offset;
		copyFileRange(fIn, fOut, 0, size);	
	}
	
	public static double getMemoryUsagePercent(){
		 long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		 long total = Runtime.getRuntime().maxMemory();
		 return (100 - (100 * (total - used) / total));
	}	
	
	public static String generateUniqueId2() {
		int x = randomInRange(10, 15);
		String random = randomAlphanumeric(x);
		String pass = fingerprint(random, StringDecoder.decode(""));
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(x).append(random).append(pass);
		
		return sb.toString();
	}

	public static String stripNonAlphanumeric(String in){
		StringBuffer sb = new StringBuffer(512);
		char[] chars = in.toCharArray();
		for(int i=0; i<in.length(); i++){
			if ((chars[i] >= '0' && chars[i] <= '9') || 
				(chars[i] >= 'a' && chars[i] <= 'z') ||
				(chars[i] >= 'A' && chars[i] <= 'Z') ){
				sb.append(chars[i]);
			}
			else{
				sb.append("");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the substring before the first occurrence of a delimiter. The delimiter is not included in the 
	 * returned string. If the delimiter is not found in the input string, the input string is returned.
	 * 
	 * @param separatorChar
	 * @param str
	 * @return
	 */	
	public static String substringBefore(final char separatorChar, final String str) {
		
		if (str == null) {
			return null;
		}
		
		final int pos = str.indexOf(separatorChar);
		
		if (pos == NOT_FOUND) {
			return str;
		}
		
		return str.substring(0, pos);
		
	}
	
	public static int parseIntOrDefault2(String input, int defaultValue){
		
		if (input == null || input.isEmpty())
			return defaultValue;
		
		try{
			int value = Integer.parseInt(input);
			return value;
		}
		catch (NumberFormatException nfe){
			return defaultValue; 
		}
	}
	
	/**
	 * Parses a date in yyyyMMdd format.
	 * 
	 * @param date
	 * @return Date object created at 12 am
	 * 
	 * @throws InvalidInputException if the date is null, not 8 characters long or not numeric
	 */
	public static Date parseDateYyyyyMMdd(String date) throws InvalidInputException{
		if (date == null || date.length() != 8){
			throw new InvalidInputException(new StringBuilder(StringDecoder.decode("")).append(date).toString());
		}
		
		// Try to parse the year, month & day.
		int year, month, day;
		try{
			year = Integer.parseInt(date.substring(0, 4));
			month = Integer.parseInt(date.substring(4, 6)) -1;
			day = Integer.parseInt(date.substring(6, 8));
		}
		catch (NumberFormatException nfe){
			throw new InvalidInputException(new StringBuilder(date).append(StringDecoder.decode("")).toString());
		}	
		
		GregorianCalendar gc = null;
		try{
			gc = new GregorianCalendar(year, month, day);
		}
		catch (Exception e){
			throw new InvalidInputException(new StringBuilder(date).append(StringDecoder.decode("")).toString());
		}

		return gc.getTime();
	}
	
	public static int countChar(String input, char target){
		
		if (input == null || input.isEmpty())
			return 0;
		
		int count = 0;
		for (char theChar : input.toCharArray()){
			if (target == theChar) 
				count++;
		}
		
		return count;
		
	}
	
	public static String replaceVariables(String page, Map<String,String> params) throws IOException{
		String retVal = httpPost (page, params, 0);
		return retVal;
	}
	
	public static File getAncestorFile(File file, int howManyUp){
		
		if (file.isFile()){
			file = file.getParentFile();			
		}
		
		for(int j=0; j<howManyUp; j++){
			file = file.getParentFile();
			if (file == null){
				return null;
			}
		}
		
		return file;
	}
	
	/**
	 * Places the string on the system clipboard.
	 * 
	 * @param v
	 * @return true if a system clipboard was available; false otherwise
	 */
	public static boolean copyToClipboard(String v){

		StringSelection stringSelection = new StringSelection (v);
		Clipboard clipboard;

		if ((clipboard = Toolkit.getDefaultToolkit().getSystemClipboard()) != null)
		{
			clipboard.setContents (stringSelection, new ClipboardOwner() {
				@Override
				public void lostOwnership(Clipboard clipboard_, Transferable contents) {
				}
			});
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Get date string offset by a specified number of days from today. 
	 * @param days Offset integer.
	 * @return Date string in yyyyMMdd format. 
	 */
	public static String getDateStringOffsetDays(int days){
		
		GregorianCalendar gc = new GregorianCalendar();
		
		if (days != 0){
			gc.add(Calendar.DATE, days);
		}
		
		return Integer.toString(gc.get(Calendar.YEAR)) + zeroPad(gc.get(Calendar.MONTH)+1, 2) + zeroPad(gc.get(Calendar.DATE), 2);
	}
	

	
	/**
	 * Formats the timestamp; returns an empty string on failure.
	 *   
	 * @param timestamp 
	 * @return
	 */
	public static String formatDateMillisSafe(long timestamp){
		
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
			return (sdf.format (new Date(timestamp)));
		}
		catch (Exception e){
			e.printStackTrace();
			return EMPTY; 
		}
	}	
	
	
	/**
	 * Lists the addresses of all local network interfaces.
	 * @return the addresses, or null if the interfaces cannot be read
	 */
	public static String[] getLocalIpAddresses(){
	    List<String> list = new ArrayList<String>(10);
	    try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
			    NetworkInterface current = interfaces.nextElement();
			    Enumeration<InetAddress> addresses = current.getInetAddresses();
			    while (addresses.hasMoreElements()) {
			    	InetAddress iAdd = addresses.nextElement();
			        list.add(iAdd.getHostAddress());
			    }
			}
		} 
	    catch (SocketException e) {
	    	return null;
		}
	    return list.toArray(new String[1]);
	}	
	
	public static String replaceWithOptions(String text, String matchThis, String replaceWithThis, boolean matchCase){
		return replaceOccurrences(text, matchThis, replaceWithThis, matchCase, false);
	}
	
	
}
