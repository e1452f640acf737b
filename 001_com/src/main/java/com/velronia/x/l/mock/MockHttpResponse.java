/*
 * Records a servlet response in memory: status, headers in InternetHeaders, cookies in a list and
 * body bytes in a ByteCaptureStream. getResponseBytes joins a status line, the header block and
 * the body into one byte array. reset and resetBuffer swap in a fresh body and discard written
 * bytes, but keep status, headers and cookies. When no header was ever set, buildHeaders writes
 * content-type, date and optional length lines of its own.
 */
package com.velronia.x.l.mock;

import com.velronia.util.FileUtils;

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

public class MockHttpResponse implements HttpServletResponse {
	private String contentType;
	/**
	 * reset and resetBuffer replace this object, so a stream or writer obtained earlier keeps
	 * writing into the old buffer, whose bytes no longer reach getResponseBytes.
	 */
	ByteCaptureStream body;
	private Locale locale;
	private int status;
	private InternetHeaders headers;
	private int contentLength;
	private int bufferSize = 4096;
	private List<Cookie> cookies;
	/**
	 * Empty by default and written into the fallback header line as given.
	 */
	private String characterEncoding = "";  
	public void resetBuffer() {
		body = new ByteCaptureStream();
	}
	public void setDateHeader (String key, long value) {
		headers.setHeader (key, formatDate(value));
	}
	public String getContentType() {
		return contentType;
	}
	public ServletOutputStream getOutputStream() throws IOException {
		return body;
	}
	public void setContentType(String s) {
		contentType = s;
	}
	public String encodeRedirectURL(String s) {
		return s;
	}
	public String getCharacterEncoding() {
		return characterEncoding;
	}
	public MockHttpResponse() {
		// Minus one marks "unset"; buildHeaders emits a length only when the value is positive, so
		// zero is omitted too.
		contentLength = -1;
		cookies = new ArrayList<Cookie>();
		contentType = "";
		locale = Locale.getDefault();
		status = 200;
		body = new ByteCaptureStream ();
		// Starts empty; added and set headers keep insertion order, which getHeaderNames and
		// buildHeaders follow.
		headers = new InternetHeaders();
	}
	public void reset() {
		body = new ByteCaptureStream ();
	}

	public String encodeRedirectUrl(String s) {
		return s;
	}
	public String getHeader(String s) {
		// Repeated values are joined with the StringDecoder delimiter; an absent name gives null.
		return headers.getHeader(s, StringDecoder.decode (""));		
	}
	
	public void sendError(int i) throws IOException {
		status = i;
	}
	public Collection<String> getHeaderNames() {
		// One entry per stored header, so addHeader("X","1") then addHeader("X","2") lists "X"
		// twice.
		Enumeration<?> myEnum = headers.getAllHeaders();
		List<String> l = new ArrayList<String>();
		while (myEnum.hasMoreElements()) {
			Header h = (Header)myEnum.nextElement();
			l.add (h.getName());
		}
		return l;
	}
	public PrintWriter getWriter() throws IOException {
		// Each call wraps the body in a new buffered PrintWriter without autoflush, so text
		// reaches getResponseBytes only after that writer is flushed or closed.
		return new PrintWriter (body);
	}
	public Locale getLocale() {
		return locale;
	}
	
	private String formatDate(long millis) {
		// A new formatter per call; Locale.US fixes the month and day names whatever the default
		// locale is, and the zone comes from a StringDecoder value.
		SimpleDateFormat dateFormat = new SimpleDateFormat (StringDecoder.decode ("") ,  Locale.US) ;  
		dateFormat.setTimeZone(TimeZone.getTimeZone (StringDecoder.decode ("")));  
		return dateFormat.format (millis);
	}
	public void sendRedirect(String s) throws IOException {
	}
	public List<Cookie> getCookies() {
		return cookies;
	}
	public boolean isCommitted() {
		return false;
	}
	public int getBufferSize() {
		return bufferSize;
	}
	public byte[] getResponseBytes() {
		// Header bytes come first, then the body; String.getBytes uses the platform default
		// charset.
		return FileUtils.concat (buildHeaders().getBytes(), body.getBytes());
	}
	public String encodeURL(String s) {
		return s;
	}
	public void setCharacterEncoding(String charset) {
		characterEncoding = charset;
	}
	public void sendError(int sc, String msg) throws IOException {
		// The message is dropped; only the status changes, and the body is left as it is.
		sendError (sc);
	}
	public void setStatus(int arg0, String arg1) {
		status = arg0;
	}
	public Collection<String> getHeaders(String s) {
		Enumeration<?> myEnum = headers.getAllHeaders();
		List<String> l = new ArrayList<String>();
		while (myEnum.hasMoreElements()) {
			Header h = (Header)myEnum.nextElement();
			if (h.getName().equalsIgnoreCase (s)) {
				l.add (h.getValue());
			}
		}
		return l;
	}
	public void setStatus(int i) {
		status = i;
	}
	public boolean containsHeader(String s) {
		return (headers.getHeader (s, StringDecoder.decode ("")) != null)?true:false;
	}
	public void setHeader(String s, String s1) {
		headers.setHeader (s, s1);
	}
	public void setContentLength(int length) {
		contentLength = length;
	}
	public void setBufferSize(int i) {
		bufferSize = i;
	}
	public void setContentLengthLong(long arg0) {
	}
	public void addIntHeader(String key, int value) {
		headers.addHeader (key, value+"");
	}
	public void addCookie(Cookie c) {
		cookies.add (c);
	}
	public String encodeUrl(String s) {
		return s;
	}
	public int getStatus() {
		return status;
	}
	public void addDateHeader(String key, long value) {
		headers.addHeader (key, formatDate(value));
	}
	public void flushBuffer() throws IOException {
		// Flushes only the byte stream, not a PrintWriter handed out by getWriter, whose buffered
		// text stays pending.
		body.flush();
	}
	private String buildHeaders() {
		String statusLine = new StringBuilder (StringDecoder.decode (""))
		.append(status).append(StringDecoder.decode ("")).toString();
		StringBuffer headerBuffer = new StringBuffer();
		Enumeration<?> myEnum = headers.getAllHeaderLines();
		while (myEnum.hasMoreElements()) {
			// Each stored header line gets its own CRLF terminator.
			headerBuffer.append ((String)myEnum.nextElement()).append("\r\n");
		}
		// Only when no header was ever set; once any header exists, content type, date and length
		// are not added automatically.
		if (headerBuffer.length() == 0) {
			headerBuffer.append (
					new StringBuilder("")
				.append (getContentType())
				.append (StringDecoder.decode (""))
				.append (getCharacterEncoding())
				.append ("\r\n")
				.append (StringDecoder.decode (""))
				.append (StringDecoder.decode (""))
				.append (formatDate (System.currentTimeMillis()))
				.append ("\r\n")
				.append (StringDecoder.decode (""))
				.toString()
			);
			// If the content length was set, include it in the header.
			if (contentLength > 0) {
				headerBuffer.append (StringDecoder.decode (""))
				.append(contentLength)
				.append("\r\n");
			}
			
		}
		// The final CRLF produces the blank line that separates the header block from the body.
		return statusLine + headerBuffer.toString() + "\r\n";
	}
	public void addHeader(String s, String s1) {
		headers.addHeader (s, s1);
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	public void setIntHeader(String s, int i) {
		headers.setHeader (s, i+"");
	}

}
