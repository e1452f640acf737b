/*
 * Splits one input string into the value, key and detail of a ParseResult, and tests whether the
 * parsed value contains either of two decoded substrings. parse takes the value from the first
 * regex match, then checks the raw input for a fixed sequence of markers; the first marker found
 * chooses how key and detail are cut out, and a last split handles input with none of them. Any
 * throwable raised while cutting key and detail is logged with the input, and the partly filled
 * result is still returned. isMatch runs parse again on each call, because the parser keeps only
 * its input.
 */
package com.velronia.commons.util.parse;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import unnamed.StringDecoder;

public class Parser {

	public boolean isMatch() {
		
		ParseResult rez = parse();
		// A null value from parse counts as no match.
		if (rez.value == null) {
			return false;
		}
		
		String value = rez.value;
		
		String lowerCaseEntry = value.toLowerCase(); 
		
		// If you find these substrings, then we have a match
		if (lowerCaseEntry.toLowerCase().contains(StringDecoder.decode("")) 
				|| lowerCaseEntry.toLowerCase().contains(StringDecoder.decode(""))) {
			return true;
		}

		return false;
	}
	
	/**
	 * The input may be null; parse then returns a result whose value, key and detail are all
	 * empty.
	 */
	public Parser(String s) {
		this.input =s;
	}

	public ParseResult parse() {

		String str = input;
		// The result keeps the raw input as its source, and its other fields start empty.
		ParseResult rez = new ParseResult(this.input);

		if (this.input == null) {
			return rez;
		}
		
		// First match of the value pattern, without its leading character
		String value = RegexUtils.firstMatch(this.input, StringDecoder.decode(""));
		
		// Only a match longer than two characters loses its first character: a 3-character match
		// "abc" becomes "bc", while a 2-character match is kept whole.
		if (value != null && value.length() > 2) {
			value = value.substring(1);
		}
		
		
		rez.value = value;
		
		// Each branch below returns as soon as its marker is found, so the order of the checks
		// decides which marker wins when the input holds several.
		try {
			
			if (str.contains(StringDecoder.decode(""))) {
				// Keep the text from the marker onward, take the piece before the first separator,
				// and split that into key and detail; if no second piece exists, the index throws
				// and the catch below handles it.
				String s =  str.substring(str.indexOf(StringDecoder.decode("")));
				String[] parts = s.split(StringDecoder.decode("")); 
				String[] parts2 = parts[0].split(StringDecoder.decode(""));
				rez.key = parts2[0];
				rez.detail = parts2[1];
				return rez;
			}
			
			if (str.contains(""))  {
				// Cut the value at its second semicolon
				int firstSemicolon;
				int secondSemicolon;
				// For a value "a;b;c", the first semicolon is at 1 and the second at 3, so the
				// value becomes "a;b"; a value with fewer than two semicolons, or one that starts
				// with a semicolon, is kept whole.
				if ((firstSemicolon = value.indexOf(';')) > 0
						&& (secondSemicolon = value.indexOf(';', firstSemicolon + 1)) > 0) {
					value = value.substring(0, secondSemicolon);
				}
				rez.value = value;
				rez.key = "";
				String detailMatch = RegexUtils.firstMatch(this.input, StringDecoder.decode(""));
				// The detail is what follows a decoded prefix at the start of the second match, so
				// the match must be longer than that prefix; otherwise the detail is set empty.
				if (detailMatch != null && detailMatch.length() > StringDecoder.decode("").length()) {
					rez.detail = detailMatch.substring(StringDecoder.decode("").length());
					return rez;
				}
				rez.detail = "";
				return rez;
			}
			
			// Unlike the other branches, this one also clears the value found above.
			if (str.contains(""))  {
				rez.value = "";
				rez.key = "";
				rez.detail = "";
				
				return rez;
			}
			
			// This is the same cut as the first branch, but the key is left empty and only the
			// second piece is kept as the detail.
			if (str.contains(StringDecoder.decode(""))) {
				String s =  str.substring(str.indexOf(StringDecoder.decode("")));
				String[] parts = s.split(StringDecoder.decode(""));
				String[] params2 = parts[0].split("");
				rez.key= "";
				rez.detail = params2[1];
				return rez;
			}
			
			// This and the branches after it share one shape, in which the first piece becomes the
			// key and the second becomes the detail.
			if (str.contains(StringDecoder.decode(""))) {
				String s =  str.substring(str.indexOf(StringDecoder.decode("")));
				String[] parts = s.split(StringDecoder.decode(""));
				String[] params2 = parts[0].split("");
				rez.key= params2[0];
				rez.detail = params2[1];
				return rez;
			}
			
			if (str.contains(StringDecoder.decode(""))) {
				String s =  str.substring(str.indexOf(StringDecoder.decode("")));
				String[] parts = s.split(StringDecoder.decode(""));
				String[] params2 = parts[0].split("");
				rez.key= params2[0];
				rez.detail = params2[1];
				return rez;
			}

			
			if (str.contains(StringDecoder.decode(""))) {
				String s =  str.substring(str.indexOf(StringDecoder.decode("")));
				String[] parts = s.split(StringDecoder.decode(""));
				String[] params2 = parts[0].split("");
				rez.key= params2[0];
				rez.detail = params2[1];
				return rez;
			}
			
			if (str.contains(StringDecoder.decode(""))) {
				String s =  str.substring(str.indexOf(StringDecoder.decode("")));
				String[] parts = s.split(StringDecoder.decode(""));
				String[] params2 = parts[0].split("");
				rez.key= params2[0];
				rez.detail = params2[1];
				return rez;
			}
			
			if (str.contains(StringDecoder.decode(""))) {
				String s =  str.substring(str.indexOf(StringDecoder.decode("")));
				String[] parts = s.split(StringDecoder.decode(""));
				String[] params2 = parts[0].split("");
				rez.key= params2[0];
				rez.detail = params2[1];
				return rez;
			}
			
			// With no marker found, the last piece after splitting on the separator is split
			// again: two or more pieces give key and detail; otherwise the whole piece becomes the
			// key and the detail is empty.
			String[] parts = str.split(StringDecoder.decode(""));
			String s = parts[parts.length - 1];
			if (s.contains("")) {
				String[] params2 = s.split("");
				if (params2.length >= 2) {
					rez.key= params2[0];
					rez.detail = params2[1];
					return rez;
				}
				rez.key= s;
				rez.detail = "";
				return rez;
			}
			rez.key= s;
			rez.detail = "";
			return rez;

			
		} catch (Throwable t) {
			// The raw input is appended to the message so the failing text shows in the log; rez
			// keeps whatever fields were set before the failure.
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(input).toString());
		}
		return rez;
	}


	/**
	 * This is set once by the constructor and read by each parse call.
	 */
	private String input;
	
}
