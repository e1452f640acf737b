/*
 * Reports protocol names from the JVM's default SSLContext. getProtocolList keeps only names that
 * match one of three strings, ignoring case, and joins them in the order the JVM lists them. If
 * the default context cannot be obtained, getSupportedProtocols logs the error and returns a fixed
 * four-entry array instead.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import unnamed.StringDecoder;

public class SslProtocols {

	public String getProtocolList() 
	{
		StringBuffer sb = new StringBuffer ();
		for (String proto : getSupportedProtocols()) {
			if (proto.equalsIgnoreCase(StringDecoder.decode("")) || 
					proto.equalsIgnoreCase(StringDecoder.decode("")) || 	
					proto.equalsIgnoreCase(StringDecoder.decode(""))) {
				// The separator goes only between entries, never before the first one.
				if (sb.length() > 0) sb.append(StringDecoder.decode(""));
				sb.append(proto);
			}
		}
		return sb.toString();
	}

	public String [] getSupportedProtocols()
	{
		try {
			return SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			String [] retVal = {
					StringDecoder.decode(""),
					StringDecoder.decode(""),
					StringDecoder.decode(""),
					StringDecoder.decode("")};
			return retVal;
		}
	}
}
