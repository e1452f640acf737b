package com.velronia.mail.test;

import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import unnamed.StringDecoder;

public class MailPart
{
	public static int STATE_UNKNOWN = 0 ;
	public static int STATE_READY = 1 ;
	
	private byte [] data ;
	private String contentType ;
	private String contentId ;
	private String text ;
	private String subject ; // decoded subject
	private int flags ;
	private int sequenceNumber ;
	private boolean removed ;
	private String headers ;

	private String filename ; 
	
	private boolean attachment ;
	
	
	private int partNumber ;

	private String originalName ;
	
	/** The JavaMail Part object reference */
	private Part mimePart ;
	
	public void setOriginalName(String originalName)
	{
		this.originalName = originalName;
	}

	/** Whether the part was removed or not */
	public boolean isRemoved()
	{
		return removed;
	}

	/** 
	 * Figure out the charset of this mail part from its content type
	 */
	public String getCharset()
	{
		if( contentType == null )
			return null ;
		
		try
		{
			ContentType ct = new ContentType( this.contentType ) ;
			return ct.getParameter("charset") ;
		} catch (ParseException e)
		{
			return null ;
		} catch( Throwable t )
		{
			return null ;
		}
	}
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}


	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}


	public Part getMimePart()
	{
		return mimePart;
	}

	/** 
	 * Gets this part number
	 */
	public int getPartNumber()
	{
		return partNumber;
	}	
	
	/** 
	 * Returns the data encoded with line breaks every 72 characters when data
	 * is present and the text is empty; otherwise returns the text, or an
	 * empty string if there is none.
	 */
	public String getEncodedContent()
	{
		if( this.data != null && ( this.text==null || this.text.length()==0 ))
		{
			char[] buf = Base64Files.encode(this.data);
			if( buf==null )
				return "";
			
			/* Ensure line breaks */
			StringBuffer sb = new StringBuffer(buf.length+500);
			int lineLength = 72 ;
			for (int i=0; i < buf.length ; i++)
			{
				sb.append(buf[i]);
				if( i>0 && (i+1)%lineLength == 0 )
					sb.append("\r\n");
			}
			
			return sb.toString();
		}
		else if (this.text==null )
			return "";
		else
			return this.text ;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	/** 
	 * Allocates a new data buffer of the given size and returns it.
	 */
	public byte[] allocateData(int size)
	{
		this.data = new byte [size] ;
		return this.data ;
	}


	public void setFilename(String filename)
	{
		this.filename = filename;
	}


	public MailPart(int partNumber, String text, String name, byte[] data)
	{
		this.partNumber = partNumber ;
		this.text = text ;
		this.flags = KIND_NONE ;
		this.removed = false ;		
		this.data = data ;
		if( name!=null && name.endsWith(StringDecoder.decode("")) )
			this.name = name.substring(0, name.length()-2);
		else
			this.name = name ;
	}

	/**
	 * Returns with the content type of this part
	 */
	public String getContentType()
	{
		return this.contentType ;
	}

	public void setMimePart(Part part)
	{
		this.mimePart = part ;
	}

	/** Name of the part */
	private String name ;
	
	/** Returns with name of the part, or an empty string if there is none */
	public String getName()
	{
		if( this.name==null )
			return "" ;
		return this.name ;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setHeaders(String headers)
	{
		this.headers = headers ;
	}

	/** 
	 * Returns with a type of content
	 */
	public static int KIND_TEXT = 1 ;
	public static int KIND_HTML = 2 ;
	public static int KIND_NONE = 0 ;
	
	public int getContentKind()
	{
		if( this.subject==null || this.subject.isEmpty() ) 
		{
			if( this.filename==null || this.filename.isEmpty() ) 
				return KIND_NONE ;
		}
		
		if( this.filename!=null && !this.filename.isEmpty() )
			return KIND_TEXT ;

		if( this.subject!=null && !this.subject.isEmpty() )
			return KIND_HTML ;

		return KIND_NONE ;
	}
	
	/**
	 * Fills up the headers buffer
	 * @param part
	 */
	public void loadHeaders(Part part)
	{
		try
		{
			if( part==null )
				return ;
			
			StringBuffer sb = new StringBuffer(1024);
			for (Enumeration<Header> e = part.getAllHeaders(); e.hasMoreElements(); )
			{
				Header h = e.nextElement();
				sb.append(h.getName()).append(StringDecoder.decode("")).append(h.getValue() ).append( "\r\n" );
			}
			this.headers = sb.toString();
		} catch (MessagingException e1)
		{
			Logger2.log( 40000, this, StringDecoder.decode("")+e1.getMessage()) ;
			return ;
		}
	}

	/**
	 * Returns the text as bytes when a subject is set and there is no data,
	 * otherwise the data.
	 */
	public byte[] getBytes()
	{
		if( this.subject !=null && this.subject.length()>0 && this.data==null )
		{
			if( this.text == null )
				return null ;
			try
			{
				return this.text.getBytes("UTF-8");
			} catch (Throwable e)
			{}

			return this.text.getBytes();
		}
		return this.data ;
	}

	public String getOriginalName()
	{
		return this.contentId ;
	}

	public void setSubject(String subject)
	{
		try
		{
			if( subject==null )
				this.subject = null ;
			else 
				this.subject = MimeUtility.decodeText(subject);
		} catch (UnsupportedEncodingException e)
		{
			this.subject = subject ;
		}
	}
	
	public void setSequenceNumber(int seq)
	{
		this.sequenceNumber = seq ;
	}


	public void setAttachment(boolean aminAttachment)
	{
		this.attachment = aminAttachment;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getHeaders()
	{
		return headers;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public String getText()
	{
		return text;
	}

	public String getFilename()
	{
		return originalName;
	}

	public boolean isAttachment()
	{
		return this.attachment ;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public String getHeader2(String hName)
	{
		if( this.headers==null )
			return null ;
		try
		{
			InternetHeaders ih = new InternetHeaders( FileUtils.toInputStream(this.headers) ) ;
			return ih.getHeader(hName, StringDecoder.decode(""));
		} catch (MessagingException e){}

			return null ;
		
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getFlags()
	{
		return flags;
	}

	public String getContentId()
	{
		return filename;
	}

		

}
