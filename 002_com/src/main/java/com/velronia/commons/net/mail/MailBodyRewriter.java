package com.velronia.commons.net.mail;

import com.velronia.sradef.client.NameValuePair;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * A utility that rewrites a mail message using the TextCodec
 *
 */
public class MailBodyRewriter {

	/**
	 * <p>Rewrites the mail bodyparts.</p>
	 * 
	 * @param mp The Multipart to be rewritten.
	 * @param codec The TextCodec applied to the text parts
	 * @return true if any bodyParts were actually rewritten; return false if no rewrite 
	 * operation was performed.
	 * @throws MessagingException
	 * @throws IOException
	 */
    public boolean rewriteMultipart(Multipart mp, TextCodec codec) throws MessagingException, IOException {
        
        boolean messageRewritten = false;

		for (int k=0; k<mp.getCount() ; k++) {

			BodyPart bp = mp.getBodyPart(k);
			if (bp.getDisposition() != null) { // ignore it
				continue;
			}
			
            if (!(bp instanceof MimeBodyPart)) {
                continue;
            }
            MimeBodyPart mbp = (MimeBodyPart) bp;
			Object content = mbp.getContent();

			if (content instanceof Multipart) {
				boolean result = rewriteMultipart((Multipart) content, codec);
				if (result) {
					messageRewritten = true;
				}
			} else {
				if (mbp.isMimeType("text/plain")) {
					
					String encoded = codec.encode((String) mbp.getContent());
					if (encoded != null) {

						mbp.setContent(encoded, "text/plain");
						messageRewritten = true;
					}
					
				} else if (mbp.isMimeType("text/html")) {
					
					String decoded = codec.decode((String) mbp.getContent());
					if (decoded != null) {
						mbp.setContent(decoded, "text/html");
						messageRewritten = true;
					}
				}
			}
		}
        
        return messageRewritten;
        
    }
	
	/**
	 * Rewrites a message depending on whether its content is a single part or a multi part
	 * 
	 * @param mimeMsg The message to be rewritten
	 * @param codec The TextCodec applied to the text parts
	 * @return true if any bodyParts were actually rewritten; return false if no rewrite 
	 * operation was performed.
	 */
	public boolean rewriteMessage(MimeMessage  mimeMsg, TextCodec codec) {
		
		boolean messageRewritten = false;
		
		try {

			Object content = mimeMsg.getContent();

			if (content instanceof String) {
				
				String encoded = null;
				String decoded = null;
				String encoding = mimeMsg.getContentType(); 
				if (encoding == null) encoding = "text/plain";
				if (encoding.toLowerCase().indexOf("text/plain") >= 0) {
					encoded = codec.encode((String) content);
					decoded = encoded;
				} else if (encoding.toLowerCase().indexOf("text/html") >= 0) {
					decoded = codec.decode((String) content);
					encoded = decoded;
				} else {
					encoded = (String) content;
					decoded = encoded;
				}
				if (encoded != null) {
					messageRewritten = true;
					mimeMsg.setContent(decoded, encoding);
				}
				
			} else if (content instanceof Multipart) {
			
                messageRewritten = rewriteMultipart((Multipart) content, codec);
				
			}
			
			if (messageRewritten) {
				mimeMsg.saveChanges(); // needed for the modified parts to really get encoded
			}
			
		} catch (IOException e) {

            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			
		} catch (MessagingException e) {

            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			
		}
        
        return messageRewritten;

	}
	
    /**
     * Rewrites the headers and the body of a raw (unparsed) message 
     * 
     * @param rawMsg The raw message
     * @param codec The TextCodec applied to the text parts
     * @param headers The list of headers to be set (Replacing the existing value if the
     * header is already present) 
     * @return the rewritten message or null if no rewrite operation was performed
     */
    public byte[] rewriteRawMessage(byte[] rawMsg, TextCodec codec, List<NameValuePair> headers) {
                
        ByteArrayInputStream bais = new ByteArrayInputStream(rawMsg);
        
        try {
        
            MimeMessage mm = MailUtil.parseMessage(bais);

            // Rewrite the given headers
            // Encode the header value before setting
            if (headers != null && headers.size() > 0) {
                Iterator<NameValuePair> iter = headers.iterator();
                while(iter.hasNext()) {
                    NameValuePair nv = iter.next();
                    
                    String header = mm.getHeader(nv.getName(), StringDecoder.decode("")); 
                    if (header == null) {
                    	mm.addHeader(nv.getName(), MailMessage.encodeHeaderUtf8(nv.getValue()));
                    } else {
                    	mm.setHeader(nv.getName(), MailMessage.encodeHeaderUtf8(nv.getValue()));
                    }
                }
            }
            
            // Rewrite the body parts
            if (rewriteMessage(mm, codec)) {
                return MailUtil.toBytes(mm);
            }
            
        } catch (MessagingException e) {

            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            
        }
        return null;
    }

	
}
