/*
 * Runs an interactive console that sends each typed command to a remote service and prints the
 * answers. runConsole reads commands until a stop word and, for each one, calls send six times
 * with an empty second argument and HTML unescaping on. send URL-encodes the input, appends it and
 * the second argument to a base address, fetches the response, logs it and pulls one attribute
 * from a fixed element path in the parsed markup. encodeLayered, decodeLayered, extractMonth and
 * extractYear are not called by the console loop.
 */
package com.velronia.x.remote;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.text.HeaderTokenizer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

import markup.parser.ChunkTransferTask;
import markup.parser.StyleEntry;

import unnamed.StringDecoder;

public class Gateway {
	/**
	 * None of the constants below is read by the methods of this class; CONST_23 is the only
	 * private one.
	 */
	public static final String CONST_45 = "";
	public static final String CONST_46 = "";
	public static final String CONST_47 = "";
	public static final String CONST_48 = "";
	public static final String CONST_49 = "";
	public static final String CONST_50 = "";
	public static final String CONST_51 = "";
	public static final String CONST_52 = "";
	public static final String CONST_53 = "";
	public static final String CONST_54 = "";
	public static final String CONST_37 = "";
	public static final String CONST_38 = "";
	public static final String CONST_1 = "";
	public static final String CONST_39 = "";
	public static final String CONST_40 = "";
	public static final String CONST_41 = "";
	public static final String CONST_42 = "";
	public static final String CONST_43 = "";
	public static final String CONST_44 = "";
	
	public static final String CONST_20 = "";
	public static final String CONST_21 = "";
	public static final String CONST_22 = "";
	private static final String CONST_23 = "";
	public static final String CONST_24 = "";
	public static final String CONST_25 = "";
	public static final String CONST_26 = "";
	public static final String CONST_27 = "";
	public static final String CONST_28 = "";
	public static final String CONST_29 = "";
	public static final String CONST_30 = "";
	public static final String CONST_18 = "";
	public static final String CONST_19 = "";
	public static final String CONST_2 = "";
	public static final String CONST_31 = "";
	public static final String CONST_32 = "";
	public static final String CONST_33 = "";
	public static final String CONST_34 = "";
	public static final String CONST_35 = "";
	public static final String CONST_36 = "";
	
	public static final String CONST_3 = "";
	public static final String CONST_4 = "";
	public static final String CONST_5 = "";
	public static final String CONST_6 = "";
	public static final String CONST_7 = "";
	public static final String CONST_8 = "";
	public static final String CONST_9 = "";
	public static final String CONST_10 = "";
	public static final String CONST_11 = "";
	public static final String CONST_12 = "";
	public static final String CONST_13 = "";
	public static final String CONST_14 = "";
	public static final String CONST_15 = "";
	public static final String CONST_16 = "";
	public static final String CONST_17 = "";

	public static void main(String[] args) {
		new Gateway().runConsole();
	}
	
	private void runConsole() {
		
		String given = StringDecoder.decode("");
		String command;
		
		while (true){
			/*
			 * Read command
			 */
			command = FileUtil2.promptLine(StringDecoder.decode(""), StringDecoder.decode(""));		// Command
			/*
			 * Break if end
			 */
			if (command.equalsIgnoreCase(StringDecoder.decode(""))){
				// The stop word is compared ignoring case and checked before any request, so it is
				// never sent.
				break;
			}
			
			// All six calls must succeed before anything is printed: if one throws, the rest and
			// all prints for that command are skipped, the stack trace is printed, and the loop
			// prompts again.
			try{
				String info1 = send(command, "", true);
				String info2 = send(command, "", true);
				String info3 = send(command, "", true);
				String info4 = send(command, "", true);
				String info5 = send(command, "", true);
				String info6 = send(command, "", true);
				// Print order differs from call order, since info2 is printed before info1.
				System.out.println(StringDecoder.decode("") + command);
				System.out.println(StringDecoder.decode("") + given);
				System.out.println(StringDecoder.decode("") + info2);
				System.out.println(StringDecoder.decode("") + info1);
				System.out.println(StringDecoder.decode("") + info3);
				System.out.println(StringDecoder.decode("") + info4);
				System.out.println(StringDecoder.decode("") + info5);
				System.out.println(StringDecoder.decode("") + info6);
				System.out.println(StringDecoder.decode(""));
				
			}catch (VelroniaException e){
				e.printStackTrace();
			}
		}
	}
	
	// Applies a fixed series of replacements
	public String encodeLayered(String data){
		
		// Each replacement runs on the result of the one before, so order matters: text inserted
		// by an earlier step can be matched by a later one, and moving a line changes the output.
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		return data;
	}
	
	// Applies a fixed series of replacements
	public String decodeLayered(String data){
		
		// Same chaining as encodeLayered with its own fixed list of pairs; nothing here checks
		// that one chain undoes the other.
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		data = FileUtil2.replace(data, StringDecoder.decode(""), StringDecoder.decode(""), true);
		
		return data;
	}
	
	/**
	 * The output argument is appended to the request and then reused to hold the result, so the
	 * caller's value never comes back.
	 */
	public String send(String input, String output, boolean decode) throws VelroniaException {
		
		String url = StringDecoder.decode("");
		StringDecoder.decode("");
		
		try {
			// If the encoding is refused, the exception is swallowed and the raw input goes into
			// the request unchanged.
			input = URLEncoder.encode(input, "");
		} catch (UnsupportedEncodingException e1) {
			/*
			 * Ignore
			 */
		}
		
		// The request is plain concatenation of the base address, a separator, the encoded input,
		// another separator and output as given, with output not encoded.
		String request = "" + url + StringDecoder.decode("") + input + StringDecoder.decode("") + output;
		
        try {
        	
            // The whole response is read as bytes and turned into a String before parsing, and it
            // is logged in full at level 10000 before any navigation.
            String response = new String(FileUtil2.readUrl(request), "");
			LoggingFW.log(10000, this, response);
			// Walks a fixed path: a named element, a named child of it, that child's first child,
			// and one attribute on it; childAt(0) needs the child to have at least one child of
			// its own.
			output = new StyleEntry(response).findElement(StringDecoder.decode("")).findChild(StringDecoder.decode(""))
					.childAt(0).getAttribute(StringDecoder.decode(""));

			// This flag is the only change made to the result; without it the attribute comes back
			// with its entities intact.
			if (decode){
				// Decode HTML output (e.g. &lt;)
				output = StringEscapeUtils.unescapeHtml(output);
			}


			return output;

        } catch (ChunkTransferTask e){
        	// Parser and charset failures both surface as VelroniaException with the original as
        	// cause, so callers catch only one type.
        	throw new VelroniaException(e.getMessage(), e);		// Create a processing exception
	        
        } catch (UnsupportedEncodingException e) {
        	throw new VelroniaException(e.getMessage(), e);		// Create a processing exception
		}
    }
	
	/**
	 * Returns the characters at indexes 4 and 5 of the header value, or an empty string when the
	 * value is shorter than six characters; for abcdefgh it returns ef.
	 */
	public String extractMonth(String plan){
		String plan1;
		plan1 = HeaderTokenizer.extractValue(plan, StringDecoder.decode(""));
		if (plan1.length() < 6){
			return "";
		}
		
		return plan1.substring(4, 6);
	}

	/**
	 * Uses the same length check as extractMonth but takes indexes 1 and 2, so for abcdefgh it
	 * returns bc.
	 */
	public String extractYear(String plan){
		String plan1;
		plan1 = HeaderTokenizer.extractValue(plan, StringDecoder.decode(""));
		if (plan1.length() < 6){
			return "";
		}
		
		return plan1.substring(1, 3);
	}
	
}
