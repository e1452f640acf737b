/*
 * Rejects a request when any parameter value contains a word from a static blocked list, logging
 * the parameter name and value of the first match.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class JspValidator {	
	/**
	 * Values are lowercased before the substring test while entries are used as stored, so an
	 * entry with uppercase letters never matches.
	 */
	private static List<String> blockedWords;
	static {
		blockedWords =  new ArrayList<String>();		
	}

	public static String getErrorMessage() {
		return StringDecoder.decode("");
	}
	public boolean isGood(HttpServletRequest request) {		
		
		for ( Enumeration e = request.getParameterNames(); e.hasMoreElements();) {		
			String s = (String) e.nextElement();
			// getParameter returns only the first value of a multi-valued parameter, so later
			// values are not checked.
			String value = request.getParameter(s);
			if ( value == null ) {
				continue;
			}								
			
			for ( Iterator iterator = blockedWords.iterator(); iterator.hasNext(); ) {
				String word = (String) iterator.next();
				if ( value.toLowerCase().indexOf(word) >= 0) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + s + StringDecoder.decode("") + value);
					return false;
				}
			}
		}
		
		return true;
	}

	
}
