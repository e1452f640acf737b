/*
 * Package-visible settings: disabled by default, with a handler, host, user and an optional
 * attachment that starts null.
 */
package com.velronia.mail.test;

import engine.mail.handler.MailHandler;

public class MailOptions {

	boolean enabled = false;
	MailHandler handler;

	String host = null;
	String user;
	FileEntry attachment = null;

}
