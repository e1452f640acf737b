/*
 * Looks up a value on a remote HTTP service and reads one string field from its JSON reply, and
 * also offers regex-based slicing helpers and two fixed chains of text replacements. queryField
 * builds the request URL, fetches the raw bytes through FileUtils, walks a fixed path through the
 * parsed JSON to the first record and returns one field, optionally HTML-unescaped. JSON and
 * encoding failures reach callers only as VelroniaException. main starts runQueryLoop, which reads
 * lookup values from input and calls queryField six times for each one. No instance state is kept,
 * so the methods can be called in any order.
 */
package com.velronia.commons.remote;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class queries a remote service and reads a field from its JSON response
 */
public class RemoteQueryClient {
	public final static String TOKEN_1 = "";
	public final static String TOKEN_2 = "";
	public final static String TOKEN_3 = "";
	public final static String TOKEN_4 = "";
	public final static String TOKEN_5 = "";
	public final static String TOKEN_6 = "";
	public final static String TOKEN_7 = "";
	public final static String TOKEN_8 = "";
	private static final String TOKEN_9 = "";
	public final static String TOKEN_10 = "";
	public final static String TOKEN_11 = "";
	public final static String TOKEN_12 = "";
	public final static String TOKEN_13 = "";
	public final static String TOKEN_14 = "";
	public final static String TOKEN_15 = "";
	public final static String TOKEN_16 = "";
	public final static String TOKEN_17 = "";
	public final static String TOKEN_18 = "";
	public final static String TOKEN_19 = "";
	public final static String TOKEN_20 = "";
	public final static String TOKEN_21 = "";
	public final static String TOKEN_22 = "";
	public final static String TOKEN_23 = "";
	public final static String TOKEN_24 = "";
	public final static String TOKEN_25 = "";
	public final static String TOKEN_26 = "";
	public final static String TOKEN_27 = "";
	public final static String TOKEN_28 = "";
	public final static String TOKEN_29 = "";
	public final static String TOKEN_30 = "";
	public final static String TOKEN_31 = "";
	public final static String TOKEN_32 = "";
	public final static String TOKEN_33 = "";
	public final static String TOKEN_34 = "";
	public final static String TOKEN_35 = "";
	public final static String TOKEN_36 = "";
	public final static String TOKEN_37 = "";
	public final static String TOKEN_38 = "";
	public final static String TOKEN_39 = "";
	public final static String TOKEN_40 = "";
	public final static String TOKEN_41 = "";
	public final static String TOKEN_42 = "";
	public final static String TOKEN_43 = "";
	public final static String TOKEN_44 = "";
	public final static String TOKEN_45 = "";
	public final static String TOKEN_46 = "";
	public final static String TOKEN_47 = "";
	public final static String TOKEN_48 = "";
	public final static String TOKEN_49 = "";
	public final static String TOKEN_50 = "";
	public final static String TOKEN_51 = "";
	public final static String TOKEN_52 = "";
	public final static String TOKEN_53 = "";
	public final static String TOKEN_54 = "";

	/**
	 * Slices two characters out of the first regex match, taking indexes 4 and 5; for example, a
	 * match of "ABCDEFG" yields "EF".
	 */
	public String extractCode(String str){

		str = RegexUtils.firstMatch(str, unnamed.M.B(""));
		// Requiring at least six characters keeps substring(4, 6) in bounds, so a short match
		// returns an empty string instead of throwing.
		if (str.length() < 6) return "";
		
		// Return the characters at positions 4 and 5
		return str.substring(4, 6);
	}

	/**
	 * Slices indexes 1 and 2 out of the first regex match; for example, a match of "ABCDEFG"
	 * yields "BC".
	 */
	public String extractPrefix(String str){

		str = RegexUtils.firstMatch(str, unnamed.M.B(""));
		// The same six-character minimum as in extractCode applies here, so a five-character match
		// also returns an empty string.
		if (str.length() < 6) return "";
		
		// Return the characters at positions 1 and 2
		return str.substring(1, 3);
	}

	private void runQueryLoop(){
		
		String userName = unnamed.M.B("");
		
		String in;
		// Keeps reading lookup values until the input equals the terminating value, compared
		// ignoring case; each value is then used for every query in the loop body.
		while(!((in = FileUtils.readInput(unnamed.M.B(""), unnamed.M.B(""))).equalsIgnoreCase(unnamed.M.B("")))){
			try {
				// The six calls pass identical arguments, and each one performs its own remote
				// fetch and parse.
				String out = queryField(in, "", true);
				String merch_state = queryField(in, "", true);
				String merch_id = queryField(in, "", true);
				String merch_name = queryField(in, "", true);
				String merch_pattern = queryField(in, "", true);
				String pattern_desc = queryField(in, "", true);
				
				System.out.println(unnamed.M.B("") + in);
				System.out.println(unnamed.M.B("") + userName);
				System.out.println(unnamed.M.B("") + merch_state);
				System.out.println(unnamed.M.B("") + out);
				System.out.println(unnamed.M.B("") + merch_id);
				System.out.println(unnamed.M.B("") + merch_name);
				System.out.println(unnamed.M.B("") + merch_pattern);
				System.out.println(unnamed.M.B("") + pattern_desc);
				System.out.println(unnamed.M.B(""));
			} catch (VelroniaException ex) {
				// A failed lookup only prints its stack trace, and the loop goes on to read the
				// next input.
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Main program that tests the class
	 */
	public static void main(String args[]){
		RemoteQueryClient eng = new RemoteQueryClient();
		// Blocks in the read loop until the terminating input is entered.
		eng.runQueryLoop();
		
	}
	
	/**
	 * Applies a fixed series of text replacements to a String
	 */
	public String transformForward(String in){
		
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		
		// Each replaceText call works on the result of the previous one, so a later pair can
		// rewrite text produced by an earlier one and the order of the steps matters.
		return in;
	}

	/**
	 * Applies a second fixed series of text replacements to a String
	 */
	public String transformReverse(String in){
		
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);
		in = FileUtils.replaceText(in, unnamed.M.B(""), unnamed.M.B(""), true);

		return in;
		
	}

	/**
	 * Queries the remote service for the given lookup value and
	 * returns the requested field of the first record.
	 */
	public String queryField(String lookup, String queryURL, boolean transformDB) throws VelroniaException { 
		
		String result;
		String baseURL = unnamed.M.B("");
		String encryption = unnamed.M.B("");
		String query;
		
		// If encoding fails, the exception is swallowed and the lookup goes into the URL exactly
		// as given.
		try {
			lookup = URLEncoder.encode(lookup, "");
		} catch (UnsupportedEncodingException ex){
			// Intentionally ignoring this exception
		}

		// The URL is the base, a fixed piece, the encoded lookup, another fixed piece and then
		// queryURL, which is appended as passed with no encoding.
		query = "" + baseURL + 
						   unnamed.M.B("") + 
						   lookup + 
						   unnamed.M.B("") + 
						   queryURL;
		
		try {
			byte[] b = FileUtils.fetchBytes(query);
			String jsonDocument = new String(b, "");
			// The raw reply is logged before parsing, so a reply that fails to parse still appears
			// in the log.
			LoggingFW.log(10000, this, jsonDocument);
		
			// With org.json, a missing key, a value of the wrong type or an empty records array
			// makes these calls throw JSONException, which the catch below turns into
			// VelroniaException.
			JSONObject jsonResponse = new JSONObject(jsonDocument);
			jsonResponse = jsonResponse.getJSONObject(unnamed.M.B(""));
			JSONArray jsonRecords = jsonResponse.getJSONArray(unnamed.M.B(""));
			// Only the first record is read; any later records in the array are ignored.
			jsonResponse = jsonRecords.getJSONObject(0);
			result = jsonResponse.getString(unnamed.M.B(""));
			if (transformDB){
				// Turns HTML entities into plain characters, so a stored value such as "A &amp; B"
				// comes back as "A & B".
				result = StringEscapeUtils.unescapeHtml(result);
			}
			
		} catch (JSONException ex) {
			// The original message and the cause are both kept in the wrapping exception.
			throw new VelroniaException(ex.getMessage(), ex);
		} catch (UnsupportedEncodingException ex){
			throw new VelroniaException(ex.getMessage(), ex);
		}
		
		return result;
	}
	
}
