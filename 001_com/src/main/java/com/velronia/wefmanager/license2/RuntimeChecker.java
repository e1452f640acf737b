/*
 * Checks the running environment: whether a decoded system property exists and matches a decoded
 * regular expression, and which of two decoded class names can be loaded and instantiated.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

public class RuntimeChecker {
	
	public boolean matchesSystemProperty(){
		
		String value = System.getProperty(StringDecoder.decode(""));
		
		if ( value == null )
			return false;
		
		if (! value.matches(StringDecoder.decode(""))) 
			return false;
		
		return true;
	}

	/**
	 * Returns 2 if the first class can be instantiated, 1 if only the second one can, else 0
	 */
	public int detectImplementation(){
		
		String className = StringDecoder.decode("");
		// Any Throwable, linkage errors included, falls through to the second class. Only that
		// second failure is logged, with its class and message.
		try {
			Class.forName(className).newInstance();
			return 2;
		}
		catch (Throwable e) {
			className = StringDecoder.decode("");
			try {
				Class.forName(className).newInstance();
				return 1;
			}
			catch (Throwable t) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
				return 0;
			}
		}
	}
}
