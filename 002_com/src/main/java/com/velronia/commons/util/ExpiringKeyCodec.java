package com.velronia.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExpiringKeyCodec {

	public static long cutoffMillis = 0l;
	
	/**
	 * Returns the expiry date stored in the key as a number of days after
	 * 1 January 2010, or null if the key cannot be parsed.
	 */
	public Date getExpiryDate(String key){
		if (key == null){
			return null;
		}
		
		Tokenizer tokenizer = parseKey(key);
		if (tokenizer == null){
			return null;
		}
		
		try {			
			int numDays = Integer.parseInt(tokenizer.token(3));
			if (numDays==0){
				return getNeverExpiryDate();
			}
			GregorianCalendar g = getEpochCalendar();
			g.add(Calendar.DATE, numDays);
			return g.getTime();
		} catch (Exception ex){
		}		
		return null;
	}

	private GregorianCalendar getEpochCalendar() {
		return new GregorianCalendar(2010, Calendar.JANUARY, 1);
	}
	
	public Date getNeverExpiryDate(){
		return new GregorianCalendar(2222, Calendar.FEBRUARY, 1).getTime();
	}
	
	/**
	 * Retrieves a two digit number, at the given offset from the segment number
	 * 
	 * @param key
	 *            The cypher.
	 * @param offset
	 *            The offset of the two digits in the key's second segment.
	 * @return An integer value between 0 and 99 inclusive, or -1 if a problem.
	 **/
	public int getSegmentNumber(String key, int offset) {
		Tokenizer tokenizer = parseKey(key);
		if (tokenizer == null){
			return -1;
		}

		key = tokenizer.token(1);
				
		if (key.length() < offset + 2) {
			return -1;
		}

		try {
			return Integer.parseInt(key.substring(offset, offset + 2));
		} catch (Exception ex) {
		}
		return -1;
	}
	
	/**
	 * @param aDate
	 * @return The number of days between 1 January 2010 and the given date,
	 * padded to six digits
	 */
	public String encodeDate(Date aDate){
		long numDays = FileUtil2.daysBetween(getEpochCalendar().getTime(), aDate, false);
		return FileUtil2.padLeft(numDays + "", 6, '0');
	}

	private int parseSerial(String key) {
		if (key == null){
			return 0;
		}

		Tokenizer tokenizer = parseKey(key);
		if (tokenizer == null){
			return 0;
		}
		if (tokenizer.token(5).length() < 6) {
			return 0;
		}

		try {
			return Integer.parseInt(tokenizer.token(5).substring(2, 6));
		} catch (Exception ex) {
		}
		return 0;
	}
	
	private void appendSegments(String keyType,	String dateRange, int serial, int numLoops,
			String noise, StringBuffer segment13, StringBuffer segment35, StringBuffer segment57){
		String plain = keyType + dateRange + FileUtil2.padLeft(serial + "", 3, '0')+ numLoops + noise;
		String encoded = FileUtil2.encodeText(plain);
		dateRange = FileUtil2.hashWithKey(numLoops + unnamed.M.B("") + serial + FileUtil2.encodeText(dateRange) + keyType + noise, keyType);
				
		String segment13Val = FileUtil2.hashWithKey(plain, keyType);
		String segment35Val = FileUtil2.hashWithKey(encoded, keyType );
		segment13.append(segment13Val);
		segment35.append(segment35Val);
		segment57.append(dateRange);		
	}
	
	/**
	 * @param dateRange
	 * @param cutOffDays
	 * @return The number of days between 1 January 2010 and the given date,
	 * plus cutOffDays, padded to six digits
	 */
	public String encodeDateOffset(Date dateRange, int cutOffDays){
		long numDays = FileUtil2.daysBetween(getEpochCalendar().getTime(), dateRange);
		numDays += cutOffDays;
		return FileUtil2.padLeft(numDays + "", 6, '0');
	}
	
	/**
	 * @param keyType
	 * @param serial
	 * @param dateRange
	 * @param numLoops
	 * @param noise
	 * @return
	 */
	public String generateKey(String keyType, int serial, Date dateRange, int numLoops, String noise) {
		String dateStr = FileUtil2.formatDate(dateRange);
		String key = buildKey(keyType, dateStr +"", serial, dateRange, numLoops, noise, true);
		// Update Serial
		if (!System.getProperty(unnamed.M.B(""), unnamed.M.B("")).equalsIgnoreCase(unnamed.M.B("")) ||
				!keyType.equalsIgnoreCase(unnamed.M.B(""))){
			return key;
		}
		Tokenizer tokenizer = new Tokenizer(key, "");
		if (tokenizer.size() != 6){
			return key;
		}
		String sSerial = tokenizer.token(3);
		int serialNum = FileUtil2.parseIntSafe(sSerial);
		serialNum++;
		sSerial = FileUtil2.padLeft(serialNum + "", 6, '0');
		key = tokenizer.token(0) + "" + tokenizer.token(1) + "" + tokenizer.token(2) + "" + 
		sSerial + "" + tokenizer.token(4) + "" + tokenizer.token(5);
		return key;
	}
	
	private String extractSegment(String key, int numLoops){
		if (key == null){
			return null;
		}
		
		Tokenizer tokenizer = parseKey(key);
		if (tokenizer == null){
			return null;
		}
				
		if (tokenizer.token(1).length() < numLoops + 2) {
			return null;
		}
		
		return tokenizer.token(1).substring(0, numLoops);
	}
	
	private Tokenizer parseKey(String key) {
		Tokenizer tokenizer = new Tokenizer(key, "");		
		if (tokenizer.size() != 6){
			return null;
		}
		return tokenizer;
	}

	/**
	 * Build a key using the given parameters.
	 * @param keyType 
	 * @param dateRange
	 * @param serial
	 * @param dateRange2
	 * @param numLoops
	 * @param noise
	 * @param isNext
	 * @return a key based on given parameters
	 */
	public String buildKey(String keyType,
			String dateRange,
			int serial,
			Date dateRange2,
			int numLoops,
			String noise,
			boolean isNext){
		
		StringBuffer segment13 = new StringBuffer();
		StringBuffer segment35 = new StringBuffer();
		StringBuffer segment57 = new StringBuffer();
		StringBuffer key = new StringBuffer(); // Full key
		
		appendSegments(keyType, dateRange, serial, numLoops, noise, segment13, segment35, segment57);

		String strDate = null;
		if (dateRange2 == null)
			strDate = unnamed.M.B("");
		else {
			strDate = encodeDateOffset(dateRange2, isNext ? 0 : +1);
		}
		key.append(segment13).append( "" ).append(noise).append(FileUtil2.padLeft(numLoops + "", 2, '0')) 
		.append("").append(segment35).append("").append(strDate).append("").append(segment57).
		append(unnamed.M.B("")).append(FileUtil2.padLeft(serial + "", 4, '0'));
		return key.toString().toUpperCase(); // Return uppercase		
	}
	
	
	/**
	 * @param cipherText
	 * @param productCode
	 * @param secretKey value used to compute the expected segments; replaced by the
	 * formatted expiry date for expiring keys.
	 * @param numLoops
	 * @return Whether or not the given cipherText is valid
	 */
	public boolean validateKey(String cipherText, String productCode, String secretKey, int numLoops) {				
		Tokenizer tokenizer = parseKey(cipherText);
		if (tokenizer == null) {
			return false;
		}
		int cutOffDays = -1;
		try {
			cutOffDays = Integer.parseInt(tokenizer.token(3));
			Date expiryDate = getExpiryDate(cipherText);
			if (productCode.equals(unnamed.M.B("")) || productCode.equals(unnamed.M.B("")) || productCode.equals(unnamed.M.B(""))){
				if (tokenizer.size() == 6){
					cipherText = tokenizer.token(0) + "" + tokenizer.token(1) + "" + tokenizer.token(2) + unnamed.M.B("") + tokenizer.token(4) + "" + tokenizer.token(5);
				}
			} else {
				if (cutOffDays > 0 ){
					if (expiryDate.getTime() < System.currentTimeMillis()) {
						return false;
					} else {						
						if ((cutoffMillis > 0) && (cutoffMillis < System.currentTimeMillis())){
							if (tokenizer.token(1).equals(unnamed.M.B("")) ){
								return false;
							}
						}
					}
					secretKey = FileUtil2.formatDate(expiryDate);
				}
			}
													
		} catch (Exception ex) {
			return false;
		}
			
		StringBuffer segment13 = new StringBuffer();
		StringBuffer segment35 = new StringBuffer();
		StringBuffer segment57 = new StringBuffer();
		
		appendSegments(productCode, secretKey, parseSerial(cipherText), getSegmentNumber(cipherText, numLoops), 
				extractSegment(cipherText, numLoops), segment13, segment35, segment57);
		
		
		if ( (System.getProperty(unnamed.M.B(""), null) != null) 
				&& (System.getProperty(unnamed.M.B(""), null).equalsIgnoreCase(unnamed.M.B("")))){
			System.out.println(unnamed.M.B("") + segment13 + unnamed.M.B("") + segment35 +
					unnamed.M.B("") + segment57);
		}
		
		
		if (tokenizer.tokenOrDefault(0, unnamed.M.B("")).equalsIgnoreCase(segment13.toString()) && 
				tokenizer.tokenOrDefault(2, unnamed.M.B("")).equalsIgnoreCase(segment35.toString()) &&
				tokenizer.tokenOrDefault(4, unnamed.M.B("")).equalsIgnoreCase(segment57.toString())){			
			return true;
		}
		
		return false;
	}

	public static void main(String args[]) {
		ExpiringKeyCodec codec = new ExpiringKeyCodec();
				
		String key = codec.buildKey(unnamed.M.B(""), unnamed.M.B(""), 1, null, 1, unnamed.M.B(""), false);
		String thirty = codec.generateKey(unnamed.M.B(""), 1, new Date(System.currentTimeMillis() + 30l * 24 * 3600 * 1000), 1, unnamed.M.B(""));
		String cutOff = codec.generateKey(unnamed.M.B(""), 1, new Date(System.currentTimeMillis() - 30l * 24 * 3600 * 1000), 1, unnamed.M.B(""));

		System.out.println( unnamed.M.B("") + key);
		System.out.println( unnamed.M.B("") + thirty);

		if ( codec.validateKey(key, unnamed.M.B(""), unnamed.M.B(""), 4) ){
			 System.out.println( unnamed.M.B("") );
		} else {
			 System.out.println( unnamed.M.B("") );
		}

		if ( codec.validateKey(thirty, unnamed.M.B(""), unnamed.M.B(""), 4) ){
			 System.out.println( unnamed.M.B("") + codec.getExpiryDate(thirty));
		} else {
			 System.out.println( unnamed.M.B("") );
		}

		if ( !codec.validateKey(cutOff, unnamed.M.B(""), unnamed.M.B(""), 4) ){
			 System.out.println( unnamed.M.B("") );
		}
	}

}
