package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class DriverProbe {

	/**
	 * Tries to instantiate the preferred class, then the fallback one.
	 * @return	2 if the preferred class loads, 1 if only the fallback loads, 0 otherwise
	 */
	public int probeDriverLevel() {
		try {
			Class.forName(StringDecoder.decode("")).newInstance();
			return 2;
		}catch(Throwable ignore1) {
			try {
				Class.forName(StringDecoder.decode("")).newInstance();
				return 1;
			}catch(Throwable ignore2) {
				LoggingFW.log(40000, this,  StringDecoder.decode("") + ignore2.getClass().getName() + StringDecoder.decode("") + ignore2.getMessage());
				return 0;
			}
		}
	}
	public boolean matchesProperty() {
		String value = System.getProperty(StringDecoder.decode(""));
		if ( value == null ) {
			return false;
		}else {
			return value.matches(StringDecoder.decode(""));
		}
	}
}
