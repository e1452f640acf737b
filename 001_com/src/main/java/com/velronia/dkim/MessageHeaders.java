package com.velronia.dkim;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.net.mail.MailMessage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.james.jdkim.api.Headers;

import unnamed.StringDecoder;

/**
 * List of message headers. This class handles case insensitivity
 * required for comparing headers and returns the header names in the order
 * in which they appear in the message. Header names are trimmed and
 * looked up by their lower cased form.
 * 
 *
 */
final class MessageHeaders implements Headers {
	private Map<String,List<String>> headersByName = 
		new HashMap<String,List<String>>();
	
	private List<String> headerNames = new LinkedList<String>();
	
	
	public MessageHeaders(MimeMessage msg) throws MessagingException {
		// Set headers
		String header = null;
		for (Enumeration<String> e=msg.getAllHeaderLines();e.hasMoreElements();) {
			header = e.nextElement();
			int delimloc = header.indexOf(':');
			if (delimloc > 0) {
				String name = header.substring(0,delimloc).trim();
				String key = name.toLowerCase();
				headerNames.add(name);
				List<String> l = headersByName.get(key);
				if (l==null) headersByName.put(key,l=new LinkedList<String>());
				l.add(header);
			} else throw new MessagingException(StringDecoder.decode("")+header);
		}
	}

	@Override
	public List<String> getFields() { return headerNames; }
	
	/**
	 * Access any one name-value pair.
	 * @param name name of the header. Not case sensitive
	 * @return List of all lines beginning with name:
	 */
	@Override
	public List<String> getFields(String name) {
		return headersByName.get(name.toLowerCase()); 
	}
	
	public String getSignatureHeader() {
		List<String> l = headersByName.get(StringDecoder.decode(""));
		if (l!=null && l.size()>0) return l.get(0);
		return null;
	}

	/**
	 * Unlike MimeMessage any illegal headers in this parent are completely
	 * ignored
	 *
	 */
	public MessageHeaders(byte[] message) throws MessagingException {
		MailMessage mm = new MailMessage(message);
		String headersonly = mm.getHeaderText();
		InternetHeaders ih = 
			new InternetHeaders(FileUtil2.stringToStream(headersonly));
		// Set headers
		String nextheader = null;
		for (Enumeration<String> e=ih.getAllHeaderLines(); e.hasMoreElements();) {
			nextheader = e.nextElement();
			int delimloc = nextheader.indexOf(':');
			if (delimloc==-1) continue;
			String name = nextheader.substring(0,delimloc).trim();
			String key = name.toLowerCase();
			headerNames.add(name);
			List<String> l = headersByName.get(key);
			if (l==null) headersByName.put(key,l=new LinkedList<String>());
			l.add(nextheader);
		}
	}

	
}
