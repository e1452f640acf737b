package com.velronia.web;

import com.velronia.logging.Logger2;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.core.util.text.HeaderTokenizer;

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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
	A simple utility to fetch contents of a web page as a string.
*/

public class HttpClient {	

	/**
	 * Identifies binary content type in a POST request
	 */
	public final static int BINARY_CONTENT_TYPE = 1;
	/**
	 * Identifies text content type in a POST request
	 */
	public final static int TEXT_CONTENT_TYPE = 2;
	/**
	 * Identifies the GET method in an HTTP request
	 */
	public final static int GET_METHOD = 3;
	
	/**
	 * This property name must be used to set a user agent to be used in the 
	 * HTTP requests fired from this class. If set, this class set the user agent
	 * header param with the value given by this property.
	 */
	public static final String		USER_AGENT_PROPERTY				= "velronia.http.user.agent";
	
	private String cookie;
	/**
	 * Contains the last response code received from the server
	 */
	private int responseCode;
	/**
	 * The HTTP headers to be sent in the request to the HTTP server
	 */
	private Map<String, String> requestHeaders = new Hashtable<String, String>();

	/**
	 * Bundles information returned from the server in a response.
	 */
	public static class Response2 {
		private InputStream input;
		private OutputStreamWriter writer;
		private HttpURLConnection connection;
		private int responseCode;
		
		/**
		 * Returns the HTTP connection associated with this Response
		 * @return
		 */
		public HttpURLConnection getConnection() {
			return connection;
		}
		/**
		 * Closes this response
		 * @throws IOException
		 */
		public void close2() throws IOException {
			if (input != null) {
				input.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		
		/**
		 * Returns the writer associated with this response
		 * @return
		 */
		public OutputStreamWriter getWriter() {
			return writer;
		}
		/**
		 * Returns the input stream from this response
		 * @return
		 */
		public InputStream getInputStream() {
			return input;
		}
	}
	
	/**
	 * creates a new HTTPClient
	 */
	public HttpClient() {
		super();
	}

	/**
	 * @param cookie
	 */
	public HttpClient(String cookie) {
		super();
		this.cookie = cookie;
	}

	/**
	 * Downloads contents at the specified URL to the specified file.
	 * @param file
	 * @param spec
	 * @throws IOException 
	 */
	public boolean download(File file, String spec) throws IOException {
		return downloadWithProgress(file, spec, null);
	}

	/**
	 * Fetches the bytes at the specified URL.
	 * 
	 * @param spec
	 * @return bytes
	 * @throws IOException
	 */
	public byte[] fetchBytes(String spec) throws IOException {
		URL url = new URL(spec);

		if (url.getProtocol().equalsIgnoreCase(StringDecoder.k(""))) {
			return FileUtils.readBytes(url.openStream());
		}
		
		Response2 response = open(spec, true);
		InputStream input = response.getInputStream();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int tmp = 0;

		while ((tmp = input.read(buffer, 0, 1024)) != -1) {
			baos.write(buffer, 0, tmp);
		}
		response.close2();
		return baos.toByteArray();
	}

	/**
	 * Sends the specified parameters to the URL for processing and returns the
	 * response as an array bytes
	 * 
	 * @param urlSpec
	 * @param params
	 * @param timeout
	 * @return bytes
	 * @throws IOException
	 */
	public byte[] fetchBytesWithParams(String urlSpec, Map<String, String> params, int timeout) throws IOException {

		Response2 response = request(urlSpec, params, timeout);
		InputStream input = response.getInputStream();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int tmp = 0;

		while ((tmp = input.read(buffer, 0, 1024)) != -1) {
			baos.write(buffer, 0, tmp);
		}
		response.close2();

		if (response.responseCode >= 400) {
			// In the case of an error, the string "ERROR" represents the content.
			return "ERROR".getBytes();
		}

		return baos.toByteArray();
	}

	/**
	 * Downloads from the specified URL, following redirects, without resuming.
	 * 
	 * @param file
	 * @param spec
	 * @param callback
	 * @return
	 * @throws IOException
	 */
	public boolean downloadWithProgress(File file, String spec, ProgressCallback callback) throws IOException {
		return downloadWithRedirects(file, spec, callback, false);
	}

	/**
	 * Tries to download from the specified URL. If at some point the request is
	 * redirected to a new URL, the download still proceeds (up to 10
	 * redirections).
	 * 
	 * @param file
	 * @param spec
	 * @param callback
	 * @return
	 * @throws IOException
	 */
	public boolean downloadWithRedirects(File file, String spec, ProgressCallback callback, boolean resume) throws IOException {
		Response2 response = open(spec, true);
		int j = 0;
		while (j < 10) {
			HttpURLConnection con = response.getConnection();
			int cx = con.getResponseCode();
			if (cx == HttpURLConnection.HTTP_MOVED_PERM || cx == HttpURLConnection.HTTP_MOVED_TEMP || cx == 307) {
				String newUrl = con.getHeaderField(StringDecoder.k(""));
				response = open(newUrl, true);
			} else {
				break;
			}
			j++;
		}
		return saveResponse(file, response, callback, resume);
	}

	/**
	 * Downloads contents at the specified URL passing the specified parameters
	 * to the web server. The response from the server is written to the
	 * specified file.
	 * 
	 * @param file
	 * @param url
	 * @param params
	 * @param timeout
	 *            If a timeout occurs, a ReadTimeout exception is thrown. No
	 *            Timeout is used if 0 is passed.
	 * @throws IOException
	 */
	public boolean downloadWithParams(File file, String url, Map<String, String> params, int timeout) throws IOException {
		return saveResponse(file, request(url, params, timeout), null, false);
	}

	/**
	 * Subclasses should override this to transform URLs before firing the request
	 * @param spec
	 * @return
	 */
	protected String resolveUrl(String spec) {
		return spec;
	}

	/**
	 * This method appends a header parameter to the request fired to the HTTP 
	 * server 
	 * @param name
	 * @param value
	 */
	public void putHeader(String name, String value){
		requestHeaders.put(name, value);
	}
	
	/**
	 * Attempts to extract a file name parameter from a response header. If it
	 * succeeds, it returns this name, otherwise null.
	 * 
	 * @param con
	 * @return
	 */
	public static String getFileNameFromHeader(HttpURLConnection con) {
		String disposition = con.getHeaderField(StringDecoder.k(""));
		if (disposition == null || disposition.length() == 0)
			return null;
		String path = HeaderTokenizer.getParameter(disposition, StringDecoder.k(""));
		if (path != null && path.length() > 0) {
			return path;
		}
		return null;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Reads the response's input stream and writes its contents to the file
	 * 
	 * @param file
	 * @param response
	 * @param callback
	 * @param isResuming
	 * @throws IOException
	 * @throws NumberFormatException
	 */
	public boolean saveResponse(final File file, Response2 response, ProgressCallback callback, boolean isResuming) throws NumberFormatException, IOException {

		boolean isWritten = true;

		int bytes2;
		if (isResuming) {
			bytes2 = 1; // Does not matter what it is. If it is anything but 0,
						// you get the same result.
		} else {
			bytes2 = 0;
		}

		if (response.connection.getResponseCode() >= 200 && response.connection.getResponseCode() < 300) {
			String responseLength = response.connection.getHeaderField(StringDecoder.k(""));

			long totalBytes = response.connection.getContentLength();
			if (responseLength != null && FileUtils.isNumeric(responseLength)) {
				totalBytes = Long.parseLong(responseLength);
			}
			FileOutputStream fos = new FileOutputStream(file, bytes2 != 0);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			long bytesRead = 0;
			if (bytes2 != 0) {
				bytesRead = file.length();
			}
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = response.input.read(buffer)) != -1) {
					bytesRead += count;
					bos.write(buffer, 0, count);
					if (callback != null && !callback.shouldContinue(totalBytes, bytesRead, count)) {
						break;
					}
				}
			} catch (IOException e) {
				// Do not eat this exception. Let the caller know what happened.
				throw e;
			} finally {
				Logger2.log(10000, this, StringDecoder.k("") + bytesRead);
				bos.flush();
				bos.close();
				fos.close();
				if (totalBytes > 0) {
					isWritten = totalBytes == bytesRead;
				}
			}
		} else {
			isWritten = false;
		}
		return isWritten;
	}

	
	/**
	 * Fetches the String contained at the specified URL using a time out of two hours. 
	 * @param spec
	 * @return
	 * @throws IOException
	 */
	public String fetchTextWithDefaultTimeout(String spec) throws IOException {
		return fetchTextWithTimeout(spec, 2 * 60 * 60 * 1000); // 2 hours.
	}

	/**
	 * Fetches the String contained at the specified URL. 
	 * @param spec
	 * @return
	 * @throws IOException
	 */
	public String fetchTextWithTimeout(String spec, int timeout) throws IOException {
		Response2 response = openRequest(spec, true, timeout);
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getInputStream()));
		StringBuffer buffer = new StringBuffer(4096);
		String line;
		while ((line = reader.readLine()) != null) {
			buffer.append(line).append("\r\n");			
		}
		response.getInputStream().close();
		reader.close();
		return buffer.toString();
	}
	
	/**
	 * Posts the parameters to the specified URL and returns the response as a String.
	 * @param spec
	 * @param params
	 * @return
	 * @throws IOException
	 */
	public String fetchText(String spec, Map<String, String> params) throws IOException {
		return readText(spec, params, null);
	}
		
	/**
	 * Reads the URL indicated by spec
	 * @param spec
	 * @param charset The charset of the response
	 * @throws IOException
	 */
	public String readText(String spec, Charset charset) throws IOException {
		Response2 response = open(spec, true);
		InputStream input = response.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset));
		StringBuffer buffer = new StringBuffer(4096);
		String line;
		while ((line = reader.readLine()) != null) {
			buffer.append(line).append("\r\n");
		}
		response.getInputStream().close();
		reader.close();
		return buffer.toString();			
	}	
	
	/**
	 * Reads the URL indicated by spec
	 * @param spec
	 * @param params
	 * @param encoding The encoding of the response, if known. 
	 * @throws IOException
	 */
	public String readText(String spec, Map<String, String> params, String encoding) throws IOException {
		return readText(spec, params, encoding, 0);
	}
	
	/**
	 * Reads the URL indicated by spec
	 * @param spec
	 * @param params
	 * @param encoding The encoding of the response, if known. 
	 * @param timeout The time out to use in the request
	 * @throws IOException
	 */
	public String readText(String spec, Map<String, String> params, String encoding, int timeout) throws IOException {
		Response2 response = request(spec, params, timeout);
		InputStream input = response.getInputStream();
		BufferedReader 	reader = (encoding != null) ?
				new BufferedReader(new InputStreamReader(input, encoding)) :
					new BufferedReader(new InputStreamReader(input));
		
		StringBuffer buffer = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null) {
			buffer.append(line).append("\r\n");
		}	
		captureCookie(response);
		reader.close();
		response.close2();
		return buffer.toString();			
	}	

	/**
	 * Fire a GET request to the specified URL and returns the server response
	 * @param spec
	 * @return
	 * @throws IOException
	 */
	public Response2 open(String spec, boolean closeOnCleanUp) throws IOException {
		return openRequest(spec, closeOnCleanUp, 2 * 60 * 60 * 1000); // 2 hours
	}

	/**
	 * Returns the cookie sent with the requests.
	 * 
	 * @return
	 */
	public String getCookie() {
		return cookie;
	}

	/**
	 * Sets the cookie sent with the requests.
	 * 
	 * @param cookie
	 */
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Fires a GET request to the specified URL and returns the server response.
	 * 
	 * @param spec
	 * @param closeOnCleanUp
	 *            If false, a writer on the connection's output stream is created
	 * @param timeout
	 *            The read timeout. 0 disables time out
	 * @return
	 * @throws IOException
	 */
	public Response2 openRequest(String spec, boolean closeOnCleanUp, int timeout) throws IOException {

		HttpURLConnection con = null;
		OutputStreamWriter writer = null;
		con = createConnection(spec, HttpClient.GET_METHOD, timeout);
		if (!closeOnCleanUp) {
			writer = new OutputStreamWriter(con.getOutputStream());
		}
		
		Response2 toReturn = new Response2();
		toReturn.connection = con;
		toReturn.responseCode = con.getResponseCode();
		responseCode = toReturn.responseCode;
		InputStream is = con.getInputStream();
		toReturn.input = is;
		toReturn.writer = writer;
		return toReturn;
	}

	/**
	 * Sends the specified form parameters to the URL to complete the POST
	 * request. The default time out is 2 hours. So after posting the
	 * parameters, if 2 hours elapse and there is no response from the server,
	 * an error is thrown.
	 * 
	 * @param urlSpec
	 * @param params
	 * @return
	 * @throws IOException
	 */
	public Response2 openWithParams(String urlSpec, Map<String, String> params) throws IOException {
		return request(urlSpec, params, 0);
	}

	/**
	 * Sends the specified parameters to the URL for processing
	 * 
	 * @param urlSpec
	 * @param params
	 * @param timeout
	 *            If a timeout occurs, a ReadTimeout exception is thrown. No
	 *            Timeout is used if 0 is passed.
	 * @return
	 * @throws IOException
	 */
	public Response2 request(String urlSpec, Map<String, String> params, int timeout) throws IOException {

		HttpURLConnection con = openConnection2(urlSpec, HttpClient.TEXT_CONTENT_TYPE);
		if (timeout > 0) {
			con.setReadTimeout(timeout);
		}
		OutputStreamWriter writer = writeForm(con, params);
		Response2 toReturn = new Response2();
		int rc;
		if ((rc = con.getResponseCode()) >= 400) {
			// Log all error responses here.
			Logger2.log(30000, this, StringDecoder.k("") + urlSpec + StringDecoder.k("") + rc);
		}

		toReturn.connection = con;
		toReturn.responseCode = con.getResponseCode();
		responseCode = toReturn.responseCode;
		InputStream is = con.getInputStream();
		toReturn.input = is;
		toReturn.writer = writer;
		return toReturn;
	}

	/**
	 * Stores the value extracted from the response headers as the cookie, if present.
	 * 
	 * @param response
	 */
	private void captureCookie(Response2 response) {
		String cookie2;
		if ((cookie2 = getFileNameFromHeader(response.getConnection())) != null) {
			this.cookie = cookie2;
		}
	}

	/**
	 * Creates an HTTP connection.
	 * 
	 * @param urlSpec
	 *            Of the server to connect to.
	 * @param method
	 *            One of the method constants in this class
	 * @param timeout
	 *            No timeout is used if 0 is passed
	 * @return The created HTTP connection.
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public HttpURLConnection createConnection(String urlSpec, int method, int timeout) throws MalformedURLException,
	IOException {
		urlSpec = resolveUrl(urlSpec);
		
		URL url = new URL(urlSpec);

		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		if (getProxyHost() != null && getProxyHost().trim().length() > 0 && getProxyUser().length() > 0
				&& getProxyPassword().length() > 0) {
			String userName = getProxyUser();
			String password = getProxyPassword();
			String proxyName = userName + StringDecoder.k("") + password;
			String proxy2 = new String(Base64Files.encode(new String(proxyName).getBytes()));
			con.setRequestProperty("Proxy-Authorization", StringDecoder.k("")
					+ proxy2);
		}

		con.setDoInput(true);
		if (method != HttpClient.GET_METHOD) {
			con.setDoOutput(true);
		}
		con.setUseCaches(false);
		con.setDefaultUseCaches(false);
		if (cookie != null && cookie.length() > 0) {
			con.setRequestProperty(StringDecoder.k(""), cookie);
		}
		if (method == HttpClient.BINARY_CONTENT_TYPE) {
			con.setRequestProperty("Content-Type", "application/octet-stream");
		} else if (method == HttpClient.TEXT_CONTENT_TYPE) {
			con.setRequestProperty("Content-Type",
					StringDecoder.k(""));
		}
		
		// Append the user agent if specified
		String userAgent;
		if ((userAgent = System.getProperty(USER_AGENT_PROPERTY, "")).length() > 0) {
			con.setRequestProperty(StringDecoder.k(""), userAgent);
		}
		
		// Append the properties
		if (requestHeaders.size() > 0){
			Iterator<String> itr = requestHeaders.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = requestHeaders.get(key);
				con.setRequestProperty(key, value);
			}
		}
		
		if (timeout > 0) {
			con.setReadTimeout(timeout);
		}
		return con;
	}

	/*
	 * Sends the specified form parameters to the URL to complete the POST
	 * request.
	 */
	private OutputStreamWriter writeForm(URLConnection con, Map<String, String> params) throws IOException {
		// Send the request data

		Iterator<String> e = params.keySet().iterator();
		StringBuffer data = new StringBuffer();
		while (e.hasNext()) {
			String key = (String) e.next();
			String value = (String) params.get(key);
			if (value == null) {
				continue;
			}

			if (data.length() > 0) {
				data.append(StringDecoder.k(""));
			}
			data.append(java.net.URLEncoder.encode(key, "UTF-8")).append(StringDecoder.k(""))
			.append(java.net.URLEncoder.encode(value, "UTF-8"));

		}

		// Write the form data
		OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
		wr.write(data.toString());
		wr.flush();
		return wr;
	}

	protected String getProxyHost() {
		return System.getProperty(StringDecoder.k(""), "");
	}

	protected String getProxyUser() {
		return System.getProperty(StringDecoder.k(""), "");
	}

	protected String getProxyPassword() {
		return System.getProperty(StringDecoder.k(""), "");
	}

	/**
	 * Creates an HTTP connection to the specified URL with a read timeout of two hours.
	 * 
	 * @param urlString
	 * @param method One of the method specifiers defined in this class
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public HttpURLConnection openConnection2(String urlString, int method) throws MalformedURLException, IOException {
		return createConnection(urlString, method, 2 * 60 * 60 * 1000); // 2 hours
	}

	/**
	 * Returns a hash with the HTTP response headers and the response code from the specified URL.
	 * The response code is stored under its own key.
	 * 
	 * @param urlString
	 * @return
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public Map<String, List<String>> getHeaders(String urlString) throws IOException {
		HttpURLConnection conn = openConnection2(urlString, HttpClient.GET_METHOD);
		Map<String, List<String>> inmap = conn.getHeaderFields();

		Map<String, List<String>> outmap = new HashMap<String, List<String>>();
		List<String> cod = new ArrayList<String>();
		cod.add(new StringBuilder().append(conn.getResponseCode()).toString());
		outmap.put(StringDecoder.k(""), cod);
		outmap.putAll(inmap);

		conn.disconnect();
		return outmap;
	}
}
