/*
 * Fetches a URL's response headers and keeps them for later lookup. resolve decodes the URL if
 * asked, has HttpClient fetch the headers, and copies them into a map keyed by lower-cased name.
 * It then parses one header as an integer into errorCode, while any exception instead sets a
 * negative ERROR_ code and a message. Call resolve or fetch before any getter.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public class HostResolver {

	/**
	 * Set only after the headers map is built; getHeader checks it first because headers is null
	 * before then.
	 */
	private boolean resolved;
	private int errorCode;
	private String errorMessage;
	private Map<String, List<String>> headers;

	/**
	 * Each failure code is negative; resolve stores the one matching the exception it caught.
	 */
	public final static int ERROR_GENERIC = -100;
	public final static int ERROR_MALFORMED_URL = -3;
	public final static int ERROR_UNKNOWN_HOST = -2;
	public final static int ERROR_CONNECT = -4;
	public final static int ERROR_IO = -5;
	public final static int ERROR_ILLEGAL_ARGUMENT = -6;
	public final static int ERROR_SSL_HANDSHAKE = -7;
	public final static int STATUS_NONE = -1;

	public String getDefaultHeader() {
		return getHeader(unnamed.M.B(""));
	}

	public String getHeaders() {
		return getHeader("");
	}

	public String getHeaderText() {
		return getHeader(unnamed.M.B(""));
	}

	/**
	 * Fetches the headers of the page specified in {@code urlString} and populates the response headers
	 * @param urlString
	 * @param isEncoded
	 */
	public void resolve(String urlString, boolean isEncoded){
		String host = "";

		try {
			
			String url = isEncoded ? FileUtil2.decode(urlString) : urlString;
			URL u = new URL(url);
			host = u.getHost();
			HttpClient httpClient = new HttpClient();
			Map<String, List<String>> headersFromRequest = httpClient.fetchHeaders(url);

			headers = new HashMap<String, List<String>>(headersFromRequest.size());
			for (Iterator<String> e = headersFromRequest.keySet().iterator(); e.hasNext();){
				String key = e.next();
				// A null key is skipped, since calling toLowerCase on it would throw.
				if (key == null) continue;
				List<String> value = headersFromRequest.get(key);
				// Keys are stored lower-cased and getHeader lower-cases its query, so Content-Type
				// and CONTENT-TYPE both find content-type.
				headers.put(key.toLowerCase(), value);
				System.out.println( key + unnamed.M.B("") + FileUtil2.concatenateList(value) );
			}

			resolved = true;
			// STATUS_NONE is passed as the fallback for the parse, and errorMessage is cleared
			// only when errorCode equals it.
			errorCode = FileUtil2.parseIntOrDefault(getHeader(unnamed.M.B("")), STATUS_NONE);
			if (errorCode == STATUS_NONE){
				errorMessage = "";
			}
		} catch (MalformedURLException e) {
			errorCode = ERROR_MALFORMED_URL;
			errorMessage = unnamed.M.B("") + urlString + unnamed.M.B("");
		} catch (UnknownHostException e) {
			errorCode = ERROR_UNKNOWN_HOST;
			errorMessage = unnamed.M.B("") + host;
		} catch (ConnectException e) {
			errorCode = ERROR_CONNECT;
			errorMessage = "";
		} catch (SSLHandshakeException e) {
			errorCode = ERROR_SSL_HANDSHAKE;
			errorMessage = unnamed.M.B("") + e.getMessage();
		} catch (IOException e){
			errorCode = ERROR_IO;
			errorMessage = e.getMessage();
		} catch (IllegalArgumentException e){
			errorCode = ERROR_ILLEGAL_ARGUMENT;
			errorMessage = e.getMessage();
		} catch (Throwable e){
			errorCode = ERROR_GENERIC;
			errorMessage = e.getMessage();
		}

	}

	public String getHeader(String header){
		// Returns an empty string, never null, when nothing is resolved, the name is null or the
		// header is absent.
		if (!resolved) return "";
		if (header == null) return "";
		List<String> value = headers.get(header.toLowerCase());
		if (value == null) return "";
		return FileUtil2.concatenateList(value);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Fetches the headers of the page specified in {@code url}, treating the URL as encoded
	 * @param url
	 */
	public void fetch(String url) throws VelroniaException {
		// Passes true, so the URL is decoded by FileUtil2.decode before parsing.
		resolve(url, true);
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
}
