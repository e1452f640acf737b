/*
 * Holds the outcome of fetching a URL: status, content, headers, cookies, certificates, redirect
 * and retry state. setRequestUrl drops any cached headers and at once opens a connection through
 * fetchHeaders to fill the content type, length and disposition. getFileName, isTextual and
 * getSizeText later read those fields. Success depends only on errorMessage being null, and header
 * lookups return null until a request URL has been set.
 */
package com.velronia.commons.util;

import com.velronia.commons.net.httpclient.Header;
import com.velronia.commons.net.httpclient.HeaderUtil;
import com.velronia.commons.net.httpclient.HttpException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.security.cert.X509Certificate;

public class ParseResult
{
	private boolean allowCache;
	private String content;
	private String contentLength;
	private String contentType;
	private String url;
	private String contentDisposition;
	private String errorMessage;
	private String redirectUrl;
	private String requestUrl;
	private Header[] headers = null;
	private int statusCode;
	private boolean valid;
	private boolean complete;	// The request has been completed	
	private boolean redirected;
	private List<String> cookies = new ArrayList<String>();
	private List<X509Certificate> certificates;
	private int retryCount =0;
	
	
	public void setAllowCache(boolean allowCache) {
		this.allowCache = allowCache;
	}
	
	public void setCertificates(List<X509Certificate> certs) {
		this.certificates = certs;	
	}
	
	public boolean isComplete() {
		return complete;
	}

	public void setContent( String text) {
		this.content = text;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
	
	public void setContentDisposition(String cd) {
		this.contentDisposition = cd;
	}
	
	/**
	 * Neither statusCode nor valid is consulted; only a null errorMessage counts as success.
	 */
	public boolean isSuccess() {
		if( errorMessage == null) {
			return true;
		}
		return false;
	}

	public String getRequestUrl() {
		return requestUrl;
	}
	
	public List<X509Certificate> getCertificates() {
		return this.certificates;
	}
	
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public List<String> getCookies() {
		return cookies;
	}
	
	public  String getContentType() {
		return contentType;
	}
	
	public ParseResult () {
		statusCode = 0; 
	}

	/**
	 * Trims the text, drops the first quote character (single or double), and stops at the next
	 * one. For example, `"a b" x` gives `a b`, `x"y"z` gives `xy`, and unquoted text comes back
	 * trimmed but otherwise whole. Null gives an empty string.
	 */
	String stripQuotes( String text) {
		if( text == null) return "";

		text = text.trim();
		StringBuffer result = new StringBuffer();
		boolean stripped = false;
		for( char c: text.toCharArray()) {
			if( c == '"' || c == '\'') {
				if( stripped) break;
				stripped = true;
				continue;
			}			
			result.append( c);
		}
		return result.toString();
	}
	
	public void setErrorMessage( String error) {
		errorMessage=error;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setContentLength( String s) {
		this.contentLength = s;
	}
	
	public void setUrl( String url) {
		this.url = url;
	}
	
	/**
	 * Returns the issuer DN of the first certificate, or an empty string when no list was set or
	 * the list is empty.
	 */
	public String getIssuer() {
		if( this.certificates == null) return "";
		
		if( certificates.size() > 0) {
			X509Certificate cert = certificates.get(0);
			return cert.getIssuerDN().getName();
		}
		return "";  
	}
	
	public  String getContentDisposition() {
		return contentDisposition;
	}
	
	/**
	 * Names match ignoring case, and the first matching header wins. Returns null when no request
	 * URL or headers are set, or when nothing matches.
	 */
	public String getHeader( String name) {
		if( requestUrl == null) return null;
		
		// The caller should be calling setRequestUrl() for headers to be initialized. And we need to check if the 
		// state is conistent.
		
		if( headers == null) return null;
		for( Header h: headers) {
			if( h.getName().equalsIgnoreCase( name)) {
				return h.getValue();
			}
		}
		return null;
	}
	
	public void fetchHeaders() {
		try {
			// Headers are fetched once per request URL, because setRequestUrl nulls them before
			// calling here. The three fields below are overwritten even when the headers came from
			// the cache.
			if( headers == null) {
				headers = HeaderUtil.getHeaders( FileUtil2.openConnection( requestUrl));
			}
			contentType = getHeader( "Content-Type");
			contentLength = getHeader("Content-Length");
			contentDisposition = getHeader("Content-Disposition");
		} catch( HttpException he) {
			LoggingFW.log( 40000, this, _SC.B("") + he.getMessage());
		} catch( IOException io) {
			LoggingFW.log( 40000, this, _SC.B("") + io.getMessage());
		}
	}
	
	public  String getContent() {
		return content;
	}
	
	public  void addCookie( String cookieData) {
		cookies.add( cookieData);	
	}
	
	public  void parseStatusLine( String statusLine) {
		// For a prefix of length n, the code is read from characters n to n+2. A null line or one
		// shorter than the prefix only sets errorMessage and leaves statusCode at its earlier
		// value.
		if( statusLine == null || statusLine.length() < _SC.B("").length()) {
			errorMessage =_SC.B("") + statusLine;
		} else {
			int index = _SC.B("").length();
			try {
				statusCode = Integer.parseInt( statusLine.substring( index, index + 3));
			} catch( Exception e) {
				errorMessage = _SC.B("") + e.getMessage(); 
				statusCode = -1;
			}
		}
	}
	
	public  int getStatusCode() {
		return statusCode;
	}
	
	public  boolean isTextual() {
		
		// A missing content type counts as textual.
		if (contentType == null) return true;
		
		// Substring matching lets values with parameters, such as "text/html; charset=utf-8",
		// match.
		if( contentType.indexOf( "text/html") >= 0 ||
				contentType.indexOf( "text/plain") >= 0 ||
				contentType.indexOf( _SC.B("")) >= 0 
				) {
		
			return true;
 
		}
		return false;
	}

	public void setValid(boolean b) {
		this.valid = b;
	}


	/**
	 * Setting the URL does network I/O at once, through fetchHeaders.
	 */
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
		headers = null;
		fetchHeaders();
	}


	public int getRetryCount() {
		return retryCount;
	}


	public String getRedirectUrl() {
		return redirectUrl;
	}


	public boolean getAllowCache() {
		return this.allowCache;
	}


	public String getContentLength() {
		return contentLength;		
	}


	/**
	 * Tries three sources in order. First it parses Content-Disposition with javax.mail, so
	 * `attachment; filename="a.txt"` gives a.txt. If parsing fails or the name is empty, it takes
	 * the text after the '=' that follows "filename" and strips its quotes. Otherwise it returns
	 * the last segment of url, or "" when url is null.
	 */
	public String getFileName() {
		if( contentDisposition != null && contentDisposition.toLowerCase().indexOf( "filename") >= 0) {
			try {
				ContentDisposition cd = new ContentDisposition( contentDisposition);
				
				String name = cd.getParameter( "filename");
				if( name != null && !name.isEmpty()) {
					return name;
				}
			} catch( ParseException e) {
				LoggingFW.log( 10000, this, _SC.B("")+e.getMessage());
			}
			// Fall back to taking the text after '=' and stripping its quotes.
			int ifn = contentDisposition.toLowerCase().indexOf( "filename");
			int index = contentDisposition.indexOf( '=', ifn);
			if( index >= 0) {
				return stripQuotes(contentDisposition.substring( index+ 1));
			}
		}

		if( url != null) {
			String[] tokens = FileUtil2.splitPath( url);
			return tokens[ tokens.length -1];
		}
		return "";
	}	


	public void setComplete(boolean b) {
		complete = b;
	}


	public void setRedirected(boolean b) {
		redirected = b;		
	}


	public void setContentType(String contentType) {
		this.contentType = contentType;	
	}


	public void incrementRetryCount() {
		retryCount++;
	}


	/**
	 * A missing or unparsable Content-Length falls back to 0 and gives an empty string. Otherwise
	 * the exact number is combined with the human-readable size.
	 */
	public String getSizeText() {
		long size = FileUtil2.parseLongWithFallback(contentLength, 0);
		if( size == 0) {
			return "";
		}
		
		return FileUtil2.formatNumber(size) + _SC.B("") + FileUtil2.formatSize(size) + _SC.B("");
	}


	public boolean isRedirected() {
		return redirected;
	}


	public void setStatusCode(int i) {
		statusCode = i;
	}


	public String getErrorMessage() {
		return errorMessage;
	}	
}
