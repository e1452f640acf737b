/*
 * Rewrites marker-bearing tags in posted rich text and prints the result. Each pass of
 * getParsedData finds a marker, takes the value after it up to one of two closing tokens, and
 * replaces the whole enclosing tag with a decoded template. The template carries the HTML-escaped
 * site name, an optional hint chosen by nk, and the value escaped by escapeDollars.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class HandleRichText extends RequestHelper {
	protected void getParsedData(String content, String site, String nk) {
		response.setContentType("");
		try {
			ServletOutputStream outputStream = response.getOutputStream();
			PrintWriter out;
			getParsedData(out = new PrintWriter(outputStream), content, site, nk);
			out.flush();
		} catch (IOException ioException) {
			LoggingFW.log(40000, this, ioException.getMessage());
		}
	}

	/**
	 * The loop runs only while the marker is still present, so it ends only when each replacement
	 * removes the marker it matched.
	 */
	protected void getParsedData(PrintWriter out, String content, String site,
			String nk) {
		String variableName;
		String param;
		String value;
		String paramTypeHint;
		String oldContent = content;
		while (oldContent.indexOf(StringDecoder.decode("")) != -1) {
			// startIndex sits 27 characters past the start of the marker, and the value begins
			// there.
			int startIndex = oldContent.indexOf(StringDecoder.decode("")) + 27;

			int endIndex = oldContent.toLowerCase().indexOf(
					StringDecoder.decode(""), startIndex);
			// If neither closing token is found, endIndex stays −1 and substring throws
			// StringIndexOutOfBoundsException.
			if (endIndex == -1)
				endIndex = oldContent.toLowerCase().indexOf(
						StringDecoder.decode(""),
						startIndex);
			value = oldContent.substring(startIndex, endIndex);

			int tagStart = 0;
			int tagEnd = startIndex;
			char[] contentChars = oldContent.toCharArray();
			// scan back to the '<' that opens the enclosing tag
			for (int i = startIndex - 1; i >= 0; i--)
				if (contentChars[i] == '<') {
					tagStart = i;
					break;
				}
			// The tag end works out to endIndex + 4. For example, startIndex 40 and endIndex 50
			// give a value length of 10, so the end is 40 + 9 + 4 + 1 = 54.
			String fullTag = oldContent.substring(tagStart, tagEnd
					+ (value.length() - 1) + 4 + 1);
			// This string is used as a regular expression in replaceAll, so any regex
			// metacharacters in the tag text keep their special meaning.
			variableName = new StringBuilder(
					StringDecoder.decode("")).append(fullTag)
					.toString();
			paramTypeHint = "";
			if ((nk != null)
					&& (nk.equalsIgnoreCase(StringDecoder.decode(""))))
				paramTypeHint = StringDecoder.decode("");
			// The value goes into a replaceAll replacement, where $ has special meaning;
			// escapeDollars inserts a decoded token before each one.
			String processedValue = escapeDollars(value);
			String tagReplacement = new StringBuilder(
					StringDecoder.decode("")).append(StringEscapeUtils.escapeHtml(site)).append(paramTypeHint)
					.append(StringDecoder.decode("")).append(processedValue)
					.append(StringDecoder.decode("")).toString();
			param = content.replaceAll(variableName, tagReplacement);
			// Both variables are updated, so the next search scans the text as rewritten by this
			// pass.
			oldContent = content = param;
		}
		out.println(content);
	}

	/**
	 * site must also be non-empty; when any check fails, a decoded default is processed with empty
	 * site and nk values.
	 */
	@Override
	public boolean handle() {
		String content = request.getParameter(StringDecoder.decode(""));
		String site = request.getParameter(StringDecoder.decode(""));
		String nk = request.getParameter(StringDecoder.decode(""));
		if ((content != null)
				&& (site != null)
				&& (nk != null)
				&& (site.isEmpty() == false)) {
			getParsedData(content, site, nk);
		} else {
			getParsedData(StringDecoder.decode(""),
					"", "");
		}
		return true;
	}

	/**
	 * Inserts the decoded token before each $ and keeps every original character. For example,
	 * "a$b" becomes "a", then the token, then "$b".
	 */
	private String escapeDollars(String content) {
		char[] chars = content.toCharArray();
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '$')
				buf.append(StringDecoder.decode(""));
			buf.append(chars[i]);
		}
		content = buf.toString();
		return content;
	}
}
