/*
 * Serves a request helper that reformats posted HTML and returns it inside a fixed XML envelope.
 * handle reads three parameters, formatData picks between two paths (wrapping the text with a
 * base-URL prefix and a stylesheet suffix, or stripping marker blocks through removeFormatting),
 * and sendXml writes the result. formatData only changes the text for requests whose user-agent
 * header matches one of two tokens; every other request gets its text back unchanged. Subclasses
 * reuse formatData and sendXml.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.handler.EditorCSS;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class ClientScriptConverter extends RequestHelper {

	private static final String DEFAULT_TEXT = "";
	private static final String DEFAULT_URL = "";
	private static final String DEFAULT_ENCODING = "";
	private static final String DEFAULT_MARKER = "";
	private static final String DEFAULT_LABEL = "";

	/**
	 * All three parameters must be present, or a fixed decoded reply is sent instead; the method
	 * returns true on both paths.
	 */
	@Override
	public boolean handle() {
		String styleSheet;
		String useAbsoluteUrl = request
				.getParameter(StringDecoder.decode(""));
		String htmlText = request.getParameter(StringDecoder.decode(""));

		if (((styleSheet = request
				.getParameter(StringDecoder.decode(""))) != null)
				&& (useAbsoluteUrl != null) && (htmlText != null)) {
			// A stylesheet value matching the decoded token (case ignored) is swapped for
			// DEFAULT_LABEL before formatting.
			if (styleSheet.equalsIgnoreCase(StringDecoder.decode("")))
				styleSheet = DEFAULT_LABEL;
			// The second parameter reaches formatData as its hostName argument, and formatData
			// passes it on to getStyleSheet.
			String formattedHtml = formatData(request,
					(useAbsoluteUrl.equals(StringDecoder.decode(""))), htmlText,
					styleSheet);
			sendXml(formattedHtml);
		} else {
			sendXml(StringDecoder.decode(""));
		}
		return true;
	}

	/**
	 * Returns a decoded constant when baseUrl is blank. Otherwise it reads the CSS file chosen by
	 * EditorCSS; a missing file or a read failure leaves the content as DEFAULT_LABEL, so a reply
	 * is still built.
	 */
	protected String getStyleSheet(String baseUrl, String hostName) {
		if ((baseUrl == null) || (baseUrl.trim().length() == 0))
			return StringDecoder.decode("");
		EditorCSS editorCss = new EditorCSS();
		File styleFile = editorCss.getCssFileName(request);
		String styleContent = DEFAULT_LABEL;
		if (styleFile.exists())
			try {
				styleContent = FileUtil2.readFile(styleFile);
			} catch (IOException ioException) {
				LoggingFW.log(40000, this, ioException.getMessage(), ioException);
				styleContent = DEFAULT_LABEL;
			}
		// The CSS text is wrapped in decoded delimiters first, and the result is then placed
		// between DEFAULT_TEXT and DEFAULT_LABEL.
		String wrappedStyle = new StringBuilder(
				StringDecoder.decode("")).append(styleContent).append(
				StringDecoder.decode("")).toString();
		return new StringBuilder(
				DEFAULT_TEXT).append(wrappedStyle).append(
				StringDecoder.decode("")).append(
				DEFAULT_LABEL).toString();
	}

	/**
	 * Picks one of two decoded prefixes by the lowercased protocol string, then appends a decoded
	 * separator and the value of a request header.
	 */
	protected String getHostName() {
		String hostName;
		String protocolLower = request.getProtocol().toLowerCase();
		String urlPrefix = protocolLower.startsWith(StringDecoder.decode("")) ? StringDecoder.decode("")
				: StringDecoder.decode("");
		hostName = new StringBuilder(String.valueOf(urlPrefix))
				.append(StringDecoder.decode(""))
				.append(request.getHeader(StringDecoder.decode(""))).toString();
		return hostName;
	}

	/**
	 * Makes two passes, one for DEFAULT_TEXT and one for DEFAULT_LABEL, and each pass cuts its
	 * marker out of the text. For example, a six-character marker found at index 10 gives headEnd
	 * 16 > 8, so the result is characters 0–9 followed by everything from index 16. An absent
	 * marker gives headEnd = length − 1, which fails both tests, so the text is kept.
	 */
	public static String removeFormatting(String content) {
		int headStart = content.indexOf(DEFAULT_TEXT);
		int headEnd = content.indexOf(DEFAULT_TEXT) + DEFAULT_TEXT.length();
		String cleanedContent;
		if ((headStart <= 0) && (headEnd > DEFAULT_TEXT.length())) {
			content = content.substring(headEnd);
			cleanedContent = content;
		} else {
			if ((headStart > 0) && (headEnd > DEFAULT_TEXT.length() + 2)) {
				String contentBefore = content.substring(0,
						headStart);
				content = new StringBuilder(String.valueOf(contentBefore))
						.append(content.substring(headEnd)).toString();
			}
			cleanedContent = content;
		}

		// At this point cleanedContent and content hold the same text, so the start index and the
		// end index refer to one string.
		headStart = cleanedContent.indexOf(DEFAULT_LABEL);

		headEnd = content.indexOf(DEFAULT_LABEL) + DEFAULT_LABEL.length();
		if ((headStart <= 0) && (headEnd > DEFAULT_LABEL.length())) {
			content = content.substring(headEnd);
			return content;
		}
		if ((headStart > 0) && (headEnd > DEFAULT_LABEL.length() + 2)) {
			String contentBefore = content.substring(0,
					headStart);
			content = new StringBuilder(String.valueOf(contentBefore))
					.append(content.substring(headEnd)).toString();
		}
		return content;
	}

	/**
	 * An index test of below 1 treats a token found at position 0 the same as a missing token, and
	 * either case returns htmlText unchanged.
	 */
	protected String formatData(HttpServletRequest request, boolean b,
			String htmlText, String hostName) {
		String userAgent;
		if ((userAgent = request.getHeader(StringDecoder.decode("")))== null)
			return htmlText;
		
		if ((userAgent.toLowerCase().indexOf(StringDecoder.decode("")) < 1)
				&& (userAgent.toLowerCase().indexOf(StringDecoder.decode("")) < 1))
			return htmlText;
		String baseUrl;
		// True wraps the text between getBaseUrl and getStyleSheet, both fed from getHostName, and
		// logs the result; false strips the markers instead.
		if (b == true) {
			String currentHost = getHostName();
			baseUrl = new StringBuilder(String.valueOf(getBaseUrl(currentHost)))
					.append(htmlText)
					.append(getStyleSheet(currentHost, hostName)).toString();

			LoggingFW.log(10000, this, baseUrl);
		} else {
			baseUrl = removeFormatting(htmlText);
		}
		return baseUrl;
	}

	/**
	 * A blank referral returns DEFAULT_TEXT. Otherwise the result is the referral set between two
	 * decoded pieces, followed by DEFAULT_MARKER.
	 */
	protected String getBaseUrl(String referralUrl) {
		if ((referralUrl == null) || (referralUrl.trim().length() == 0))
			return DEFAULT_TEXT;
		return new StringBuilder(StringDecoder.decode(""))
				.append(referralUrl)
				.append(StringDecoder.decode(""))
				.append(DEFAULT_MARKER).toString();
	}

	/**
	 * Logs the content, then writes fixed decoded envelope lines around the content, which is
	 * wrapped in its own decoded open and close pieces.
	 */
	protected void sendXml(PrintWriter out, String content) {
		LoggingFW.log(10000, this, new StringBuilder(
				StringDecoder.decode("")).append(content).toString());

		out.println(StringDecoder.decode(""));
		out.println(DEFAULT_ENCODING);
		out.println(StringDecoder.decode(""));
		out.println(new StringBuilder(
				StringDecoder.decode("")).append(content)
				.append(StringDecoder.decode("")).toString());
		out.println(StringDecoder.decode(""));
	}

	/**
	 * The content type is set before the output stream is fetched. flush pushes the buffered
	 * writer's text to the stream, and an IOException is only logged.
	 */
	protected void sendXml(String content) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream outputStream = response.getOutputStream();
			PrintWriter out;
			sendXml(out = new PrintWriter(outputStream), content);
			out.flush();
		} catch (IOException ioException) {
			LoggingFW.log(40000, this, ioException.getMessage());
		}
	}
}
