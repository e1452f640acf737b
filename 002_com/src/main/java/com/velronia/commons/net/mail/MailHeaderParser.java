package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * MailHeaderParser
 */
public class MailHeaderParser {
	
	public static final String SUBJECT_HEADER = "Subject";
	private File file = null;
	private InternetHeaders headers;

	static final String ORIGINATING_IP_HEADER = "x-originatingip"; // lower case
	public static final String RECEIVED_HEADER = "received"; // lower case
	
	// A new Mail Header Parser is created either from a file or from a string 
	// of headers.  
	private boolean loaded = false;  // To keep track of whether the headers were parsed 
			    // or not.
	
	/**
	 * Method getRawHeader.
	 * @param name
	 * @return String
	 */
	public String getRawHeader(String name){
		 return headers.getHeader(name, null);
	}
	
	
	/**
	 * MailHeaderParser.
	 * @param file
	 */
	public MailHeaderParser(File file) {
		this.file = file;
		loaded = file.exists();
		if (loaded)
			loadFromFile();
	}
	
	
	/**
	 * MailHeaderParser.
	 * @param szHeaders
	 */
	public MailHeaderParser(String szHeaders) {
		loaded = false;
		
		if (szHeaders == null || szHeaders.length() <= 0)
			return;
		
		parseHeaders(szHeaders);
	}
	

	
	/**
	 * Method getHeaderValue.
	 * @param name Name of the header to look for
	 * @return String Returns null if the specified header is not found
	 * @see com.velronia.commons.net.mail.MailHeaderParser#getHeader(java.lang.String, java.lang.String)
	 */
	public String getHeaderValue(String name){
		return getHeader(name, StringDecoder.decode(""));
	}
	

	
	/**
	 * Simple utility to get the sender Ip from the headers.
	 * @return String
	 */
	public String getSenderIp(){
		String ip = getOriginatingIp();
		if (ip != null)
			return ip;
				
		String received = headers.getHeader(RECEIVED_HEADER, null);		
		return extractIp(received);
	}
	
	
	/**
	 * Method extractEmailAddress.
	 * @param line
	 * @return String 
	 */
	public String extractEmailAddress(String line){
		
		// TODO Currently you are truncating the strings several
		// times. Build a method for removing the extra strings 
		
		String email = RegexUtils.firstMatch(line, StringDecoder.decode(""));
		
		if (email.length() == 0){ // First retry
			email = RegexUtils.firstMatch(line, StringDecoder.decode(""));
		} else
			email = email.substring(1, email.length() - 1);
		
		if (email.length() == 0){ // Second retry
			email = RegexUtils.firstMatch(line, StringDecoder.decode(""));
		} else if (email.startsWith(StringDecoder.decode("")) || email.startsWith(StringDecoder.decode("")))
			email = email.substring(1, email.length() - 1); // Remove the first and last characters
		
		if (email.length() == 0){ // Third try
			StringDecoder.decode("");
			StringDecoder.decode("");
			StringDecoder.decode("");
			StringDecoder.decode("");
			StringDecoder.decode("");
			email = RegexUtils.firstMatch(line, StringDecoder.decode(""));
		} 
		
		return email;
			
	}
	
	
	/**
	 * Extracts the sender host name from a 'received' header line and
	 * looks up its IP address.
	 *  
	 * @param line
	 * @return String
	 * @see com.velronia.commons.util.net.DnsResolver#lookupValue(String, String)
	 */
	private String extractSenderHost(String line){
		if (line == null)
			return null;
		
		line = FileUtils.cleanText(line);
		
		try {
			String l = line.toLowerCase();
			line = l;
			int st = l.indexOf(StringDecoder.decode(""));
			int en = l.indexOf(StringDecoder.decode(""));
			if (st == -1 || en == -1 || en < st)
				return null;  // Absent from header or in the wrong format
			line = line.substring(st + 4, en);
			line = line.trim();
			if (line.indexOf(' ') != -1)
				return null;
			return DnsResolver.getInstance().lookupValue(null, line);
		} catch (Throwable th){
			return null;
		}
	}
	
	
	
	private void parseHeaders(String szHeaders){
		try {
			headers = new InternetHeaders(FileUtils.toInputStream(szHeaders));
			loaded = true;
		} catch (MessagingException e) {
			loaded = false;
		}
	}

	
	/**
	 * Method getRecipients. If there is a "X-SMRecipient" header, it is used as the value. 
	 * Otherwise the values of the matching headers are decoded and joined. 
	 * @return String
	 */
	public String getRecipients(){
		String smRecipients = getHeaderValue("X-SMRecipient");
		if (smRecipients != null && smRecipients.trim().length() > 0)
			return smRecipients;
		
		String[] vals = { "", StringDecoder.decode("") };
		Enumeration en = headers.getMatchingHeaders(vals);
				
		StringBuffer buffer = new StringBuffer();
		while (en.hasMoreElements()){
			Header header = (Header) en.nextElement();
			if (header == null)
				continue;
			String val = MailUtil.decodeHeader(header.getValue());
			if (buffer.length() == 0)
				buffer.append(val);
			else 
				buffer.append(StringDecoder.decode("")).append(val);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Method getSenderIpExcluding.
	 * @param 		excluded List of IPs to exclude
	 * @return		String Actual sender IP address or null if unable to extract it 
	 */
	public String getSenderIpExcluding(Set<String> excluded){
		String ip = getOriginatingIp();
		if (ip != null)
			return ip;

		if (excluded == null || excluded.size() == 0)
			return getSenderIp();
		
		String[] received = headers.getHeader(RECEIVED_HEADER);
		
		if (received == null)
			return null;
				
		for (String line : received){
			ip = extractIp(line);
			if ((ip != null) && (!excluded.contains(ip)))
				return ip;
		}
		
		
		return null;
	}
	

	/**
	 * Method getSubject.
	 * @return String
	 */
	public String getSubject(){
		return getHeader(SUBJECT_HEADER, StringDecoder.decode(""));
	}
	
	
	/**
	 * Method extractIp.
	 * @param received
	 * @see com.velronia.commons.net.mail.MailHeaderParser#getSenderIp()
	 * @return String	Sender's IP Address or Sender Host. Returns null if the IP 
	 * 					cannot be determined. 
	 */
	public String extractIp(String received){

		if (received ==  null || received.length() == 0)
			return null;
		
		String ip = extractEmailAddress(received);
		
		// Is it possible that the header has some other IP with a 'sender' 
		// host name which the script is not readable ?
		if (ip != null && FileUtil2.isIpAddress(ip)){
			return ip;
		}
		
		ip = extractSenderHost(received);
		if (ip != null && FileUtil2.isIpAddress(ip)){
			return ip;
		}
		
		return null;
	}
	
	
	private String getOriginatingIp(){
		// The originating IP header is only consulted when the system property check passes. 
		
		boolean enabled = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""));
		if (!enabled)
			return null;
		String ip = headers.getHeader(ORIGINATING_IP_HEADER, null);
		if (ip != null && ip.length() > 0 && FileUtil2.isIpAddress(ip))
			return ip;
		return null;
	}
	
		
	/**
	 * Method loadFromFile.
	 */
	private void loadFromFile() {
		InputStream is;
		try {
			is = new FileInputStream(file);
			headers = new InternetHeaders(is);
			is.close();
			loaded = true;
		} catch (IOException e) {
			loaded = false;
		} catch (MessagingException e) {
			loaded = false;
		}
		
	}

	
	/**
	 * @return Returns the loaded.
	 */
	public boolean isLoaded() {
		return loaded;
	}
	

	public String getHeader(String name, String delimiter){
		return headers.getHeader(name, delimiter);
	}
	
}
