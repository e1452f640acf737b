/*
 * Splits a host-and-port string into its parts, keeping the whole input as host and the given
 * default as port when parsing fails. parse tries a special form for inputs with more than two
 * colons first, then a simple two-token split.
 */
package com.velronia.mail.smtp;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;

import unnamed.StringDecoder;

public class HostPort {

	int port;
	String host;

	/**
	 * The result of parse is ignored, so the preset host and port remain whenever it returns
	 * false.
	 */
	public HostPort(String hostPort, int defaultPort) {
		this.port = defaultPort;
		this.host = hostPort;
		parse(hostPort);
	}

	public boolean parse(String hostPort) {
		if ( FileUtil2.countChar(hostPort, ':') > 2) { // More than two colons
			// In this form the host runs from index 1 up to the found separator and the port
			// starts two characters past it: with the separator at 10, host is characters 1 to 9
			// and the port starts at 12.
			if ( hostPort.startsWith(StringDecoder.decode("")) ) { 
				int pos = hostPort.indexOf(StringDecoder.decode(""));
				if ( pos > 0 ){
					try {
						port = Integer.parseInt( hostPort.substring( pos + 2 ));
						host = hostPort.substring(1, pos);
						return true;
					} catch ( NumberFormatException nfe ){}
				}				
			}
		}
		int pos = hostPort.indexOf(StringDecoder.decode(""));
		if ( pos > 0 ) {
			Tokenizer st = new Tokenizer( hostPort, StringDecoder.decode(""));
			// Any other token count leaves host and port untouched and returns false.
			if ( st.countTokens() == 2 ){
				String portString;
				hostPort = st.tokenAt(0);
				try {				
					// Falls back to the current port, as text, if the second token cannot be
					// fetched.
					portString = st.getTokenOrDefault(1, "" + port); // Default is the current port
					port =  Integer.parseInt( portString );
					host = hostPort;
					return true;
				} catch ( NumberFormatException nfe){
					// parseInt failed, so neither host nor port has been changed.
					return false;
				}			
			}
		}
		return false;
	}
}
