package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Platform;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import unnamed.StringDecoder;

/**
 * Holds the server URL and session details and builds request URLs from them.
 */
public class ServerUrl {
	private URL baseUrl;

	private SharingOptions requestHeaders = new SharingOptions();

	private boolean secure;

	private String sessionToken;

	private String hostName;

	/**
	 * @return The base URL
	 */
	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @return The base URL as a string
	 */
	public String getBaseUrlString(boolean addAppIfMissing) {
		if (baseUrl == null) return "";
		String tmp = baseUrl.toString(); 
		if (!addAppIfMissing) return tmp; 
		if (tmp.endsWith("app")) {
			return tmp;
		} else if (tmp.endsWith("")) {
			return tmp + "app";
		} else {
			return tmp + StringDecoder.decode("");
		}
	}
	
	public void setHostName(String name) {
		hostName = name;
	}
	
	public void setBaseUrl(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	public SharingOptions getRequestHeaders() {
		return requestHeaders;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getHostName() {
		return hostName;
	}


	/**
	 * Replaces backslashes with forward slashes when the platform flag is set;
	 * otherwise returns the path unchanged.
	 */
	public String normalizePath(String urlPart) {
		
		if (! Platform.isOsCheckZero()) return urlPart;
		
		StringBuffer buff = new StringBuffer();
		char[] charArr = urlPart.toCharArray();
		for (int i=0; i<charArr.length; i++) {			
			if (charArr[i] == '\\') {
				buff.append('/');
			} else {
				buff.append(charArr[i]);
			}
		}		
		return buff.toString();
	}
	
	/**
	 * @return A url for command 11 built from the session token, the host name and the
	 * URL-encoded urlPart
	 */
	public String buildEncodedUrl(String urlPart) {
		try {
			urlPart = new StringBuilder( URLEncoder.encode( urlPart, "UTF-8")).append(StringDecoder.decode("")).toString();
			return new StringBuilder(getBaseUrlString(true)).append(StringDecoder.decode(""))
					.append(11).append(StringDecoder.decode("")).append(this.getSessionToken()).append(StringDecoder.decode(""))
					.append(URLEncoder.encode(getHostName(), "UTF-8")).append(StringDecoder.decode("")).append(urlPart).toString();
		} catch (UnsupportedEncodingException e) {
			// Just use the strings as they are
			urlPart = new StringBuilder( urlPart).append(StringDecoder.decode("")).toString();
			return new StringBuilder(getBaseUrlString(true)).append(StringDecoder.decode(""))
					.append(11).append(StringDecoder.decode("")).append(this.getSessionToken()).append(StringDecoder.decode(""))
					.append(getHostName()).append(StringDecoder.decode("")).append(urlPart).toString();
		}
	}		
	
	/**
	 * Build and return a full URL from the encoded url part and file path
	 */
	public String buildUrlWithPath(String urlPart, String filePath) {		
		if (filePath != null && filePath.startsWith("")) {
			filePath = filePath.substring(1);
		}		
		filePath = normalizePath(filePath);
		urlPart = new StringBuilder( FileUtil2.urlEncode( urlPart, "UTF-8")).append(StringDecoder.decode("")).append(FileUtil2.urlEncode( filePath, "UTF-8")).toString();
		return new StringBuilder(getBaseUrlString(true)).append(StringDecoder.decode("")).append( urlPart).toString();
	}		

	/**
	 * Build and return a full URL from the encoded url part, file path and query
	 */
	public String buildUrlWithPathAndQuery(String urlPart, String filePath, String query) {		
		if (filePath != null && filePath.startsWith("")) {
			filePath = filePath.substring(1);
		}		
		filePath = normalizePath(filePath);
		query = normalizePath( query);
		urlPart = new StringBuilder( FileUtil2.urlEncode( urlPart, "UTF-8")).append(StringDecoder.decode("")).append(FileUtil2.urlEncode( filePath, "UTF-8")).append("").append(FileUtil2.urlEncode( query, "UTF-8")).toString();
		return new StringBuilder(getBaseUrlString(true)).append(StringDecoder.decode("")).append( urlPart).toString();
	}		
	
	
	
	/**
	 * Build and return a full URL from the version, command, file path and query
	 */
	public String buildUrlWithParts(int command, String version, String filePath, String query) {
		if (filePath != null && filePath.startsWith("")) {
			filePath = filePath.substring(1);
		}		
		filePath = normalizePath(filePath);		
		version = new StringBuilder( FileUtil2.urlEncode( version, "UTF-8")).append(StringDecoder.decode("")).toString();
		filePath = FileUtil2.urlEncode( filePath, "UTF-8");
		query = FileUtil2.urlEncode( query, "UTF-8");
		return new StringBuilder(getBaseUrlString(true)).append(StringDecoder.decode("")).append( version).append(StringDecoder.decode("")).append( command)
				.append(StringDecoder.decode("")).append(filePath).append(StringDecoder.decode("")).append( query).toString();
	}	
	
	
}
