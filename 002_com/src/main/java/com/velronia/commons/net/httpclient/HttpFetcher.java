package com.velronia.commons.net.httpclient;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.progress.TransferListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.http.methods.GenericMethod;
import com.velronia.commons.net.http.methods.GetMethod;
import com.velronia.commons.net.http.methods.PostMethod;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class provides helper methods to retrieve contents from a URL.
 */
public class HttpFetcher {

	private static final String EMPTY = "";
	protected HttpMethod method;
	protected InputStream stream = null;
	protected static String lastResponse = null;
	protected Header[] headers;
	
	protected ConnectionSettings settings = new ConnectionSettings();
	public HttpFetcher(int connectionTimeout){
		settings.setConnectTimeout(connectionTimeout);
		settings.setReadTimeout(connectionTimeout);
	}
	
	/**
	 * If 'headers' is not NULL, then then they HTTP headers of the response after HTTP request
	 * is made will be added in that map.
	 * @param data The data to be sent in the HTTP request.
	 * @return Response body (content type will be ignored)
	 */
	public String fetch(String url, String data, Map<String, List<String>> headers) throws VelroniaException {
		
		url = fetchContent(url, false, data);

		// Convert the array of Header objects into Map<String,List<String>>
		if(headers != null){
			Header[] array = getHeaders();
			List<String> list;
			String key, val;
			for (Header header : array) {
				key = header.getName().toLowerCase();
				val = header.getValue();
				
				list = headers.get(key); // Map<String,List<String>>
				if(list == null){
					list = new ArrayList<String>();
					headers.put(key, list);
				}
				list.add(val);
			}
		}
		return url;
	}
	/**
	 * Opens a connection to the specified URL
	 */
	protected void open(String url, int recurseLevel, String data) throws VelroniaException {
		
		openWithMethod(Mode.DEFAULT, url, recurseLevel, data);
		
	}

	/**
	 * Open a stream to the specific URL
	 */
	public InputStream getInputStream() throws IOException {
		return method.getInputStream();
	}
	/**
	 * Closes the connection created by the open(...) method.
	 */
	public void close() {

		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
		}
		if (method != null) {
			method.close();
		}
	}
	
	public HttpMethod getMethod(){
		return method;
	}
	/**
	 * Returns the status line for the request. Call this after sending the HTTP request, or else it will return empty string.
	 */
	public String getStatusLine(){
		if(method == null || method.getHeader(EMPTY) == null){
			return EMPTY;
		}
		return method.getHeader(EMPTY).getValue();
	}
	
	private void configureProxy() {
		try {

			if(System.getProperty(StringDecoder.decode("")) == null){
				return;
			}
			
			if (!System.getProperty(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
				return;
			}

			String host = System.getProperty(StringDecoder.decode(""));
			String port = System.getProperty(StringDecoder.decode(""));
			String name = System.getProperty(StringDecoder.decode(""));
			String value = System.getProperty(StringDecoder.decode(""));

			// If we don't have proxy host information, return
			if(host == null || FileUtil2.isNumeric(port) == false){
				return;
			}

			setCookie(host, Integer.parseInt(port), name, value);
		} catch (Throwable e) {
			// Print only the message here, not the whole stack trace
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Retrieves content from the specified URL. It returns an empty string in case of error,
	 * such as if getStatusCode() returns a value >= 400.
	 */
	public String fetchText(String url) throws VelroniaException {
		return fetchContent(url, false, null);
	}

	public static boolean downloadFile(File targetFile, String sourceUrl) {
		return downloadWithProgress(targetFile, sourceUrl, null, null);
	}
	
	/**
	 * Returns NULL if the response header check fails.
	 */
	public byte[] fetchBytes(String url) throws VelroniaException {

		try {
			openUrl(url);
			if (method.getHeader(EMPTY) == null
					|| method.getHeader(EMPTY).getValue().startsWith(EMPTY) == false) {
				return null;
			}
			return method.getResponseBody();
		} catch (Exception e) {
			throw new VelroniaException(StringDecoder.decode("") + url + StringDecoder.decode("") + e.getMessage());
		}

	}

	public static byte[] downloadBytes(String urlAddress) throws VelroniaException {

		HttpFetcher fetcher = new HttpFetcher(10000);
		byte[] bytes = null;
		try {
			fetcher.openUrl(urlAddress);
			int len = fetcher.getContentLength();
			int code = fetcher.getStatusCode();
			if (code > 300) {
				throw new VelroniaException(StringDecoder.decode("") + urlAddress + StringDecoder.decode("") + code);
			}

			bytes = fetcher.method.getResponseBody();
			if (len > 0 && len != bytes.length) {
				throw new VelroniaException(StringDecoder.decode("") + len + StringDecoder.decode("") + bytes.length + StringDecoder.decode("") + urlAddress);
			}
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage());
		}

		return bytes;
	}

	public String fetchWithParam(String url, String data) throws VelroniaException {
		return fetch(url, data, null);
	}

	public void openUrl(String url) throws VelroniaException {

		openWithMethod(Mode.DEFAULT, url, 0, null);
		
	}

	/**
	 * It compares the actual hash value of the file to downloaded from 'fileUrl' 
	 * with the hash value declared by the 'expectedHash' URL. If they match, we have
	 * verified downloaded the correct file.
	 * @param expectedHash URL from which the expected hash value is read.
	 * @return True will indicate that the hash was verified - otherwise false.
	 */
	public static boolean downloadVerified(File targetFile, String fileUrl, String expectedHash) {
		boolean b = downloadFile(targetFile, fileUrl); 
		if(b){
			try {
				String expectedHashValue = readUrlText(expectedHash);
				if (expectedHashValue != null && expectedHashValue.length() > 0) {
					String actualHash = HashUtil.hashFile(targetFile);
					if (actualHash != null) {
						return actualHash.trim().equalsIgnoreCase(expectedHashValue.trim());
					}
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, "", StringDecoder.decode("") + fileUrl + StringDecoder.decode("") + e.getMessage());
			}
		}
		return false;
	}

	public void openWithData(String url, String data) throws VelroniaException {

		openWithMethod(Mode.DEFAULT, url, 0, data);
		
	}

	/**
	 * Downloads content from the url. Be aware that it will return an empty string if the content could not be found, such as if 404 or 503 error was received.
	 */
	public static String readUrlText(String url) throws VelroniaException {

		HttpFetcher fetcher = new HttpFetcher(10000);
		String content = null;
		content = fetcher.fetchText(url);
		fetcher.close();

        return content;
	}
	public static void main(String[] args) {
		int connTimeout = 5000;
		HttpFetcher hf = new HttpFetcher(connTimeout);
		hf.settings.setReadTimeout(5000);

		try {
			byte[] bytes = downloadBytes(StringDecoder.decode(""));
			FileUtil2.writeFile(StringDecoder.decode(""), bytes);
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
		connTimeout = 5000;
		hf = new HttpFetcher(connTimeout);
		try {
			String content = hf.fetchContent(StringDecoder.decode(""), true, null);

			System.out.println(content);
			hf.close();

			content = hf.fetchText(StringDecoder.decode(""));

			System.out.println(content);
			hf.close();

			hf.openUrl(StringDecoder.decode(""));

			System.out.println(StringDecoder.decode("") + hf.method.getRequestContext().getUrl() + StringDecoder.decode("") + hf.method.getStatusMessage());

			for (Header h : hf.method.getHeaders()) {
				System.out.print(h.toString());
			}
			hf.close();
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}


	public ConnectionSettings getSettings(){
		return settings;
	}
	/**
	 * Returns the status code of the last URL opened.
	 */
	public int getStatusCode() {
		if(method == null){
			return 0;
		}
		return method.getStatusCode();
	}
	
	protected void openWithMethod(Mode mode, String url, int recurseLevel, String data) throws VelroniaException {
		
		if(recurseLevel > 5){
			throw new VelroniaException(StringDecoder.decode(""));
		}
		
		if(mode == Mode.GET){
			this.method = new GetMethod(url);
		}else if(mode == Mode.POST){
			this.method = new PostMethod(url);
		}else{
			this.method = new GenericMethod(url);
		}
		
		this.method.setFollowRedirects(true);
		method.setUseCache(false);
		
		beforeConnect();
		
		try {
			
			if(method.getRequestContext().hasUrl() == false){
				method.getRequestContext().setUrl(url);
			}

			if(data != null && data.length() > 0){
				method.addParameter(StringDecoder.decode(""), data);
			}
			
			
			configureProxy();
			settings.execute(method);
			
			this.headers = method.getHeaders();
			
			// Follow a redirect by opening the new location, up to the recursion limit
			Header header;
			if (method.isRedirect() && (header = method.getHeader(EMPTY)) != null && (url = header.getValue()) != null && url.length() > 0) {
				openWithMethod(mode, url, recurseLevel + 1, data);
				return;
			}

		}catch(MimeParseException e){
			throw new VelroniaException(e.getMessage(), e);
		} catch (UnknownHostException e){
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * This method provides an interface to change the default configuration before a connection is made. 
	 * 
	 * Implementation should be provided by the application.
	 */
	protected void beforeConnect(){}
	
	/**
	 * @param targetFileName File name without the path, eg. "file.pdf"
	 */
	public static boolean downloadToPath(String targetFileName, String sourceUrl) {
		return downloadFile(new File(targetFileName), sourceUrl);
	}

	public static boolean downloadWithProgress(File targetFile, String sourceUrl, StringBuffer errOut, TransferListener listener) {
		try {
			HttpFetcher hf = new HttpFetcher(60000);
			
			hf.openUrl(sourceUrl);
			int statusCode = hf.getStatusCode();
			if (statusCode < 200 || statusCode >= 300) {
				if (errOut != null) {
					errOut.append(StringDecoder.decode("") + hf.getStatusCode() + StringDecoder.decode(""));
				}
				return false;
			}

			int contentLength = hf.getContentLength();
			if (contentLength < 0) {
				contentLength = 0;
			}

			InputStream is = hf.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			FileOutputStream fos = new FileOutputStream(targetFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			int read = 0;
			int offset = 0;
			
			byte buffer[] = new byte[4096];
			long times = 0;
			while ((read = bis.read(buffer)) != -1) {
				offset += read;
				bos.write(buffer, 0, read);
				
				if (listener != null) {
					times++;
					if (times % 15 == 0) {
						listener.onTransfer(contentLength, offset);
					}
				}
			}
			LoggingFW.log(10000, "", StringDecoder.decode("") + offset);

			bos.flush();
			bos.close();
			fos.close();
			hf.close();
			
			if (listener != null) {
				listener.onTransfer(offset, offset);
			}
			
			if (offset < contentLength) {
				if (errOut != null) {
					errOut.append(StringDecoder.decode("") + contentLength + StringDecoder.decode("") + offset);
				}
				return false;
			}			

		} catch (VelroniaException e) {
			LoggingFW.log(30000, "", StringDecoder.decode("") + targetFile.getName() + StringDecoder.decode("") + e.getMessage());
			if (errOut != null) {
				errOut.append(StringDecoder.decode("") + targetFile.getName() + StringDecoder.decode("") + e.getMessage());
			}
			return false;
		} catch (IOException e) {
			LoggingFW.log(30000, "", StringDecoder.decode("") + targetFile.getName() + StringDecoder.decode("") + e.getMessage());
			if (errOut != null) {
				errOut.append(StringDecoder.decode("") + targetFile.getName() + StringDecoder.decode("") + e.getMessage());
			}
			return false;
		}

		return true;
	}
	
	/**
	 * Retrieves Content-Length header of the last request. It will return 0 if the header is missing. 
	 */
	public int getContentLength() {
		if(method == null || method.getHeader(EMPTY) == null){
			return 0;
		}
		return Integer.parseInt(method.getHeader(EMPTY).getValue());		
	}

	/**
	 * Returns an empty string if status code of the request is >= 400. This can happen if 404, 500 or some error occurs on the server side.
	 * @return Reponse body (content type will be ignored)
	 */
	public String fetchContent(String url, boolean stripHeaders, String data) throws VelroniaException {

		try {

			LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(url).toString());

			openWithData(url, data);
			
			if(getStatusCode() >= 400){
				LoggingFW.log(30000, this, StringDecoder.decode("") + url + StringDecoder.decode("") + getStatusCode());
				return EMPTY;
			}
			
			String statusLine = getStatusLine();
			LoggingFW.log(10000, "", "" + statusLine);
			
			if (stripHeaders) {
				if (getStatusLine().toLowerCase().startsWith(EMPTY) == false &&
					!statusLine.equalsIgnoreCase(StringDecoder.decode(""))) {
					return EMPTY;
				}
				return method.getBodyText();
			}
			return method.getBodyText();

		} catch (Exception e) {
			throw new VelroniaException(StringDecoder.decode("") + url + StringDecoder.decode("") + e.getMessage());
		}

	}

	public InputStream openStream(String url) throws VelroniaException {
		
		HttpMethod method = new GenericMethod(url);
		method.setFollowRedirects(true);
		try {
			settings.execute(method);
			return method.getInputStream();
		} catch (MimeParseException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Returns all the response headers. 
	 */
	public Header[] getHeaders(){
		return headers;
	}

	/**
	 * This method sets the proxy server information used by this
	 * HttpFetcher class.
	 */
	protected void setCookie(String host, int port, String username, String password) {
		if(host == null || host.length() == 0){
			return;
		}
		
		settings.getProxySettings().setAddress(host, port);
		
		if(username != null && username.length() > 0){
			Cookie2 cookie = new Cookie2(username, password);
			settings.getCookieStore().addCookie(null, null, cookie);
		}
	}
	
}
