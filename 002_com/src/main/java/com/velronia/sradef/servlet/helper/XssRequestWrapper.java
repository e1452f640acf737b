/*
 * Wraps a request so that values read through getParameter or getParameterValues pass through
 * sanitize. Sanitizing rewrites each '<' and '>' into decoded replacement strings and logs every
 * value it changes. Names matched by isExcludedParam come back untouched. A value without any '<'
 * is returned as it is, even if it contains '>'.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import unnamed.StringDecoder;

/**
 * Implements a Cross Site scripting filter that replaces angle brackets
 * in request parameter values.
 *
 */
public class XssRequestWrapper extends HttpServletRequestWrapper {
	
    public XssRequestWrapper(HttpServletRequest servletRequest) {
        super(servletRequest);
    }

    /**
     * The exclusion check runs before the null check, so an excluded name gets the raw array, or
     * null.
     */
    @Override
    public String[] getParameterValues(String parameter) {
        String[] values = super.getParameterValues(parameter);

		// Don't filter out some of the reserved parameters!
		if (isExcludedParam(parameter))
			return values;

		// A missing parameter stays null rather than becoming an empty array.
		if (values == null)
			return null;
		
        for (int i = 0; i < values.length; i++) {
            values[i] = sanitize(values[i]);
        }

        return values;
    }

    /**
     * Returns true for the parameters that should be ignored.
     * 
     * @param name Parameter name
     * @return True if the parameter should be ignored
     */
    private boolean isExcludedParam(String name) {
    	// Compared case-insensitively, so any capitalization of a listed name skips sanitizing.
    	if (name.equalsIgnoreCase("") ||
    			name.equalsIgnoreCase("") ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase("") ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode("")) ||
    			name.equalsIgnoreCase(StringDecoder.decode(""))) {
    		return true;
    	}
    	
    	return false;
    }

    
    @Override
    public String getParameter(String parameter) {
        // Same exclusion rule as getParameterValues, applied to the single value.
        String value = super.getParameter(parameter);

		// Don't filter out some of the reserved parameters!
		if (isExcludedParam(parameter))
			return value;

        return sanitize(value);
    }

    /**
     * Returns null for null, and the input itself when containsMarkup finds no '<'. Otherwise it
     * returns a new string built character by character.
     */
    public String sanitize(String input) {
        String cleanValue = null;
        
        if (input == null)
            return null;

        if (!containsMarkup(input)) {
            return input;
        }
        
        StringBuffer buffer = new StringBuffer(input.length() + 20);

		char[] charInput = input.toCharArray();
		for (int i = 0; i < charInput.length; i++) {
			char c = charInput[i];
			switch (c) {
			
			// Each '<' appends the replacement once; the inner loop clears cont on its first pass.
			case '<':
				boolean cont = true;				
				while (cont) {
					{
						buffer.append(StringDecoder.decode(""));
						cont = false;						
						continue;						
					} 
				}
				
				break;

			// A '>' is rewritten only when a '<' elsewhere sent the value here: "a>b" comes back
			// unchanged, while "<a>" has both brackets replaced.
			case '>':
				buffer.append(StringDecoder.decode(""));
				break;

			default:
				buffer.append(charInput[i]);
			}

		}

		// Logs both the raw and the cleaned value, at level 30000, for every value that contained
		// '<'.
		LoggingFW.log(30000, this, StringDecoder.decode("") + input + StringDecoder.decode("") + buffer.toString());
		cleanValue = buffer.toString();
		
        return cleanValue;
    }

    /**
     * True only when a '<' is present; null counts as no markup.
     */
    public boolean containsMarkup(String input) {

        if (input == null) {
            return false;
        }

		// We will only be interested in html brackets "<".
		if (input.indexOf('<') == -1)
			return false;
        	
        return true;
    }
}
