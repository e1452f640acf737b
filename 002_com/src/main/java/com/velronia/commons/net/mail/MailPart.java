/*
 * Holds one mail part: content ID, body, MIME part, file name, inline flag.
 */
package com.velronia.commons.net.mail;

import org.jvnet.mimepull.MIMEPart;

public class MailPart {

	String contentId = null;
	FileEntry body = null;
	MIMEPart mimePart;
	boolean inline = false;

	String fileName = null;
}
