/*
 * Holds six fields describing a message's server entry, read from one header value split on a
 * configurable separator. One constructor parses a given string; the other rebuilds the message's
 * header block with InternetHeaders, fetches one header and parses that. valid records whether
 * parsing succeeded. toString writes the fields back in the same order that parseHeader reads
 * them, so its output can be parsed again.
 */
package com.velronia.mail.test;

import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Represents the fields describing a message, read from a separator-delimited header value.
 */
public class HeaderInfo {
	public String server;
	private int port;
	private String account;
	private String label;
	private boolean hidden;
	private boolean readOnly;
	private boolean valid;
	public static final int FIELD_NONE    = 0;
	public static final int FIELD_SERVER  = 1;
	public static final int FIELD_ACCOUNT = 2;
	public static final int FIELD_PORT    = 3;
	public static final int FIELD_VALID   = 4;
	public static final int FIELD_READ_ONLY = 5;

	/**
	 * Read once per instance from a system property with a default, so changing the property later
	 * does not affect existing instances.
	 */
	private String separator = System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
	

	
	/** returns false if the header was not properly extracted */
	public boolean isValid() {
		return valid;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getLabel() {
		return label;
	}

	public HeaderInfo() {
		valid = false;
	}

	public void setPort(int pPort) {
		port = pPort;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getPort() {
		return port;
	}

	public void setServer(String server) {
		this.server = server;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(server);
		b.append(separator);
		b.append(label);
		b.append(separator);
		b.append(account);
		b.append(separator);
		b.append(port);
		b.append(separator);
		b.append(hidden?"":"");
		b.append(separator);
		b.append(readOnly?"":"");
		return b.toString();
	}

	public String getAccount() {
		return account;
	}

	public void setReadOnly(boolean pReadOnly) {
		this.readOnly = pReadOnly;
	}

	public String getServer() {
		return server;
	}

	
	/**
	 * Returns false for null or fewer than six tokens, leaving the fields untouched. For example,
	 * seven tokens parse normally and the seventh is ignored.
	 */
	private boolean parseHeader(String pServerHeaderInfo) {
		if(pServerHeaderInfo == null) return false;
		
		// 1. server   
		// 2. Account-Label                       
		// 3. Account  
		// 4. port                           
		// 5. hidden                         
		// 6. readonly                       
		
		Tokenizer t = new Tokenizer(pServerHeaderInfo.trim(), separator, true);

		int n = t.countTokens();
		if(n < 6) return false; 
	
		// Bring in the headers
		server  = t.getToken(0);
		label   = t.getToken(1);
		account = t.getToken(2);
		// A non-numeric port throws NumberFormatException out of the constructor after server,
		// label and account are already set.
		port    = Integer.parseInt(t.getToken(3));
		hidden  = t.getToken(4).equals("");
		readOnly = t.getToken(5).equals("");
		
		return true;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public HeaderInfo(MailMessage pMessage) {
		String text = pMessage.getHeaderText();

		InternetHeaders headers;
		try {
			headers = new InternetHeaders(FileUtil2.stringToStream(text));
			// getHeader returns null when the header is absent, which parseHeader reports as
			// invalid; repeated occurrences are joined with the given delimiter.
			valid = parseHeader(headers.getHeader("", unnamed.StringDecoder.decode("")));
		} 
		catch (MessagingException e) {
		}
	}
	
	/** Returns all the fields in a text format */
	public String describe() {
		return unnamed.StringDecoder.decode("")+toString();
	}

	public HeaderInfo(String pValue) {
		valid = parseHeader(pValue);
	}
}
