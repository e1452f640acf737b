/*
 * Mail session holder; the constructor only logs at level 20000, and configure ignores its
 * properties.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Properties;

import unnamed.StringDecoder;

public class MailSession {

	public void configure(Properties properties) {
	}

	public MailSession() {
		LoggingFW.log(20000, this,StringDecoder.decode(""));
	}
}
