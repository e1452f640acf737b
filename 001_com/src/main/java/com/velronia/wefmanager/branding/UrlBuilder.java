package com.velronia.wefmanager.branding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds a URL from a path and its query parameters. The parameter named p is
 * given the value pv; if the parameters do not contain p, it is appended.
 */

public class UrlBuilder {
	/**
	 * Returns the tutorial video URL.
	 */
	public String getTutorialVideoUrl() {
		return System.getProperty("user.tutorial.video.url", unnamed.D.k(""));
	}

	String buildUrl(String THIS_DOC, Map<String, String[]> map, String p, String pv) {
		StringBuffer result = new StringBuffer(); 
		boolean addedSep = false;
		result.append(THIS_DOC);

		boolean added = false;
		for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) { 
			String key = iter.next();
			String value;
			if (key.equals(p)) {
				added = true;
				value = pv;
			} else {
			  value = map.get(key)[0];
			}
			if (addedSep) {
				result.append(unnamed.D.k(""));
			} else {
				result.append(unnamed.D.k("")); 
				addedSep = true;
			}
			value = encodeUrl(value);
			result.append(key).append(unnamed.D.k("")).append(value);
		}
		
		if (!added) {
			if (addedSep) {
				result.append(unnamed.D.k("")); 
			} else {
				result.append(unnamed.D.k("")); 
			}
			result.append(p).append(unnamed.D.k("")).append(encodeUrl(pv));
		}
		
		return result.toString();
	}

	public String buildRequestUrl(final HttpServletRequest request, String p, String pv) {
		String THIS_DOC = request.getRequestURI();
		if (request.getAttribute(unnamed.D.k("")) != null) {
			THIS_DOC = (String)request.getAttribute(unnamed.D.k(""));
		}
		Map<String, String[]> map = request.getParameterMap();
		return buildUrl(THIS_DOC, map, p, pv);
	}

	private String encodeUrl(String val) {
		try {
			val = URLEncoder.encode(val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Just return the value as is
		}
		return val;
	}
}
