package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import com.velronia.logging.Logger2;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This class deals with MIME messages to perform HTML escaping of plain text.
 */
public class MessageConverter {
	
	private static final String LOG_TAG = "MessageConverterPlainToHtml";

	/**
	 * If the message is plain text then escape the contents and turn it into
	 * HTML. If the content is HTML return null.
	 * 
	 * @param source
	 * @return byte array if the content is changed, otherwise null.
	 */
	public byte[] convert(MailMessage source) {
		
		try {
			
			MimeMessage globalMessage = MailUtil.parseMessage(new ByteArrayInputStream(source.content));
			String sContentType = globalMessage.getContentType();
			ContentType contentType = new ContentType(sContentType);
			Logger2.log(10000, LOG_TAG, unnamed.D.k("") + contentType.getBaseType());
			
			// Already HTML, nothing to convert
			if (contentType.getBaseType().equalsIgnoreCase("text/html") || contentType.getBaseType().equalsIgnoreCase(unnamed.D.k(""))) return null;
			if (contentType.getBaseType().equalsIgnoreCase("text/plain")) {
						escapePart(globalMessage);
						globalMessage.saveChanges();					
					return MailUtil.toBytes(globalMessage);
				}
			
			// At this point it appears to be a multi part content
			Object o = globalMessage.getContent();
			if (o instanceof Multipart) {
				Multipart mPart = (Multipart) o;
				int noOfParts = mPart.getCount();
				for (int i=0; i < noOfParts; ++i) {
					BodyPart part = mPart.getBodyPart(i);
					String baseType = part.getContentType();
					ContentType partContentType = new ContentType(baseType);
					if (partContentType.getBaseType().equalsIgnoreCase("text/html") || partContentType.getBaseType().equalsIgnoreCase(unnamed.D.k(""))) return null;
					if (partContentType.getBaseType().equalsIgnoreCase("text/plain")) {
							escapePart(part);							
							globalMessage.saveChanges();
					return MailUtil.toBytes(globalMessage);
				}	
					Logger2.log(10000, LOG_TAG, unnamed.D.k("") + partContentType.getBaseType());
				}
				
			} 
			else {
				return null; // return null to indicate no conversion is necessary 
			}
			
		} catch (MessagingException e) {
			Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
		} catch (IOException e) {
			Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
		} catch (Throwable e) {
			Logger2.log(40000, this, unnamed.D.k("") + e.getClass().getName() + unnamed.D.k("") + e.getMessage());
		}
		
		return null;
	}

	boolean escapePart(Part part) {
		try {
			String content = (String) part.getContent();
			part.setContent(unnamed.D.k("") + StringEscapeUtils.escapeHtml(content) + unnamed.D.k(""), "text/html");
			return true;
		} catch (IOException e) {
			Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
		} catch (MessagingException e) {
			Logger2.log(40000, this, unnamed.D.k("") +  e.getMessage());
		}
		return false;
	}
}
