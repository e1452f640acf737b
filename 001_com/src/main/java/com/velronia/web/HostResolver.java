/*
 * Fetches the headers returned for a URL and keeps them in a map keyed by lower-cased header name,
 * so lookup answers case-insensitively. resolve does the fetch and records a numeric status read
 * from one header. It turns each failure into a negative error code plus a message instead of
 * throwing. The getters and lookup read that stored map afterwards; before a successful resolve
 * they return empty strings.
 */
package com.velronia.web;

import com.velronia.common.exception.ProcessingException;
import com.velronia.util.FileUtils;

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

import unnamed.StringDecoder;

public class HostResolver {

	/**
	 * Error codes are negative; NOT_FOUND is also the default passed to parseIntOrDefault when the
	 * status header is read.
	 */
	public static final int NOT_FOUND					= -1;
	public static final int ERROR_UNKNOWN_HOST 	= -2;
	public static final int ERROR_MALFORMED_URL 	= -3;
	public static final int ERROR_CONNECT 				= -4;
	public static final int ERROR_IO	= -5;
	public static final int ERROR_ILLEGAL_ARGUMENT = -6;
	public static final int ERROR_SSL = -7;
	public static final int ERROR_UNKNOWN = -100;

	private Map<String, List<String>> addresses;
	private boolean resolved;
	private int status;
	private String message;

	/**
	 * returns the values stored for the host as a single string
	 */
	public String getAddresses() {
		return lookup(StringDecoder.decode(""));
	}

	/**
	 * returns the address text of the host
	 */
	public String getAddressSummary() {
		return lookup(StringDecoder.decode(""));
	}

	/**
	 * returns the text stored under the empty key
	 */
	public String getAddressText() {
		return lookup("");
	}

	/**
	 * Resolves the given host url, encoding it first.
	 * @param hostUrl: the url of the host
	 */
	public void resolveHost(String hostUrl) throws ProcessingException {
		// Always encodes first; because resolve catches Throwable, failures show up through
		// getStatus and getMessage rather than as an exception.
		resolve(hostUrl, true);
	}

	/*
	 * Resolves without throwing an exception
	 */
	public void resolve(String hostUrl, boolean encode) {
		String host = "";
		try {
			// The same text that is parsed here is also the one fetched below, so encoding applies
			// to both.
			String tmpUrl = (encode == true ? FileUtils.encodeUrl(hostUrl) : hostUrl);
			URL url = new URL(tmpUrl);
			host = url.getHost();

			HttpClient client = new HttpClient();
			Map<String,List<String>> headers = client.getHeaders(tmpUrl);
			Iterator<String> iterator = headers.keySet().iterator();
			addresses = new HashMap<String, List<String>>(headers.size());
			while (iterator.hasNext() == true) {
				String key = iterator.next();
				// Null header names are skipped; lower-casing the rest pairs with the lower-casing
				// in lookup.
				if (key == null) {
					continue;
				}
				List<String> textList = headers.get(key);
				addresses.put(key.toLowerCase(), textList);

				System.out.println(key + StringDecoder.decode("") + FileUtils.join(textList));
			}

			// Set before the status read, because lookup returns an empty string until resolved is
			// true.
			resolved = true;
			status = FileUtils.parseIntOrDefault(lookup(StringDecoder.decode("")), NOT_FOUND);
			if (status == NOT_FOUND) {
				message = "";
			}
		} catch (MalformedURLException ex) {
			status = ERROR_MALFORMED_URL;
			message = StringDecoder.decode("") + hostUrl + StringDecoder.decode("");
		} catch (UnknownHostException ex) {
			status = ERROR_UNKNOWN_HOST;
			message = StringDecoder.decode("") + host;
		} catch (ConnectException ex) {
			status = ERROR_CONNECT;
			message = "";
		} catch (SSLHandshakeException ex) {
			status = ERROR_SSL;
			message = StringDecoder.decode("") + ex.getMessage();
		} catch (IOException ex) {
			status = ERROR_IO;
			message = ex.getMessage();
		} catch (IllegalArgumentException ex) {
			status = ERROR_ILLEGAL_ARGUMENT;
			message = ex.getMessage();
		} catch (Throwable ex) {
			status = ERROR_UNKNOWN;
			message = ex.getMessage();
		}

	}
	/**
	 * Joins the stored values for one header into a single string, or returns an empty string when
	 * unresolved, given null, or when the header is missing.
	 */
	public String lookup(String version) {
		if (resolved == false) {
			return "";
		}

		if (version == null) {
			return "";
		}

		List<String> addressList = addresses.get(version.toLowerCase());
		if (addressList == null) {
			return "";
		}

		// join and return
		return FileUtils.join(addressList);
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
