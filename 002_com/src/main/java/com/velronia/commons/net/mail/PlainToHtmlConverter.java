/*
 * Rewrites a plain-text mail as HTML. It parses MailMessage.messageBytes into a MimeMessage,
 * escapes the plain text into an HTML body and serializes the changed message. A single-part
 * text/plain message is converted whole. A multipart one is scanned in order and only its first
 * text/plain part is converted. Null means nothing was converted: the message already matched the
 * HTML check, no plain part was found, or an error was logged at level 40000.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * The Class PlainToHtmlConverter.
 */
public class PlainToHtmlConverter{

	private static final String LOG_TAG ="MessageConverterPlainToHtml";

	/**
	 * convertMessage : Converts a text/plain message to a text/html message
	 *
	 * @param originalMessage the original message
	 * @return the byte []
	 */
	public byte[] convert(MailMessage originalMessage){
		try {
			// Null messageBytes makes ByteArrayInputStream throw NullPointerException, which the
			// Throwable branch logs before null is returned.
			ByteArrayInputStream is= new ByteArrayInputStream(originalMessage.messageBytes);
			MimeMessage orginalMessage = MailUtil.parseMessage(is);
			String type = orginalMessage.getContentType();
			ContentType cType = new ContentType(type);
			LoggingFW.log(10000,LOG_TAG, new StringBuilder(StringDecoder.decode("")).append(cType.getBaseType()).toString());
			
			// An HTML-type message needs no conversion, so null is returned.
			if (cType.getBaseType().equalsIgnoreCase("text/html")|| cType.getBaseType().equalsIgnoreCase(StringDecoder.decode(""))) {
				return null;
			} else if (cType.getBaseType().equalsIgnoreCase("text/plain")) {
				escapeToHtml(orginalMessage);
				// saveChanges brings the MIME headers in line with the new HTML content before the
				// message is serialized.
				orginalMessage.saveChanges();
				return MailUtil.toBytes(orginalMessage);
		} else {		
			Object myObject= orginalMessage.getContent();
			if (myObject instanceof Multipart) {
				Multipart multi = (Multipart) myObject;
				
				// The scan ends at the first part that matches either check. For parts [image/png,
				// text/plain, text/plain], the image is only logged, the first text/plain is
				// converted and the third is left as it was. An HTML-type part met first ends the
				// scan with null.
				for (int i = 0, n = multi.getCount(); i < n; i++) {
					BodyPart bpart = multi.getBodyPart(i);
					type = bpart.getContentType();
					cType = new ContentType(type);
					if (cType.getBaseType().equalsIgnoreCase("text/html")|| cType.getBaseType().equalsIgnoreCase(StringDecoder.decode(""))) {
						return null;
					}else if (cType.getBaseType().equalsIgnoreCase("text/plain")) {
						escapeToHtml(bpart);
						orginalMessage.saveChanges();
						return MailUtil.toBytes(orginalMessage);				
					}else {
						LoggingFW.log(10000,LOG_TAG, new StringBuilder(StringDecoder.decode("")).append(cType.getBaseType()).toString());
					}
				}
			} 
			else {
				// Content that is neither plain, HTML nor multipart is left unconverted.
				return null;
			}
		}		
		}catch (MessagingException e) {			
			LoggingFW.log(40000, this,new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			
		} catch (IOException e) {			
			LoggingFW.log(40000, this,new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			
		}catch(Throwable t){
			LoggingFW.log(40000, this,new StringBuilder(StringDecoder.decode("")).append(t.getClass().getName()).append(
					StringDecoder.decode("")).append(t.getMessage()).toString());
		}
		// Reached after a logged exception, or when a multipart had no matching part.
		return null;
	}	
	
	/**
	 * escapeToHtml : Escapes the plain text content of the part and sets it as HTML content
	 *
	 * @param part the part
	 * @return true, if successful
	 */
	boolean escapeToHtml(Part part){
		try{
			// Content that is not a String throws ClassCastException, which is not caught here;
			// inside convert the Throwable branch catches it.
			String msg = (String) part.getContent();
			// Escaping HTML special characters lets the plain text show literally once it is
			// wrapped in the HTML prefix and suffix.
			String msgEsc= StringEscapeUtils.escapeHtml(msg);
			part.setContent(new StringBuilder(StringDecoder.decode("")).append(msgEsc).
					append(StringDecoder.decode("")).toString(),"text/html");
			return true;
			
		}catch (IOException e) {			
			LoggingFW.log(40000, this,new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			
		}catch (MessagingException e) {			
			LoggingFW.log(40000, this,new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			
		}
		// False only after a logged IOException or MessagingException.
		return false;
	}

	
	
}
