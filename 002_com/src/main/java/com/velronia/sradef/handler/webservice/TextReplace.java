/*
 * Reads three required request parameters and one optional one, replaces occurrences in the
 * supplied content, and writes the result as plain text or as an XML document. handle() picks the
 * output path, and the XML path runs through the String overload, which sets the content type and
 * wraps the output stream before the PrintWriter overload writes the lines.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Implements an XML web service where the client provides text and the strings to replace. The server replaces
 * them and returns the result either as plain text or wrapped in XML.
 * 
 */
public class TextReplace extends RequestHelper { 
	private static final String DEFAULT_TEXT = "";

	protected void displayAnswerInXml(PrintWriter out, String replacedText) {
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));
		// Escaping keeps characters such as < or & in the replaced text from breaking the
		// surrounding markup.
		out.println(StringDecoder.decode("") + StringEscapeUtils.escapeXml(replacedText) + StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
	}
	
	@Override
	public boolean handle() {
		// Inputs
		String replace_from = request.getParameter(StringDecoder.decode(""));
		String replace_to = request.getParameter(StringDecoder.decode(""));
		String startupPageContent = request.getParameter(StringDecoder.decode(""));
		String userOptions = request.getParameter(StringDecoder.decode(""));
		
		// Output
		if ( replace_from == null || replace_to == null || startupPageContent == null) {
			// If any of the three required inputs is missing, a fixed message is sent and no
			// replacement runs.
			displayText( StringDecoder.decode(""));
		} else {
			String answer = FileUtil2.replaceOccurrence(startupPageContent, replace_from, replace_to, true, false);
			// The option is compared case-insensitively, and a missing or different value falls
			// back to plain text.
			if ( userOptions != null && userOptions.equalsIgnoreCase( StringDecoder.decode(""))) {
				displayAnswerInXml(answer);
			} else {
				displayText( answer);
			}
		}
		return true; 
	}
	
	protected void displayAnswerInXml(String answer) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream oWriter = response.getOutputStream();
			PrintWriter out = new PrintWriter(oWriter);
			displayAnswerInXml(out, answer);
			// The PrintWriter buffers, so without this flush the answer may never reach the
			// response stream.
			out.flush();
		} catch (IOException ioe) {
			// Only the message is logged, and handle() still returns true.
			LoggingFW.log(40000, this, ioe.getMessage());
		}
	}
}
