/*
 * Rebuilds the current page URL with one query parameter replaced or added, for links in JSP
 * pages. transposeParam picks the base path and passes the request's parameter map to appendParam.
 * appendParam writes each name and URL-encoded value in map order.
 */
package com.velronia.wefmanager.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class JspUtils {
	public String transposeParam(HttpServletRequest request, String parameter, String newValue) {
		String base = request.getRequestURI();			
		// When this request attribute is present, it overrides the request URI as the base.
		if ( request.getAttribute(StringDecoder.decode("")) != null ) {
			base = (String) request.getAttribute(StringDecoder.decode(""));
		}
		
		String s = null;
		s = appendParam(base, request.getParameterMap(), parameter, newValue);						
		return s;
	}
	private String urlEncode(String url) {
		String s = url;
		// If encoding fails, the value is returned unencoded; a null value throws
		// NullPointerException from URLEncoder.
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	/**
	 * Keeps only the first value of each multi-valued parameter, writing names unencoded and
	 * values encoded. Example: map {a:[x]} with parameter a and value y writes a single a pair
	 * holding y. With parameter b it writes the a pair, then appends b with y using the separator
	 * for later pairs.
	 */
	String appendParam(String base, Map<String, String[]> map, String parameter, String newValue) {
		boolean addedParam = false;
		boolean addedNew = false;
		StringBuffer sb = new StringBuffer();
		sb.append(base);
		
		for ( Iterator iterator = map.keySet().iterator(); iterator.hasNext(); ) {
			String s = (String) iterator.next();
			String value = null;
			if ( s.equals(parameter)) {
				value = newValue;				
				addedNew = true;
			} else {
				value = map.get(s)[0];
			}
			
			if ( addedParam ) {
				sb.append(StringDecoder.decode(""));					
			} else {
				sb.append(StringDecoder.decode(""));
				addedParam = true;
			}		
			
			value = urlEncode(value);
			sb.append(s);
			sb.append(StringDecoder.decode(""));
			sb.append(value);
		}
		
		if ( ! addedNew ) {
			if ( addedParam ) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""));
			}
			sb.append(parameter);
			sb.append(StringDecoder.decode(""));
			sb.append(urlEncode(newValue));						
		}
		
		return sb.toString();
	}
	public String getUrlForTutorialVideo() {
		return System.getProperty("user.tutorial.video.url", StringDecoder.decode(""));
	}
}
