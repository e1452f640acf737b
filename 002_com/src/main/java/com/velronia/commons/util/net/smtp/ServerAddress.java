/*
 * Splits a combined host-and-port string into the host and port fields, starting from the values
 * given to the constructor. The constructor runs parse once, so when parsing fails the passed host
 * and port stay as they were.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.FileUtil2;

import unnamed.StringDecoder;

/** ServerAddress handles the "host" string and provides easy access to the 
 * individual tokens.
 */
public class ServerAddress {

	int port;
	String host;

	public ServerAddress(String host, int port) {
		this.port = port;
		this.host = host;
		parse(host);
	}

	public boolean parse(String hp){
		int i;
		// More than two colons marks the IPv6 form, which is tried first; a bad port number there
		// falls through to the tokenized parse below.
		if (FileUtil2.countChar(hp, ':') > 2) {	// IPV6 Format
			if (hp.startsWith(StringDecoder.B(""))) {
				i = hp.indexOf(StringDecoder.B(""));
				if (i > 0) {
					try {
						// The port begins two characters after the found marker, and the host is
						// the text between the first character and that marker.
						port = Integer.parseInt(hp.substring(i+2));
						host = hp.substring(1, i);
						return true;
					} catch (NumberFormatException e) {
						// fall through to the tokenized form
					}
				}
			} 
		}
		if (hp.indexOf(StringDecoder.B("")) > 0) {
			Tokenizer token = new Tokenizer(hp, StringDecoder.B(""));
			// Only exactly two tokens are accepted; any other count returns false with host and
			// port unchanged.
			if (token.countTokens() == 2) {
				hp = token.getToken(0);
				try{
					// The current port, as a string, is the fallback if the second token is
					// absent.
					port = Integer.parseInt(token.getTokenOrDefault(1, Integer.toString(port)));
					host = hp;
				}catch( NumberFormatException e){
					return false;
				}
				return true;
			}
		}		
		return false;
	}
 
}
