/*
 * Implements HttpServletRequest over fields held in memory. The method and remote address come
 * from the constructor, and header queries parse a raw CRLF header block afresh on each call, so
 * setRawHeaders takes effect at once. Parameters and attributes live in Hashtables. The session is
 * created by the imported MockHttpSession class or replaced through setSession. Many members
 * return a constant, an empty string or null.
 */
package com.velronia.x.l.mock;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.testing.MockHttpSession;
import com.velronia.commons.util.net.DnsResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import unnamed.StringDecoder;

/** A mock http servlet request */
public class MockHttpRequest implements HttpServletRequest {
	/**
	 * Null until setCookies; getCookies hands back the same array reference that was set.
	 */
	private Cookie[] cookies;
	/**
	 * Must be "Name: value" lines separated by CRLF and ended by a blank line, which is where
	 * InternetHeaders stops reading.
	 */
	private String rawHeaders; 
	private String remoteAddr;
	/**
	 * setCharacterEncoding stores any name as given, without checking that the charset exists.
	 */
	private String characterEncoding = "UTF-8";
	private RequestMethod requestMethod;
	private HttpSession session;
	/**
	 * One value per name, so a later addParameter replaces the earlier value; Hashtable throws
	 * NullPointerException on a null key or value.
	 */
	private Hashtable<String, String> parameters = new Hashtable<String, String>();
	/**
	 * Replaced again in the constructor, so the field initializer's table is never used.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	public Object getAttribute(String key) {
		return attributes.get (key);
	}
	public String getCharacterEncoding() {
		return characterEncoding;
	}
	public String getProtocol() {
		return StringDecoder.decode ("");
	}
	public Cookie[] getCookies() {
		return cookies;
	}
	public DispatcherType getDispatcherType() {
		return null;
	}
	public String getPathTranslated() {
		return "";
	}
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}
	public AsyncContext startAsync(ServletRequest req, ServletResponse res) {
		return null;
	}
	public StringBuffer getRequestURL() {
		return null;
	}
	public String getRequestedSessionId() {
		// Delegates to the held session, so a request given setSession(null) throws
		// NullPointerException here.
		return session.getId();
	}
	public HttpSession getSession() {
		return session;
	}
	
	public void setSession(HttpSession session) {
		this.session = session;
	}

	public void login(String username, String password) throws ServletException {
	}

	public String getAuthType() {
		return null;
	}
	public ServletInputStream getInputStream() throws IOException {
		return null;
	}
	public String getHeader(String name) {
		try {
			// InternetHeaders matches names case-insensitively and joins repeated values with
			// CRLF; with the default block, getHeader("host") gives "localhost" and an absent name
			// gives null.
			InternetHeaders h = new InternetHeaders (FileUtil2.stringToStream (rawHeaders));
			return h.getHeader (name, "\r\n");
		} catch (MessagingException e) {
			// A parse failure is reported as null rather than as an exception.
			return null;
		}
	}
	public void removeAttribute(String arg0) {

	}
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}
	public String getRemoteUser() {
		return null;
	}
	public Principal getUserPrincipal() {
		return null;
	}
	public ServletContext getServletContext() {
		return null;
	}
	public MockHttpRequest(RequestMethod requestMethod, String remoteAddr) {
		this.requestMethod = requestMethod;
		this.remoteAddr = remoteAddr;
		attributes = new Hashtable<String, Object>();
		// The default block has eleven header lines; its Cookie line is not parsed into
		// getCookies, which stays null until setCookies.
		rawHeaders = 
			"Host: localhost\r\n" +
			"User-Agent: Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:73.0) Gecko/20100101 Firefox/73.0\r\n" +
			"Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8\r\n" +
			"Accept-Language: en-US,en;q=0.5\r\n" +
			"Accept-Encoding: gzip, deflate\r\n" +
			"Referer: http://localhost:7860/FrontController?operation=205\r\n" +
			"DNT: 1\r\n" +
			"Connection: keep-alive\r\n" +
			"Cookie: JSESSIONID=EA0D517463F41094DAFFD052DE47F979\r\n" +
			"Upgrade-Insecure-Requests: 1\r\n" +
			"Cache-Control: max-age=0\r\n" +
			"\r\n";
		// Each request starts with its own new session, created by the imported class of that
		// name.
		session = new MockHttpSession();
	}
	public String getRemoteAddr() {
		return remoteAddr;
	}
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}
	public String getContextPath() {
		return null;
	}
	public String getLocalAddr() {
		return "";
	}
	public String getMethod() {
		// Returns one of two StringDecoder results, chosen only by whether the method is GET.
		if (requestMethod == RequestMethod.GET) return StringDecoder.decode ("");
		return StringDecoder.decode ("");
	}
	public Part getPart(String name) throws IOException, IllegalStateException, ServletException {
		return null;
	}
	public String getQueryString() {
		return "";
	}
	public void addParameter (String key, String value) {
		this.parameters.put (key, value);
	}
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}
	public boolean isSecure() {
		return false;
	}
	public String[] getParameterValues(String name) {
		// Wraps getParameter in a one-element array, so an unknown name gives an array holding
		// null.
		return new String[]{getParameter (name)};
	}
	public void setCharacterEncoding(String charset) throws UnsupportedEncodingException {
		characterEncoding = charset;
	}
	public String getRemoteHost() {
		// Resolves the stored address on every call, with no caching here.
		return DnsResolver.reverseLookup (this.remoteAddr);
	}
	public String getServletPath() {
		return null;
	}
	public int getLocalPort() {
		return 80;
	}
	public boolean isAsyncStarted() {
		return false;
	}
	public Enumeration<String> getHeaderNames() {
		try {
			InternetHeaders h = new InternetHeaders (FileUtil2.stringToStream (rawHeaders));
			// The elements are whole header lines such as "Host: localhost", not bare names.
			return h.getAllHeaderLines();
		} catch (MessagingException e) {
			return null;
		}
	}
	public void logout() throws ServletException {
	}

	public void setRawHeaders(String value) {
		this.rawHeaders = value;
	}
	public boolean isRequestedSessionIdValid() {
		return false;
	}
	public String getServerName() {
		return StringDecoder.decode ("");
	}
	public Collection<Part> getParts() throws IOException, IllegalStateException, ServletException {
		return null;
	}
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}
	public int getServerPort() {
		return 80;
	}
	public Enumeration<String> getHeaders(String name) {
		try {
			InternetHeaders h = new InternetHeaders (FileUtil2.stringToStream (rawHeaders));
			// Also yields whole "Name: value" lines for each header matching the given name.
			return h.getMatchingHeaderLines (new String[]{name});
		} catch (MessagingException e) {
			return null;
		}
	}
	public int getContentLength() {
		return 0;
	}
	public int getRemotePort() {
		return 80;
	}
	public boolean isAsyncSupported() {
		return false;
	}
	public String changeSessionId() {
		return null;
	}
	public BufferedReader getReader() throws IOException {
		return null;
	}
	public AsyncContext startAsync() {
		return null;
	}
	public void setCookies(Cookie[] cookies) {
		this.cookies = cookies;
	}
	public String getRealPath(String path) {
		return path;
	}
	public String getContentType() {
		return "text/html";
	}
	public String getLocalName() {
		return "localhost";
	}
	public Locale getLocale() {
		return Locale.getDefault();
	}
	/**
	 * A single-element enumeration holding the JVM default locale, which getLocale also returns.
	 */
	public Enumeration<Locale> getLocales() {
		Collection<Locale> c = new HashSet<Locale>();
		c.add (Locale.getDefault());
		return Collections.enumeration (c);
	}
	public Enumeration<String> getParameterNames() {
		// Hashtable key order is unspecified, so parameter names do not come back in insertion
		// order.
		return parameters.keys();
	}
	public String getPathInfo() {
		return "";
	}
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		return null;
	}
	public long getContentLengthLong() {
		return 0;
	}
	public AsyncContext getAsyncContext() {
		return null;
	}
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}
	public boolean isUserInRole(String role) {
		return false;
	}
	public String getParameter(String name) {
		return parameters.get (name);
	}
	public String getRequestURI() {
		return null;
	}
	public String getScheme() {
		return StringDecoder.decode ("");
	}
	public Map<String, String[]> getParameterMap() {
		return null;
	}
	public HttpSession getSession(boolean arg0) {
		return null;
	}
	public void setAttribute(String name, Object object) {
		attributes.put (name, object);
	}
	public int getIntHeader(String arg0) {
		return 0;
	}
	public long getDateHeader(String arg0) {
		return 0;
	}

}
