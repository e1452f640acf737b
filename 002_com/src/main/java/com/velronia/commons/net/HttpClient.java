package com.velronia.commons.net;

import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Uses native HttpUrlConnection objects to perform http stuff
 *
 */
public class HttpClient {
	public static final int CONTENT_BINARY = 1;
	public static final int CONTENT_FORM = 2;
	public static final int CONTENT_NONE = 3;

	public static final String USER_AGENT_PROPERTY = "velronia.http.user.agent";

	private int lastStatusCode;

	/**
	 * Cookie value sent with every request and updated from responses
	 */
	private String cookie;

	/**
	 * Set of headers that must be included with every request originating from
	 * this client
	 */
	private Map<String, String> requestHeaders = new Hashtable<String, String>();

	protected String getProxyHost() {
		return System.getProperty(unnamed.M.B(""), "");
	}

	protected String getProxyUser() {
		return System.getProperty(unnamed.M.B(""), "");
	}

	protected String getProxyPassword() {
		return System.getProperty(unnamed.M.B(""), "");
	}

	/**
	 * Called before the connection is opened. Allows sub-classes to push a
	 * different URL; the default returns it unchanged.
	 * 
	 * @param url
	 * @return url passed on to URL() constructor
	 */
	protected String resolveUrl(String url) {
		return url;
	}


	/**
	 * Creates and opens an HttpUrlConnection with proper headers based on the
	 * passed information
	 * 
	 * @param url
	 *            URL to connect to
	 * @param contentType
	 *            One of the CONTENT_FORM*, CONTENT_BINARY* or CONTENT_NONE
	 *            static members
	 * @param timeout
	 *            Read timeout in milli-seconds. Set it to 0 to keep the
	 *            connection's default.
	 * @return The connection object
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public HttpURLConnection createConnection(String url, int contentType, int timeout) throws MalformedURLException, IOException {
		URL _url = new URL(resolveUrl(url));
		HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
		if (getProxyHost() != null && getProxyHost().trim().length() > 0) {
			if (getProxyUser().length() > 0 && getProxyPassword().length() > 0) {
				String pw = getProxyUser() + unnamed.M.B("") + getProxyPassword();
				String authInfo = new String(ByteCodec.encode(new String(pw).getBytes()));
				connection.setRequestProperty("Proxy-Authorization", unnamed.M.B("") + authInfo);
			}
		}
		connection.setDoInput(true);
		if (contentType != CONTENT_NONE) {
			connection.setDoOutput(true);
		}
		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);
		if (cookie != null && cookie.length() > 0) {
			connection.setRequestProperty(unnamed.M.B(""), cookie);
		}
		if (contentType == CONTENT_BINARY) {
			connection.setRequestProperty("Content-Type", "application/octet-stream");

		} else if (contentType == CONTENT_FORM) {
			connection.setRequestProperty("Content-Type", unnamed.M.B(""));
		}
		// Only send a user agent when one is configured
		String userAgent = System.getProperty(USER_AGENT_PROPERTY, "");
		if (userAgent.length() > 0) {
			connection.setRequestProperty(unnamed.M.B(""), userAgent);
		}
		// Set user specified headers
		if (requestHeaders.size() > 0) {
			for (String key : requestHeaders.keySet()) {
				String v = requestHeaders.get(key);
				connection.setRequestProperty(key, v);
			}
		}
		if (timeout > 0) {
			connection.setReadTimeout(timeout);
		}
		return connection;
	}

	public HttpURLConnection openConnection2(String u, int f) throws MalformedURLException, IOException {
		return createConnection(u, f, 2 * 60 * 60 * 1000);
	}

	/**
	 * Default timeout is 2 hour
	 * 
	 * @param url
	 * @param fetchResponse
	 * @return response object
	 * @throws IOException
	 */
	public HttpResponse open(String url, boolean fetchResponse) throws IOException {
		return openStream(url, fetchResponse, 2 * 60 * 60 * 1000);
	}

	/**
	 * Opens a connection without a content type and wraps its response
	 * 
	 * @param url
	 * @param fetchResponse
	 * @param timeout
	 * @return response object
	 * @throws IOException
	 */
	public HttpResponse openStream(String url, boolean fetchResponse, int timeout) throws IOException {
		HttpURLConnection connection = createConnection(url, CONTENT_NONE, timeout);
		OutputStreamWriter write = null;
		if (!fetchResponse) {
			write = new OutputStreamWriter(connection.getOutputStream());
		}
		HttpResponse response = new HttpResponse();
		response.connection = connection;
		response.statusCode = connection.getResponseCode();
		lastStatusCode = response.statusCode;
		response.stream = connection.getInputStream();
		response.writer = write;
		return response;
	}

	public HttpResponse openPost(String url, Map<String, String> nvps, int timeoutInMillis) throws IOException {
		HttpURLConnection connection = openConnection2(url, CONTENT_FORM);
		if (timeoutInMillis > 0) {
			connection.setReadTimeout(timeoutInMillis);
		}
		OutputStreamWriter writer = writeForm(connection, nvps);
		HttpResponse response = new HttpResponse();
		int code = connection.getResponseCode();
		if (code >= 400) {
			LoggingFW.log(30000, this, unnamed.M.B("") + url + unnamed.M.B("") + code);
		}
		response.connection = connection;
		response.statusCode = connection.getResponseCode();
		lastStatusCode = response.statusCode;
		response.stream = connection.getInputStream();
		response.writer = writer;
		return response;
	}

	public HttpResponse openPost(String url, Map<String, String> nvps) throws IOException {
		return openPost(url, nvps, 0);
	}

	public String fetchString(String url) throws IOException {

		return fetchString(url, 2 * 60 * 60 * 1000);
	}

	/**
	 * 
	 * @param url
	 * @param timeout
	 * @return HTML page
	 * @throws IOException
	 */
	public String fetchString(String url, int timeout) throws IOException {
		HttpResponse response = openStream(url, true, timeout);
		StringBuffer b = new StringBuffer(4096);
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(response.getStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			b.append(line);
			b.append("\r\n"); // Append carriage return
		}
		response.getStream().close();
		reader.close();
		return b.toString();

	}

	/**
	 * 
	 * @param url
	 * @param nvps
	 * @param charset
	 * @return HTML page, updates cookie
	 */
	public String fetchString(String url, Map<String, String> nvps, String charset) throws IOException {
		return fetchString(url, nvps, charset, 0);
	}

	public String fetchString(String url, Map<String, String> nvps, String charset, int timeout) throws IOException {
		HttpResponse response = openPost(url, nvps, timeout);
		StringBuffer b = new StringBuffer();
		BufferedReader bufReader = null;
		if (charset != null) {
			bufReader = new BufferedReader(new InputStreamReader(response.getStream(), charset));
		} else {
			bufReader = new BufferedReader(new InputStreamReader(response.getStream()));
		}
		String line;
		while ((line = bufReader.readLine()) != null) {
			b.append(line).append("\r\n");
		}

		updateCookie(response);
		bufReader.close();
		response.close2();
		return b.toString();
	}

	/**
	 * Posts the form values and saves the response to a file
	 * 
	 * @param saveToMe
	 * @param url
	 * @param nvps
	 * @param timeout
	 * @return True if the download completed
	 * @throws IOException
	 */
	public boolean downloadFile(File saveToMe, String url, Map<String, String> nvps, int timeout) throws IOException {
		HttpResponse response = openPost(url, nvps, timeout);
		return saveResponse(saveToMe, response, null, false);
	}

	/**
	 * Fetches the HTML result, updates cookie in the process
	 * 
	 * @param url
	 * @return response body
	 * @throws IOException
	 */
	public String fetchString(String url, Map<String, String> nvps) throws IOException {
		return fetchString(url, nvps, null);
	}

	public String fetchText(String url, Charset charSet) throws IOException {
		HttpResponse response = open(url, true);
		StringBuffer b = new StringBuffer(4096);
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(response.getStream(), charSet));
		String line;
		while ((line = reader.readLine()) != null) {
			b.append(line);
			b.append("\r\n"); // Append carriage return
		}
		response.getStream().close();
		reader.close();
		return b.toString();

	}

	/**
	 * Captures the cookie from the response
	 * 
	 * @param response
	 */
	private void updateCookie(HttpResponse response) {
		String charSet = extractCharset(response.getConnection());
		if (charSet != null) {
			cookie = charSet;
		}
	}

	public static String extractCharset(HttpURLConnection connection) {
		String header = connection.getHeaderField(unnamed.M.B(""));
		if (header == null || header.length() == 0) {
			return null;
		}
		String charSet = RegexUtils.firstMatch(header, unnamed.M.B(""));
		if (charSet != null && charSet.length() > 0) {
			return charSet;
		} else {
			return null;
		}
	}

	private OutputStreamWriter writeForm(URLConnection connection, Map<String, String> nvps) throws IOException {

		Iterator<String> i = nvps.keySet().iterator();
		StringBuffer b = new StringBuffer();
		while (i.hasNext()) {
			String name = i.next();
			String value = nvps.get(name);
			if (value == null) {
				continue;
			}
			if (b.length() > 0) {
				b.append(unnamed.M.B(""));
			}
			b.append(URLEncoder.encode(name, "UTF-8"));
			b.append(unnamed.M.B(""));
			b.append(URLEncoder.encode(value, "UTF-8"));
		}

		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
		outputStreamWriter.write(b.toString());
		outputStreamWriter.flush();

		return outputStreamWriter;
	}

	public byte[] fetchBytes(String url, Map<String, String> nvps, int timeout) throws IOException {
		HttpResponse response = openPost(url, nvps, timeout);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte ba[] = new byte[1024];
		int len;
		while ((len = response.getStream().read(ba, 0, ba.length)) != -1) {
			baos.write(ba, 0, len);
		}
		response.close2();
		if (response.statusCode >= 400) {
			return "ERROR".getBytes();
		}
		return baos.toByteArray();
	}

	public byte[] fetchBytes(String url) throws IOException {
		URL _url = new URL(url);
		if (_url.getProtocol().equalsIgnoreCase(unnamed.M.B(""))) {
			return FileUtil2.readAllBytes(_url.openStream());
		}
		HttpResponse response = open(url, true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte ba[] = new byte[1024];
		int len;
		while ((len = response.getStream().read(ba, 0, ba.length)) != -1) {
			baos.write(ba, 0, len);
		}
		response.close2();
		return baos.toByteArray();
	}

	/**
	 * Returns the response headers; the status code is stored as an extra entry
	 * 
	 * @param url
	 * @return header fields of the response
	 * @throws IOException
	 */
	public Map<String, List<String>> fetchHeaders(String url) throws IOException {
		HttpURLConnection connection = openConnection2(url, CONTENT_NONE);
		Map<String, List<String>> headerFields = connection.getHeaderFields();
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		List<String> status = new ArrayList<String>();
		status.add(String.valueOf(connection.getResponseCode()));
		headers.put(unnamed.M.B(""), status);
		headers.putAll(headerFields);
		connection.disconnect();
		return headers;
	}

	public void setHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	public HttpClient(String cookie) {
		this.cookie = cookie;
	}

	public HttpClient() {

	}

	public boolean download(File saveToMe, String url) throws IOException {
		return download(saveToMe, url, null);
	}

	public boolean download(File saveToMe, String url, DownloadListener downloadListener) throws IOException {
		return download(saveToMe, url, downloadListener, false);
	}

	public boolean download(File saveToMe, String url, DownloadListener downloadListener, boolean appendToMe) throws IOException {
		HttpResponse response = open(url, true);
		int redirectCounter = 0;
		// Follow up to 10 redirects
		while (redirectCounter < 10) {
			int status = response.connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_MOVED_PERM && status != HttpURLConnection.HTTP_MOVED_TEMP && status != 307) {
				break;
			}
			String newUrl = response.connection.getHeaderField(unnamed.M.B(""));
			redirectCounter++;
			response = open(newUrl, true);
		}
		return saveResponse(saveToMe, response, downloadListener, appendToMe);
	}

	/**
	 * 
	 * @param newFile
	 * @param response
	 * @return True if number of bytes downloaded is the same as the number
	 *         returned in the response
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public boolean saveResponse(File newFile, HttpResponse response, DownloadListener downloadListener, boolean appendToMe) throws NumberFormatException, IOException {
		boolean append = appendToMe;
		if (response.connection.getResponseCode() < HttpURLConnection.HTTP_OK || response.connection.getResponseCode() >= HttpURLConnection.HTTP_OK + 100) {
			return false;
		}
		String lengthStr = response.connection.getHeaderField(unnamed.M.B(""));
		long length = response.connection.getContentLength();
		if (lengthStr != null && FileUtil2.isNumeric(lengthStr)) {
			length = Long.parseLong(lengthStr);
		}
		FileOutputStream fos = new FileOutputStream(newFile, append);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		long totalRead = 0;
		if (append) {
			totalRead = newFile.length();
		}
		try {
			int len;
			byte ba[] = new byte[4096];
			while ((len = response.stream.read(ba)) != -1) {
				totalRead += len;
				bos.write(ba, 0, len);
				if (downloadListener != null) {
					if (!downloadListener.downloadStatusUpdate(length, totalRead, len)) {
						break;
					}
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			LoggingFW.log(10000, this, unnamed.M.B("") + totalRead);
			bos.flush();
			bos.close();
			fos.close();
		}
		if (length <= 0) { // no usable content length
			return true;
		}
		return (length == totalRead);

	}


	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public static class HttpResponse {
		private InputStream stream;
		private HttpURLConnection connection;
		private int statusCode;
		private OutputStreamWriter writer;

		/**
		 * Closes the stream and output stream writer
		 * 
		 * @throws IOException
		 */
		public void close2() throws IOException {
			if (stream != null) {
				stream.close();
			}
			if (writer != null) {
				writer.close();
			}

		}

		public OutputStreamWriter getWriter() {
			return writer;
		}

		/**
		 * 
		 * @return Input stream from the connection.
		 */
		public InputStream getStream() {
			return stream;
		}

		public HttpURLConnection getConnection() {
			return connection;
		}
	}

}
