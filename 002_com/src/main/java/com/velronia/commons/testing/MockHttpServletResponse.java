/*
 * Records what servlet code does to a response so a test can inspect it. Status, headers, cookies,
 * content type, encoding and locale are held in fields, and body bytes go into a
 * CapturingServletOutputStream shared by getOutputStream and getWriter. getContentBytes joins a
 * generated header block to the captured body, producing one byte array shaped like a raw reply.
 * Redirects, long content lengths and committing are accepted but not simulated.
 */
package com.velronia.commons.testing;

import com.velronia.commons.util.FileUtil2;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class MockHttpServletResponse implements HttpServletResponse {

	private InternetHeaders headers;

	private String characterEncoding = "";

	private Locale locale;

	private List<Cookie> cookies = new ArrayList<>();

	private int status;

	/**
	 * Only stored and returned; it does not limit how much is captured.
	 */
	private int bufferSize = 4096;

	/**
	 * -1 means unset; buildHeaderBlock writes a length line only when this is above zero.
	 */
	private int contentLength = -1;

	private String contentType = "";

	/**
	 * Replaced by reset and resetBuffer, so streams or writers obtained earlier keep writing into
	 * the discarded buffer.
	 */
	CapturingServletOutputStream buffer = new CapturingServletOutputStream();

	public MockHttpServletResponse() {
		super();
		locale = Locale.getDefault();
		status = HttpServletResponse.SC_OK;
		headers = new InternetHeaders();
	}

	public byte[] getContentBytes() {
		// Header text becomes bytes in the platform default charset, and the body bytes follow
		// unchanged.
		return FileUtil2.concat(buildHeaderBlock().getBytes(), buffer.getContent());
	}
	
	public void setContentLengthLong(long len) {
		// Ignore
	}
	
	private String buildHeaderBlock() {
		// The status line is built when this runs, so a status changed after the body was written
		// still shows.
		StringBuffer headerBlock = new StringBuffer(new StringBuilder(StringDecoder.decode("")).append(status).append(StringDecoder.decode("")).toString());

		StringBuffer headerBuffer = new StringBuffer();
		for (Enumeration<String> e = headers.getAllHeaderLines(); e.hasMoreElements();) {
			headerBuffer.append(e.nextElement()).append("\r\n");
		}

		// The default lines for content type, encoding, date and content length are used only when
		// no header was added or set; a single explicit header suppresses them all.
		if (headerBuffer.length() == 0) {
			headerBuffer.append(
					new StringBuilder("").append(getContentType()).append(StringDecoder.decode("")).append(getCharacterEncoding()).append("\r\n")
							.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(formatDate(System.currentTimeMillis())).append("\r\n")
							.append(StringDecoder.decode(""))
							.toString());

			// Both the default -1 and an explicit 0 leave the length line out.
			if (contentLength > 0) {
				headerBuffer.append(StringDecoder.decode("")).append(contentLength).append("\r\n");

			}
		}

		// The extra line break ends the header block with an empty line before the body.
		headerBlock.append(headerBuffer.toString()).append("\r\n");
		return headerBlock.toString();
	}

	@Override
	public void addCookie(Cookie c) {
		cookies.add(c);
	}

	@Override
	public void sendError(int status, String msg) throws IOException {
		// The message is dropped; only the status code is kept.
		sendError(status);
	}

	@Override
	public void sendError(int status) throws IOException {
		this.status = status;
	}

	@Override
	public void sendRedirect(String arg0) throws IOException {
		// Ignore
	}

	@Override
	public void addDateHeader(String key, long value) {
		headers.addHeader(key, formatDate(value));
	}

	private String formatDate(long value) {
		// A new formatter per call avoids sharing SimpleDateFormat, which holds mutable state;
		// Locale.US keeps any day or month names independent of the default locale.
		SimpleDateFormat fmt = new SimpleDateFormat(StringDecoder.decode(""), Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("")));
		return fmt.format(value);
	}

	@Override
	public void addHeader(String key, String value) {
		headers.addHeader(key, value);
	}

	@Override
	public void addIntHeader(String key, int value) {
		headers.addHeader(key, new StringBuilder().append(value).toString());
	}

	@Override
	public boolean containsHeader(String key) {
		// A null result means no header with that name is stored.
		if (headers.getHeader(key, StringDecoder.decode("")) != null) {
			return true;
		}
		return false;
	}

	@Override
	public String encodeRedirectUrl(String url) {
		return url;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	@Override
	public String encodeUrl(String url) {
		return url;
	}

	@Override
	public String encodeURL(String url) {
		return url;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return buffer;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// Each call wraps the current buffer in a new PrintWriter, which buffers text until it is
		// flushed or closed, so getContentBytes sees only what has been flushed.
		return new PrintWriter(buffer);
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	@Override
	public void reset() {
		// Only the body is discarded; headers, status, cookies and content settings stay.
		buffer = new CapturingServletOutputStream();
	}

	@Override
	public void resetBuffer() {
		buffer = new CapturingServletOutputStream();
	}

	@Override
	public void setBufferSize(int size) {
		bufferSize = size;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		characterEncoding = charset;
	}

	@Override
	public void setContentLength(int len) {
		contentLength = len;
	}

	@Override
	public void setContentType(String type) {
		contentType = type;
	}

	@Override
	public void setDateHeader(String name, long date) {
		headers.setHeader(name, formatDate(date));
	}

	@Override
	public void setHeader(String name, String value) {
		headers.setHeader(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		headers.setHeader(name, new StringBuilder().append(value).toString());
	}

	@Override
	public void setLocale(Locale loc) {
		locale = loc;
	}

	@Override
	public void setStatus(int sc) {
		status = sc;
	}

	@Override
	public void setStatus(int status, String msg) {
		this.status = status;
	}

	@Override
	public void flushBuffer() throws IOException {
		buffer.flush();
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public String getHeader(String name) {
		return headers.getHeader(name, StringDecoder.decode(""));
	}

	@Override
	public Collection<String> getHeaderNames() {
		// Names come in stored order, and a name added twice appears twice.
		Enumeration<Header> names = headers.getAllHeaders();

		List<String> l = new ArrayList<>();
		while (names.hasMoreElements()) {
			Header h = names.nextElement();
			l.add(h.getName());
		}
		return l;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		Enumeration<Header> names = headers.getAllHeaders();

		List<String> l = new ArrayList<>();
		while (names.hasMoreElements()) {
			Header h = names.nextElement();
			// Matched ignoring case, so values stored under different capitalisations are all
			// returned.
			if (h.getName().equalsIgnoreCase(name)) {
				l.add(h.getValue());
			}
		}
		return l;
	}

	/**
	 * @return the cookies
	 */
	public List<Cookie> getCookies() {
		return cookies;
	}

	public int getStatus() {
		return status;
	}
}
