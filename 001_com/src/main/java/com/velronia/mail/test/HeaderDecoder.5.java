package com.velronia.mail.test;

import com.velronia.mail.charset.Utf7CharsetProvider;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import unnamed.StringDecoder;

public class HeaderDecoder
	implements ConnectionTester, MailHeaders
{

	protected int port;
	protected String contentSubtype;
	protected boolean bypassHeader;
	protected String host;
	protected boolean debug = false;
	protected String errorMessage;
	protected String charset;
	protected int pop3Port;
	protected Hashtable<String,Folder> folders;
	protected boolean autoReconnect;
	protected boolean closed = false;
	protected MimeMessage currentMessage;
	protected String fromAddress;
	protected String label;
	protected boolean authenticate;
	protected String password;
	protected Folder folder;
	protected ConnectionSettings config;
	protected String currentFolderName;
	protected boolean authenticated;
	protected String username;
	protected String encoding;
	
	
  /**
   * Builds a reply to the given message and returns its recipients,
   * its subject and its plain-text body.
   */
  public String[] getMessageSummary(int i, boolean replyToAll) throws VelroniaException
  {
    try
    {
      String[] s = new String[3];
   
      Message curr = fetchMessage(i, true).reply(replyToAll);
     
      if (curr == null)
        return s;

      if (curr.getAllRecipients() != null)
      {
        Address name[] = curr.getAllRecipients();

        StringBuffer tempBuf = new StringBuffer();
        for (int a = 0; a < name.length; a++)
          if (name[a] instanceof InternetAddress)
          {
            if (a > 0)
              tempBuf.append(StringDecoder.decode(""));
            tempBuf.append(((InternetAddress) name[a]).getAddress());
          }
        s[0] = tempBuf.toString();
      }

      if (curr.getSubject() != null)
        s[1] = curr.getSubject();
      else 
        s[1] = StringDecoder.decode(""); 

      Object o = fetchMessage(i, true).getContent(); 
      if (o instanceof String)
      {
        String temp = (String)o;
        s[2]=  FileUtils.normalizeText( StringDecoder.decode("") + temp, "\n", StringDecoder.decode("")); 
      }
      else if (o instanceof MimeMultipart)
      {
        s[2] = "";
        Multipart mmp = (Multipart)o;
        
        for (int x=0; x<mmp.getCount();x++)
        {
          Part bp = mmp.getBodyPart(x); 
          String contentType = bp.getContentType();
          o = bp.getContent();
          if ( contentType != null && contentType.toLowerCase().startsWith("text/plain") )
          {
            String temp = (String)o;
            s[2]=  FileUtils.normalizeText( StringDecoder.decode("") + temp, "\n", StringDecoder.decode("")); 
            break;
          }
        }
      }
      else 
      {
        s[2] = "";
      }

      return s;
    }
    catch (MessagingException ie)
    {
      throw new VelroniaException(ie.getMessage(), ie);
    }
    catch (IOException ie)
    {
      throw new VelroniaException(ie.getMessage(), ie);
    }
    catch (Exception  e)
    {
      throw new VelroniaException(e.getMessage(), e);
    }
  }
	
	
	/**
	* messagetoRawBytes
	* 
	* @return byte []
	*/
	public static byte[] toRawBytes(MimeMessage message)
	{
	  ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * 1024);
	  try
	  {
	    message.writeTo(baos);
	    return baos.toByteArray();
	  }
	  catch (MessagingException me)
	  {
	    LoggingFW.log(30000, "JavaMailWrapper", me.getMessage());
	    return null;
	  }
	  catch (IOException ie)
	  {
	    LoggingFW.log(30000, "JavaMailWrapper", ie.getMessage());
	    return null;
	  }
	}
	
	
	/**
	 * stripHeader
	 * 
	 * Strip off a specified header from message
	 * 
	 * @param subject String  header's name
	 * @param body String  message body
	 * @param moreThanOne boolean  remove more than one occurrence
	 *                             e.g. if header Received: is 
	 *                             specified, there could be more
	 *                             of Received: header in the
	 *                             body to be removed.
	 * @return String
	 */
	public static String stripHeader ( String subject, final String body, final boolean moreThanOne)
	{
	  if (subject == null || body == null)
	    return null;
	  if (!subject.endsWith(StringDecoder.decode("")))
	    subject = subject.toLowerCase() + StringDecoder.decode("");
	  else
	    subject = subject.toLowerCase();
	  
	  final String lower = body.toLowerCase();
	  final StringBuffer sb = new StringBuffer(body.length());
	  
	  final int i = lower.indexOf(subject);
	  final int j = lower.indexOf(StringDecoder.decode(""));
	  if (i == -1 || i > j)
	    return body;
	  
	  final int k = body.indexOf("\r\n", i);
	  sb.append(body.substring(0,i));
	  sb.append(body.substring(k+2));
	  
	  if (sb.length() != body.length() - ((k-i)+2))
	    LoggingFW.log(30000, "JavaMailWrapper", 
	        StringDecoder.decode("") + 
	        sb.length() + 
	        StringDecoder.decode("") + 
	        body.length() + 
	        StringDecoder.decode("") + subject + StringDecoder.decode("") + ((k-i)+2));
	  
	                                  
	  final String tempString = sb.toString();
	  
	  if (moreThanOne)
	    return HeaderDecoder.stripHeader(subject, tempString, true);
	  else 
	    return tempString;
	}

	/**
	 *  A new connection to the specified host
	 * 
	 *@param  host  host name or address of the mail server
	 *@param  user  username for login
	 *@param  pswd  password for login
	 */
	public HeaderDecoder(final String host, String user, String pswd,
		final boolean auth, final boolean closed, final boolean debug)
	{
		this.pop3Port = 110;
		this.currentMessage = null;
		this.errorMessage = null;
		this.bypassHeader = true;
		this.contentSubtype = null;
		this.authenticated = false;
		this.host = null;
		this.password = null;
    this.port = 25;
    this.username = null;
    this.charset = null;
		folders = new Hashtable<String,Folder>();
		this.autoReconnect = true;
    
		if (user == null)
			user = ""; 
		if (pswd == null)
			pswd = ""; 

		int colon = -1 ;
		if (host != null  &&  (colon = host.indexOf(StringDecoder.decode(""))) > 0)
		{
			this.host = host.substring(0, colon); 
			try
			{
			  this.port = Integer.parseInt(host.substring(colon + 1 )); 
			} catch (NumberFormatException nfe) { }
		}
		else
			this.host = host; 
		config = new ConnectionSettings();

		encoding = charset = currentFolderName = label = 
		this.fromAddress = ""; 
		this.authenticate = auth;
		this.username = user;
		password = pswd;
		this.closed = closed;
		this.debug = debug;
		
		configureProperties();
	}

	public static void collectParts(Part p, Vector<MailPart> parts, boolean isAttachment, String number, String type, boolean loadAttachments) throws VelroniaException
	{
	  if (parts == null)
	    throw new VelroniaException(StringDecoder.decode(""));
	  
    try
    {
      int counter = 1;
      String rawType = p.getContentType();
      String subType = decodeText(rawType, false);
      String headerValue = extractHeaderValue(rawType);
      
  
      Object o = null;
      try
      {
        o = p.getContent();
      }
      catch (IOException ix)
      {
        if (p instanceof MimeBodyPart)
          o = ((MimeBodyPart)p).getRawInputStream();
        else 
          o = p.getInputStream();
      }

      // Looking for MIME headers Content-Transfer-Encoding.
      String[] encoding = p.getHeader("Content-Transfer-Encoding");
      boolean isEncoded = false;
      if (encoding != null)
      {
        for (int v=0; v<encoding.length; v++)
          if (encoding[v].toLowerCase().indexOf("base64") != -1)
            isEncoded = true;
      }
      
      if (o instanceof String)
      {
        MailPart b = null;
        if (rawType != null && rawType.toLowerCase().startsWith("text/html") )
          b = new MailPart(MailPart.KIND_HTML, (String)o, HeaderDecoder.appendNumber(number, counter++), null);
        else 
          b = new MailPart(MailPart.STATE_UNKNOWN, (String)o, HeaderDecoder.appendNumber(number, counter++), null);
        
        b.setContentType(rawType);
        b.setSubject(p.getFileName());
        b.setOriginalName(type);
        b.loadHeaders(p);
        
        // Content id may need to go somewhere else
        String cids[] = p.getHeader("Content-ID");
        if (cids != null && cids.length > 0)
          b.setFilename(cids[0]);
        
        if (isAttachment)
          b.setFlags(MailPart.STATE_READY);

        if (encoding != null)
          for (int a=0; a<encoding.length; a++)
          {
            if (encoding[a].toLowerCase().indexOf("base64") != -1 && 
                (b.getSubject() == null || b.getSubject().trim().length() == 0))
              b.setRemoved(true);
            b.setContentId(encoding[a]);
          }

        parts.addElement(b);
      }
      else if (o instanceof Multipart)
      {
        Multipart mp = (Multipart) o;
        int mcount = mp.getCount();
        isAttachment = mp.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0; 
        
        // Store a dummy node for the multi-part content
        MailPart p1 = new MailPart(MailPart.STATE_UNKNOWN, "", number, null);
        p1.setContentType(mp.getContentType());
        p1.setOriginalName(headerValue);
        p1.loadHeaders(p);
        parts.addElement(p1);
    
        for (int j = 0; j < mcount; j++)
        {
          BodyPart bp = mp.getBodyPart(j);
          collectParts(bp, parts, isAttachment, HeaderDecoder.appendNumber(number, counter++), headerValue, loadAttachments);
        }
      } // Multipart
      else if (o instanceof MimeMessage)
      {
        MimeMessage mm = (MimeMessage) o;
        try
        {
          o = mm.getContent();
        }
        catch (MessagingException ce)
        {
          LoggingFW.log(10000, "JavaMailWrapper",
            StringDecoder.decode("") + 
            MessagingException.class.getName() +
            StringDecoder.decode("") + 
            ce.getMessage());
          return;
        }

        LoggingFW.log(10000, "JavaMailWrapper",
          o.getClass().getName());

        if (o instanceof String)
        {
          MailPart b = new MailPart(MailPart.STATE_UNKNOWN, (String)o, HeaderDecoder.appendNumber(number, counter++), null);
          b.setContentType(p.getContentType());
          b.setSubject(p.getFileName());
          b.setOriginalName(type);
          b.loadHeaders(p);
          String cids[] = p.getHeader("Content-ID");
          if (cids != null && cids.length > 0)
            b.setFilename(cids[0]);

          parts.addElement(b);
        } // Text
        else if (o instanceof Multipart)
        {
          Multipart mp = (Multipart) o;
          int mcount = 0;

          try { mcount = mp.getCount(); } catch (MessagingException ce) 
          {
            LoggingFW.log(10000, "JavaMailWrapper",
              StringDecoder.decode("") +
              ce.getClass().getName() + 
              StringDecoder.decode("") +
              ce.getMessage());
          }

          isAttachment = ((Multipart) o).getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0; 
          for (int j = 0; j < mcount; j++)
          {
            BodyPart bp = mp.getBodyPart(j);
            collectParts(bp, parts, isAttachment, HeaderDecoder.appendNumber(number, counter++), headerValue, loadAttachments);
          } // Mime multipart
        }
      } // MIME message
      else if (o instanceof InputStream)
      {
        if (rawType.indexOf(StringDecoder.decode("")) >= 0)
        {
          final InputStream is = (InputStream) o;
  
          // This may be text or something else in streams
          final int BUFFER_SIZE = 2* 1024;
          final byte[] buffer = new byte[BUFFER_SIZE];
  
          StringBuffer sb2 = new StringBuffer();
          int temp=0;
  
          while (true)
          {
            try
            {
              temp = is.read(buffer);
              if (temp == -1)
                break;
            }
            catch (IOException ioe) { LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());break; };
  
            String part = null;
  
            if (temp < BUFFER_SIZE)
            {
              // reached the end
              if (subType != null && subType.length() > 0)
              {
                try
                  {
                  if (isEncoded)
                  {
                    part = new String(buffer,0, temp, "UTF-8");
                  }
                  else if (subType.equalsIgnoreCase(StringDecoder.decode("")))
                    part = new String(buffer, 0, temp, new Utf7CharsetProvider().charsetForName("UTF-7"));
                  else 
                    part = new String(buffer, 0, temp, subType);
                  }
                  catch (UnsupportedEncodingException x)
                  {
                    part = new String(buffer, 0, temp);
                  }
                  catch (Throwable z)
                  {
                    LoggingFW.log(10000, "JavaMailWrapper",
                      StringDecoder.decode("") +
                      z.getClass().getName() + 
                      StringDecoder.decode("") +
                      z.getMessage());
                    part = "";
                  }
  
              }
              else 
                part = new String(buffer, 0, temp);
              
              if (part.length() != temp)
                LoggingFW.log(10000, "JavaMailWrapper",
                  StringDecoder.decode("") +
                  part.length() +
                  StringDecoder.decode("") +
                  buffer.length); 
              
              sb2.append(part);
              break; 
            }
            else
            {
              if (subType != null && subType.length() > 0)
              {
                try
                {
                  if (isEncoded)
                    part = new String(buffer, "UTF-8");
                  else if (subType.equalsIgnoreCase(StringDecoder.decode("")))
                    part = new String(buffer, new Utf7CharsetProvider().charsetForName("UTF-7"));
                  else 
                    part = new String(buffer, subType);
                }
                catch (UnsupportedEncodingException x)
                {
                  part = new String(buffer);
                }
                catch (Throwable z)
                {
                  LoggingFW.log(10000, "JavaMailWrapper",
                      StringDecoder.decode("") +
                      z.getClass().getName() + 
                      StringDecoder.decode("") +
                      z.getMessage());
                  part = "";
                }
              }
              else 
              {
                part = new String(buffer);
              }
            }
  
            sb2.append(part);
          }
  
          // The message body is BASE 64 encoded
          byte[] data = null;
          if (isEncoded)
          {
            data = Base64Files.decode (sb2.toString().toCharArray());
            //  Decode the buffer according to the content type
            try
            {
              if (subType.equalsIgnoreCase(StringDecoder.decode("")))
              {
                sb2 = new StringBuffer();
                sb2.append(new String(data, new Utf7CharsetProvider().charsetForName("UTF-7")));
              }
              else 
              {
                sb2 = new StringBuffer();
                sb2.append(new String(data, subType));
              }
            }
            catch (Throwable x)
            {
              LoggingFW.log(10000, "JavaMailWrapper",
                StringDecoder.decode("") + x.getMessage());
              try
              {
                sb2.append(new String(data, "UTF-8"));
              }
              catch (Throwable x2)
              {
                LoggingFW.log(10000, "JavaMailWrapper",
                    StringDecoder.decode("") + x2.getMessage());
              }
            }
          }
          
          MailPart b = new MailPart (MailPart.STATE_UNKNOWN, sb2.toString(), HeaderDecoder.appendNumber(number,counter++), data);
          b.setContentType(rawType);
          b.setSubject(p.getFileName());
          b.setOriginalName(type);
          b.loadHeaders(p);
          String cids[] = p.getHeader("Content-ID");
          if (cids != null && cids.length > 0)
            b.setFilename(cids[0]);
  
  
          if (isEncoded )
          {
            if (b.getSubject() == null || b.getSubject().trim().length() == 0)
              b.setRemoved(true);
          }
          parts.addElement(b);
        }
        else 
        {
          MailPart b = new MailPart(MailPart.KIND_TEXT, "", HeaderDecoder.appendNumber(number, counter++), null); 
          b.setContentType(rawType);
          b.setSubject(getAttachmentName(p));
          b.setOriginalName(type);
          b.loadHeaders(p);
          String cids[] = p.getHeader("Content-ID");
          if (cids != null && cids.length > 0)
            b.setFilename(cids[0]);
          
          if (!loadAttachments)
          {
            b.setText("");
            b.setMimePart(p);
            parts.addElement(b);
          }
          else 
          {
            if (p.getSize() < 0)
            {
              LoggingFW.log(10000, "JavaMailWrapper",
                  StringDecoder.decode("")); 
            }
            else 
            {
              int totalsize =0;
              byte[] buffer = b.allocateData(p.getSize());
              totalsize = FileUtils.readBytes((InputStream)p.getContent(), buffer);
              if (totalsize == -1)
              {
                p.removeHeader("Content-Transfer-Encoding");
                totalsize = FileUtils.readBytes(p.getInputStream(), buffer);
                b.setAttachment(true);
              }
              if (totalsize != -1 && totalsize != buffer.length)
              {
                byte[]tempBuf = b.allocateData(totalsize);
                System.arraycopy(buffer, 0, tempBuf, 0, totalsize);
              }
                  
              if (rawType != null && rawType.toLowerCase().startsWith("text"))
                b.setText(new String(buffer));
              parts.addElement(b);
            }
          }
        }
      } // Input stream
    } // Try
    catch (IOException ie)
    {
      throw new VelroniaException(ie.getMessage(), ie);
    }
    catch (MessagingException me)
    {
      throw new VelroniaException(me.getMessage(), me);
    }
	}
	
	/**
	 * Returns the complete raw content of a message.
	 * 
	 * @param mailNo int
	 * @return byte[] or null on failure
	 */
	public byte [] getRawMessage(int mailNo)
	{
	  MimeMessage msg = (MimeMessage)fetchMessage(mailNo, true); 
	  ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * 1024);
    try
    {
      // IMAP protocol
      if (!isPop3())
      {
        try 
        {
          FetchProfileFactory fpf = new FetchProfileFactory();
          FetchProfile op = fpf.buildFetchProfile();           
          if (op != null)
          {
            MimeMessage[] messages = new MimeMessage[]{msg};
            folder.fetch(messages,op);
          }
        }
        catch (Throwable x) 
        {
          LoggingFW.log(40000, this, StringDecoder.decode("") +  x.getMessage());
        }
      }
     
      msg.writeTo(baos);
      return baos.toByteArray();
    }
    catch (MessagingException me)
    {
      LoggingFW.log(30000, "JavaMailWrapper", me.getMessage());
      return null;
    }
    catch (IOException ie)
    {
      LoggingFW.log(30000, "JavaMailWrapper", ie.getMessage());
      return null;
    }
	}
	
	public String getMessageHeaders(int mailNo)
	{
    try
    {
      MimeMessage msg = (MimeMessage) fetchMessage(mailNo, true);
      return messageToString(msg);
    }
    catch (ClassCastException cce)
    {
      LoggingFW.logException(40000, this, StringDecoder.decode(""), cce);
      return "";
    }
	}
	
	
}
