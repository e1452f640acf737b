/*
 * Plain mutable holder for one message's addressing, content type, encoding, charset, textual body
 * and attachment list, plus a modified flag. Every setter stores its argument exactly as given,
 * with no checks, so any field may be null. Each getter returns its field unchanged.
 */
package com.velronia.mail.test;

import java.util.List;

public class MessageInfo
{	
	private String messageId ;

	private String sender ;
	private String recipient ;
	
	private String contentType ;
	private String encoding ;
	private String charset ;
	
	/** Mime parts */
	private List<MessageData> attachments ;
	
	/** The message body stored as textual data */
	private String body ;


	public String getRecipient()
	{
		return recipient;
	}

	public List<MessageData> getAttachments()
	{
		return attachments;
	}

	public String getSender()
	{
		return sender;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public String getMessageId()
	{
		return messageId;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes the caller makes to
	 * that list show through getAttachments.
	 */
	public void setAttachments(List<MessageData> attachments)
	{
		this.attachments = attachments;
	}

	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Package-private, so classes in this package can read or write the flag directly without
	 * going through setModified or isModified.
	 */
	boolean modified ;
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getBody()
	{
		return body;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}



}
