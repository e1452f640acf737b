package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailUtil;

import com.velronia.net.http.HeaderEntry;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

public class MessageTransformer
{
	/**
	 * Transforms the Multipart object.
	 * @param multipart The Multipart whose parts are transformed
	 * @param tt TextTransform which provides a hook for implementing advanced transformation
	 * @return true if message was modified, false otherwise
	 * @throws MessagingException
	 * @throws IOException 
	 */
	public boolean transformMultipart(Multipart multipart, TextTransform tt) throws MessagingException, IOException
	{
		boolean modified = false ;
		String originalContent ;
		String transformedContent ;
		BodyPart part ;
		
		for ( int p=0; p < multipart.getCount(); p++ )
		{
			part = multipart.getBodyPart( p ) ;
			if( part.getDisposition()==null && part instanceof MimeBodyPart )
			{
				MimeBodyPart mimepart = (MimeBodyPart) part ;
				// Some parts themselves are multiparts
				if( mimepart.getContent() instanceof Multipart )
				{
					if( transformMultipart((Multipart) mimepart.getContent(), tt) )
						modified = true ;
				}
				// The part is plain text
				else if( mimepart.isMimeType("text/plain"))
				{
					originalContent = (String) mimepart.getContent();
					transformedContent = tt.applyFilter(originalContent);
					if( transformedContent !=null )
					{
						modified = true ;
						mimepart.setContent( transformedContent, "text/plain" );
					}
				}
				// The part is html
				else if( mimepart.isMimeType("text/html"))
				{
					originalContent = (String) mimepart.getContent();
					transformedContent = tt.apply(originalContent);
					if( transformedContent !=null )
					{
						modified = true ;
						mimepart.setContent( transformedContent, "text/html" );
					}
				}
								
			}
		}
		return modified ;
	}
	
	/**
	 * Transforms the specified MimeMessage.
	 * @param message MimeMessage to transform
	 * @param tt TextTransform which provides a hook for implementing advanced transformation
	 * @return true if message was modified, false otherwise
	 */
	public boolean transformMessage(MimeMessage message, TextTransform tt)
	{
		boolean modified = false ;
		String content = null ;
		String contentType = null ;
		Object objectContent = null ;
		
		try
		{
			// Get the content -- the content could be either a String or Multipart
			objectContent = message.getContent();
			if( objectContent instanceof String)
			{
				content = (String) objectContent ;
				contentType = message.getContentType();
				String newContent = null ;
				
				if( contentType==null ) 
					contentType = "text/plain" ;
				
				if( contentType.toLowerCase().indexOf("text/plain")>= 0)
					newContent = tt.applyFilter(content);
				else if( contentType.toLowerCase().indexOf("text/html")>= 0)
					newContent = tt.apply(content);
				else 
					newContent = content ;
				
				if( newContent != null )
				{
					message.setContent( newContent, contentType );
					modified = true ;
				}
			}
			else if( objectContent instanceof Multipart)
			{
				Multipart multipart = (Multipart) objectContent ; // message could contain plan text or html or both
				modified = transformMultipart(multipart, tt);
			}
			
			// If the message has not been modified, simply return, do not save it
			if( !modified ) return modified ;
			
			message.saveChanges();
			
			
		} catch (IOException e)
		{
			LoggingFW.log( 40000, this, StringDecoder.decode("") +e.getMessage()) ;
			
		} catch (MessagingException e)
		{
			LoggingFW.log( 40000, this, StringDecoder.decode("") +e.getMessage());
		}
		
		return modified ;
	}
	

	/**
	 * Parses the specified mail message, sets the given headers and applies
	 * the transformation to it.
	 * 
	 * @param data the raw message
	 * @param tt TextTransform applied to the message content
	 * @param headers headers to add, or to replace when already present
	 * @return the rewritten message, or null if it was not modified or could not be parsed
	 */

	public byte[] rewriteMessage(byte[] data, TextTransform tt, List<HeaderEntry>headers)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			MimeMessage mimemsg;
			try
			{
				mimemsg = MailUtil.parseMessage(bais);

				if( headers != null && headers.size()>0)
				{
					for( HeaderEntry he : headers )
					{
						if( mimemsg.getHeader(he.getName(), StringDecoder.decode("") )==null )
							mimemsg.addHeader(he.getName(), MailMessage.encodeHeaderUtf8(he.getValue()));
						else
							mimemsg.setHeader(he.getName(), MailMessage.encodeHeaderUtf8(he.getValue()));
					}
				}
				
				boolean modified = this.transformMessage(mimemsg, tt) ;

					if( !modified ) 
							return null;

						return MailUtil.toBytes(mimemsg);

			} catch (MessagingException e)
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				return null ;
			}		
			
		
		}
	
}
