/*
 * Runs one SMTP conversation over a socket: it connects, checks the greeting, sends EHLO or falls
 * back to HELO, optionally upgrades to TLS, then issues the sender, recipient and data commands
 * and quits. send is the main path, and sendWithDefaults calls it with the upgrade enabled.
 * deliver walks the server entries from a DNS lookup and calls sendWithDefaults for each entry
 * until one succeeds. verifyRecipients repeats the same handshake but only collects one result per
 * recipient. The fields capabilities and tlsActive, plus the connection's last reply and reply
 * code, are shared between calls, so a greeting method must run before anything reads
 * capabilities.
 */
package com.velronia.mail.smtp;

import com.velronia.mail.errors.ProcessingException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.mail.test.MailMessage;
import com.velronia.mail.test.MailProcessingException;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.dns.DnsLookup;
import com.velronia.dns.ServerEntry;
import com.velronia.mail.util.net.io.SmtpDataWriter;

import decoder.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Each public method returns as soon as a reply fails its status check, so callers learn only that
 * a step failed and must read getLastResponse or getReplyCode for the reason.
 */
public class SmtpClient extends SocketClient {

	public SmtpClient() {
	}

	/**
	 * The value is a bit set built by hello, parseExtensions, send and verifyRecipients: it is 1
	 * after a HELO-only greeting and at least 3 after EHLO, with 4, 8, 16 or 32 ORed in.
	 */
	public int getCapabilities() {
		return capabilities;
	}

	/**
	 * The task is written as its toString text through writeLine, while sendCommand below uses
	 * sendLine; each returns true only when the resulting status passes LogManager2.isSuccess.
	 */
	public boolean writeCommand(ChunkTransferTask data) throws IOException {
		return LogManager2.isSuccess(writeLine(data.toString()));
	}

	public boolean sendCommand(ChunkTransferTask data) throws IOException {
		return LogManager2.isSuccess(sendLine(data.toString()));
	}

	public boolean readReply() throws IOException {
		return LogManager2.isSuccess(readFullReply());
	}

	public boolean isDataReady() throws IOException {
		return LogManager2.isSuccess(readDataStatus());
	}
	
	public boolean isAccepted(String command) throws IOException {
		return LogManager2.isSuccess(sendRaw(command));
	}

	/**
	 * Returns null rather than an empty string when the status check fails, so callers must test
	 * for null before using the text.
	 */
	public String getResponseFor(String command) throws IOException {
		if(LogManager2.isSuccess(sendAndReadStatus(command))) {
			return getLastResponse();
		} else
			return null;
	}
	/**
	 * Returns false without writing anything when getDataWriter gets no intermediate reply to the
	 * data command.
	 */
	public boolean writeContent(MailMessage message) throws IOException {
		Writer out = getDataWriter();
		if(out == null)
			return false;
		int maxLength = 4096;

		int len = message.getRawContent().length;
		// The content type is used directly as the charset name for decoding the raw bytes; an
		// unknown name makes new String throw UnsupportedEncodingException, which leaves the
		// method as an IOException.
		String charsetName = message.getContentType();
		if(charsetName == null || charsetName.isEmpty())
			charsetName = DEFAULT_ENCODING;
	
		int index=0;
		// Splits the raw bytes into 4096-byte pieces: for 10000 bytes the pieces are 4096, 4096
		// and 1808, and index moves to 4096, 8192 and then 12288, which ends the loop.
		while(index < len) {
			String str;
			
			int proposed = index + maxLength;
			if( proposed < len)
				str = new String(message.getRawContent(), index, maxLength, charsetName);
			else // this is the last iteration
				str = new String(message.getRawContent(), index, len-index, charsetName);
			
			out.write(str);
			index=proposed;
		}

		// The writer is closed before the final status is read, because the server only answers
		// once the message body has ended.
		out.close();

		return readReply();  // Wait for final status
	}

	/**
	 * The data command must get an intermediate reply before the body is written; otherwise
	 * nothing is sent and the method returns false.
	 */
	public boolean sendData(MailMessage message) throws IOException {
		if( ! LogManager2.isIntermediate(sendDataCommand()) )
			return false;
	
		BufferedOutputStream bOut = new BufferedOutputStream(output);
		message.writeSmtpData(bOut);
		// Flushing pushes the whole buffered body to the socket before the final reply is awaited;
		// the buffer is not closed, so the underlying output stream stays open for QUIT.
		bOut.flush();

		return readReply();
	}

	/**
	 * The greeting name comes from a system property and falls back to the local address's host
	 * name; the result counts as failed when no name can be found.
	 */
	public boolean hello() throws IOException {
		String domain = System.getProperty(StringDecoder.decode(""), "");
		if( domain == null || domain.trim().length()==0)
			domain = this.getLocalAddress().getHostName();
		if( domain == null )
			return false;  // no name means no SMTP connection
		
		int status = sendGreeting(domain);
		// When the greeting is refused, the result of sending the bare name is returned and
		// capabilities is left unchanged.
		if(! LogManager2.isSuccess(status) ) {
			// Greeting rejected, try the plain command
			return LogManager2.isSuccess(sendRaw(domain) );
		}
		
		boolean flag;
		// The refused case has already returned at this point, so flag is always true here and
		// capabilities becomes 1.
		if( flag = LogManager2.isSuccess(status) ) {
			capabilities = 1;
		}
		return flag;
	} 
	
	public boolean helo(String domain) throws IOException {
		return LogManager2.isSuccess(sendGreeting(domain) );
	} 

	/**
	 * Uses the same name lookup as hello, but a successful reply also has its text parsed for
	 * server extensions.
	 */
	public boolean ehlo() throws IOException {
		String domain = System.getProperty(StringDecoder.decode(""), "");
		if( domain == null || domain.trim().length()==0)
			domain = this.getLocalAddress().getHostName();
		if( domain == null )
			return false;  // no name means no SMTP connection
					
		boolean flag;
		if( flag = LogManager2.isSuccess(sendGreeting(domain) ) ) {
			parseExtensions();
		}
		return flag;
	} 
	/**
	 * Rebuilds capabilities from scratch as 3 and then ORs in bits from the last reply. A line has
	 * to start with one of two prefixes before bits 8, 16 and 32 can be set, but bit 4 is set
	 * whenever its token occurs anywhere in any line.
	 */
	protected void parseExtensions() { 
		String lastResponse = getLastResponse();
		capabilities = (1 | 2);
		// Parse server capabilities
		LineNumberReader br = new LineNumberReader(new StringReader(lastResponse));
		String line;
		try {
			while( (line = br.readLine())!=null ) {
				// Each line is upper-cased first, so matching ignores the case the server used.
				line = line.toUpperCase();
				if( line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))) {
					if( line.indexOf(StringDecoder.decode("")) > 0 )
						capabilities = capabilities | 8;
					if( line.indexOf(StringDecoder.decode("")) > 0 ) 
						capabilities = capabilities | 16;
					if( line.indexOf(StringDecoder.decode("")) > 0 ) 
						capabilities = capabilities | 32;
				}
				if( line.indexOf(StringDecoder.decode("")) >= 0 ) {
					capabilities = capabilities | 4;
				}
			}
		} catch (IOException e) {
			// A read error stops the parse and keeps whatever bits were already collected.
			return;
		}
	}

	public boolean rcptTo(String receipient) throws IOException {
		return LogManager2.isSuccess(writeLine(StringDecoder.decode("")+receipient+StringDecoder.decode("")) );
	}

	public boolean mailFromOk(String sender) throws IOException {
		return LogManager2.isSuccess(sendLine(StringDecoder.decode("")+sender+StringDecoder.decode("")) );
	}

	public boolean noop() throws IOException {
		return LogManager2.isSuccess(sendNoop() );
	}

	// if the response is a 251 or 250 then we are good
	public boolean isSuccessCode(String line) throws IOException {
		// For example, a "252" line parses to 252 and returns false, just like any other code
		// outside the two listed.
		int code = parseReplyCode(line);
		if( code == 250 || code == 251 )
			return true;
		return false;
	}

	public boolean sendQuit() throws IOException {
		return LogManager2.isSuccess(sendQuitCommand() );
	}


	/**
	 * Return codes: 1 means the sender was refused, 4 means aborted, 2 means the recipient was
	 * refused, 3 means the data failed and 0 means success. send maps codes 1 to 4 onto exception
	 * subtypes.
	 */
	public int sendMailFrom(String senderName, String domainName, MailMessage message) throws IOException {
		if( ! mailFromOk(senderName) )
			return 1;   // sender
		
		// When the message header value is 1, delivery requires TLS. The check runs after the
		// sender is accepted and before any recipient is sent. Setting replyCode to 554 lets send,
		// which reads getReplyCode afterwards, apply its 554 handling.
		if( message.getHeaderAsInt() == 1 && ! tlsActive ) {
			// Abort this operation
			aborted = true;
			lastReply = "";
			replyCode = 554;
			return 4;
		}
		
		if( ! rcptTo(domainName) )
			return 2;  // receipient
		
		if( ! sendData(message) )
			return 3;  // data
		
		return 0; // success
	}

	public String readResponse() throws IOException {
		if( LogManager2.isSuccess(readStatus()) )
			return getLastResponse();
		return null;
	}

	/**
	 * Data is sent when at least one recipient is accepted: with three names where only the second
	 * is accepted, the message still goes out. An empty array returns false without sending data.
	 */
	public boolean sendToAny(String senderName, String[] rcptNames, MailMessage message) throws IOException {
		if( ! mailFromOk(senderName) )
			return false;   // sender
		boolean ok=false;
		for(int i=0; i<rcptNames.length; i++) {
			if( rcptTo(rcptNames[i]) ) {
				ok=true;
			}
		}
		if( ! ok ) {
			return false;
		}
		
		return sendData(message);
	}

	public void sendWithDefaults(String lhost, MailMessage message, String from, String to)	throws ProcessingException {
		boolean upgradeToStarttls = true;
		send(lhost, message, from, to, upgradeToStarttls);
	}

	/**
	 * The stage counter req records how far the conversation got. It is attached to I/O failures,
	 * and once it reaches 8 those failures stop being thrown.
	 */
	public void send(String lhost, MailMessage message, String fromAddress, String toAddress, boolean upgradeToStarttls)
					throws ProcessingException {
		String myDomain = getDomain(fromAddress);
		String originalHost = lhost;
		
		// HostPort splits the host text and uses port 25 as the default. originalHost keeps the
		// unsplit text so the retry without TLS parses it again the same way.
		HostPort hp1 = new HostPort(lhost, 25);
		int port = hp1.port;
		lhost = hp1.host;
		
		boolean log = false;
		boolean starttlsCapable = false;
		// This default result with code 1 is what gets reported when no TLS handshake was
		// attempted.
		TrustResult trustResult = new TrustResult();
		trustResult.message = "";
		trustResult.code = 1;
		int req = 1;
		try {
			try {
				// The property value is taken as minutes: "1.5" gives 1.5 times 60000, which is a
				// 90000 ms timeout.
				setTimeout((int) (60000.0 * Double.parseDouble(System.getProperty(StringDecoder.decode(""), ""))));
				connect(lhost, port);
			} catch (IOException e) {
				sendWithText(lhost, message, fromAddress, toAddress, StringDecoder.decode("")+port);
				MailProcessingException x = new MailProcessingException(2, 1004, StringDecoder.decode("")+myDomain+StringDecoder.decode("")+lhost+StringDecoder.decode("")+port+StringDecoder.decode("")+e.getMessage());
				x.setDetail(lhost );
				x.setIndex(port);
				x.setData(getLastResponse());
				throw x;
			}

			// The server's greeting reply must succeed before any command is sent.
			if( ! LogManager2.isSuccess( getReplyCode() ) ) {
				req = 2;
				disconnect();
				sendWithText(lhost, message, fromAddress, toAddress, StringDecoder.decode(""));
				MailProcessingException x = new MailProcessingException(2, 1005, 
						StringDecoder.decode("")+myDomain+StringDecoder.decode("")+lhost+StringDecoder.decode("")+port+StringDecoder.decode("")+getLastResponse() );
				x.setDetail(lhost );
				x.setIndex(port);
				x.setData(getLastResponse());
				throw x;
			}

			req = 3;
			// EHLO is tried first and HELO second; when both fail, the error is type 1, subtype
			// 1006.
			if( ! this.ehlo() ) {
				req = 4;
				if( ! hello() ) {
					req=5;
					disconnect();
					sendWithText(lhost, message, fromAddress, toAddress, StringDecoder.decode(""));
					MailProcessingException x = new MailProcessingException(1, 1006, StringDecoder.decode(""));
					x.setDetail(lhost );
					x.setIndex(port);
					x.setData(getLastResponse());
					throw x;
				}
				// This overwrites any value hello set, so later code sees only the HELO bit.
				capabilities = 1; // Only HELO
			} else {
				// Bit 4 from parseExtensions is what allows the upgrade. A header value of 1 makes
				// startTls strict and makes a failed upgrade fatal.
				if( (4 & capabilities)==4 && upgradeToStarttls ) {

					TrustResult trustInfo = new TrustResult();
					boolean strict = (message.getHeaderAsInt()==1);
					if( ! startTls( lhost, fromAddress, toAddress, strict, trustInfo ) ) {
						req=6;
						if( message.getHeaderAsInt() == 1 ) {
							sendWithText(lhost, message, fromAddress, toAddress, trustInfo.message);
							MailProcessingException x = new MailProcessingException(1, 1014, StringDecoder.decode(""), trustInfo.error);
							x.setDetail(lhost);
							x.setIndex(port);
							x.setData(trustInfo.message);

							Reporter.getInstance().report(toAddress, fromAddress, lhost, trustInfo);
							
							// Errors from QUIT are swallowed so that the 1014 exception prepared
							// above is the one that reaches the caller.
							try {
								sendQuit();
							} catch (Throwable e) {
							}
							disconnect();
							throw x;
						} else {
							disconnect();
							Reporter.getInstance().report(toAddress, fromAddress, lhost, trustInfo);
							// Retry the delivery without STARTTLS
							send(originalHost, message, fromAddress, toAddress, false);
							return;
						}
					} else if( message.getHeaderAsInt()==1 || message.getHeaderAsInt()==2 ) {
						log = true;
						starttlsCapable = true;
					}

				} else if( (4 & capabilities)==0 && upgradeToStarttls ) {
					if( message.getHeaderAsInt() == 1 ) {
						sendWithText(lhost, message, fromAddress, toAddress, StringDecoder.decode(""));
						MailProcessingException x = new MailProcessingException(1, 1014, StringDecoder.decode(""));
						x.setDetail(lhost );
						x.setIndex(port);
						x.setData(StringDecoder.decode(""));

						Reporter.getInstance().report(toAddress, fromAddress, lhost, trustResult);
							
						sendQuit();
						disconnect();
						throw x;
					} else {
						log = true;
						starttlsCapable = false;
						EventDispatcher.getInstance().dispatch(fromAddress, toAddress, null);
					}					
				}
			}

			StringBuffer sb = new StringBuffer();
			// A subclass can refuse the message here by returning false and putting its reason in
			// sb, which then goes into the 1007 exception text.
			if( ! checkBuffer(sb)  ) {  // Hook for subclasses
				try {
					sendQuit();	
					disconnect();
				} catch (IOException e) {
					throw new ProcessingException(e.getMessage(),e);
				}
				sendWithText(lhost, message, fromAddress, toAddress, StringDecoder.decode("")+sb.toString());
				MailProcessingException x = new MailProcessingException(1, 1007, StringDecoder.decode("")+sb.toString());
				x.setDetail(lhost );
				x.setIndex(port);
				x.setData(sb.toString());
				throw x;
			}
			req=7;
			int result;
			// A positive result picks the subtype below: 1 gives 1009, 2 gives 1010, 3 gives 1011
			// and 4 gives 1014.
			if( ( result = sendMailFrom(toAddress, fromAddress, message)) > 0 ) {
				// Handle known server responses
				String responseString = getLastResponse();

				// Get the code and modify the message if code is 554
				int replyCode = getReplyCode();
				// With code 554 and a header value of 1, which includes the abort in sendMailFrom,
				// the server text is replaced by a fixed message.
				if( replyCode == 554 && message.getHeaderAsInt()==1 ) {
					responseString = StringDecoder.decode("");
				}
				
				boolean retry = true;
				// Codes 421, 441, 450, 451 and 452 clear retry, and the exception is then type 2;
				// for example, 451 lets deliver try the next host, while 550 gives type 1, which
				// deliver rethrows at once.
				if( replyCode == 421 || replyCode == 441 ) {
					retry = false;
				}

				if( replyCode == 451 || replyCode == 450 || replyCode == 452 ) {
					retry = false;
				}

				// Errors while closing are ignored so that the server's refusal is what gets
				// reported.
				try {
					sendQuit();
					disconnect();
				} catch (IOException e) {
					// ignore this					
				}
				
				// Log message
				sendWithText(lhost, message, fromAddress, toAddress, StringDecoder.decode("")+responseString);

				// Form exception message and throw
				int subType = -1; 
				String detail = "";
				if( result == 1 ) {
					subType = 1009;
					detail = StringDecoder.decode("")+toAddress+StringDecoder.decode("");
				}
				if( result == 2 ) {
					subType = 1010;
					detail = StringDecoder.decode("")+fromAddress+StringDecoder.decode(""); 
				}
				if( result == 3 ) {
					subType = 1011;
				}
				if( result == 4 ) {
					subType = 1014;
					Logger2.log(10000, "", StringDecoder.decode("")+toAddress+StringDecoder.decode("")+fromAddress);
				}			
				MailProcessingException x = new MailProcessingException(retry?1:2, subType, StringDecoder.decode("")+responseString);
				x.setDetail(lhost );
				x.setIndex(port);
				x.setData(detail+responseString);
				throw x;
			}
			// Success
			if( log ) {
				Reporter.getInstance().reportDetailed(toAddress, fromAddress, lhost, starttlsCapable, trustResult );			
			}

			logTransaction(lhost, message, fromAddress, toAddress);
			// From here on, QUIT and disconnect failures are logged in the exception data but not
			// thrown, because the message has already been accepted.
			req=8;  // Post processing: errors from here on are ignored
			sendQuit();
			req=9;
			disconnect();
		} catch (IOException e) {
			MailProcessingException x;
			// SmtpIOException becomes type 2, subtype 1013, and other I/O errors become type 1,
			// subtype 1012; the data field includes the req stage so failures can be located.
			if( e instanceof SmtpIOException ) {
				x = new MailProcessingException(2, 1013, e.getMessage());
			} else {
				x = new MailProcessingException(1, 1012, StringDecoder.decode("")+e.getMessage());
			}
			x.setDetail(lhost );
			x.setIndex(port);
			x.setData(StringDecoder.decode("")+req+StringDecoder.decode("")+e.getMessage());
			if( req < 8 )
				throw x;
		}
	}

	/**
	 * Returns at once when the logger is disabled; otherwise it builds one line with the command
	 * count padded to 10 characters, the host, both addresses, the byte size and the subject, and
	 * then records the transaction with the current tlsActive value.
	 */
	public void logTransaction(String lhost, MailMessage message, String fromAddress, String toAddress) {
		if( ! Logger2.isEnabled("") )
			return;
		
		String subject = "";
		String text = message.getText();
		if( text != null ) {
			subject = getHeaderValue(StringDecoder.decode(""), text);
		}

		String s = StringDecoder.decode("")+FileUtils.pad(commandCount+"", 10, ' ')+StringDecoder.decode("")+lhost+StringDecoder.decode("")+fromAddress
						  +StringDecoder.decode("")+toAddress+StringDecoder.decode("")+(message.getRawContent().length)
						  +StringDecoder.decode("")+ subject;
		Logger2.log(10000, "", s);
		
		boolean isBlackList = lhost.startsWith("");
		MessageDialog.getInstance().record(lhost, message, fromAddress, toAddress, tlsActive, isBlackList);
	}

	/**
	 * Returns the text after the first separator; null, blank or separator-free input yields an
	 * empty string.
	 */
	public String getDomain(String emailAddress) {
		if( emailAddress == null || emailAddress.trim().length() == 0 )
			return "";
		int index = emailAddress.indexOf(StringDecoder.decode(""));
		if( index < 0 )
			return "";
		return emailAddress.substring(index+1, emailAddress.length());
	}

	/**
	 * The domain is taken from the sender argument. Each server entry gets a full send, and a type
	 * 2 failure moves on to the next entry, while any other type ends delivery at once.
	 */
	public void deliver(MailMessage msg, String sender, String domain) throws ProcessingException {
		String recipientDomain = getDomain(sender);

		List l = DnsLookup.lookupEntries("", recipientDomain);
		
		// No entries found: try a direct lookup
		if( l.size() == 0 && System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ) {
			String address = DnsLookup.getInstance().lookupAny("", recipientDomain);
			if( address != null && FileUtils.isValid(address) ) {
				l.add(new ServerEntry(10, recipientDomain, recipientDomain, address));
			}
		}
		
		// With no servers at all, the property chooses between a type 1 and a type 2 failure.
		if( l.size() == 0 ) {
			if( System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) ) {
				throw new MailProcessingException(1, StringDecoder.decode("")+recipientDomain);
			}
			throw new MailProcessingException(2, StringDecoder.decode("")+recipientDomain);
		}

		MailProcessingException last = null;
		for(int i=0; i<l.size();i++) {
			String lhost = ((ServerEntry)l.get(i)).toString();
			// Entries can be skipped by host or URL depending on properties, and when every entry
			// is skipped, the type 2 subtype 0 exception at the end is thrown.
			if( lhost.equals("") && System.getProperty(StringDecoder.decode(""), "").equals(""))  {
				continue;
			}
			
			String url = ((ServerEntry)l.get(i)).getUrl();
			if( System.getProperty(StringDecoder.decode(""), "").equals("") && url != null && url.equalsIgnoreCase(StringDecoder.decode("")) ) {
				continue;
			}
				
			try {
				sendWithDefaults(lhost, msg, sender, domain);
				return; // sent, no more attempts 
			} catch (MailProcessingException pe) {
				if( pe.getType() != 2 ) 
					throw pe;
				last = pe;
			}
		}
		// The last type 2 failure is rethrown, so the caller sees the error from the final host
		// that was tried.
		if( last != null )
			throw last;
		
		MailProcessingException x = new MailProcessingException(2, 0, StringDecoder.decode("")+recipientDomain+StringDecoder.decode(""));
		throw x;
	}
	
	/**
	 * Returns one slot per recipient, in list order. A null or empty list returns an empty array
	 * without connecting.
	 */
	public int[] verifyRecipients(String lhost, int port, List<String> recipients, String from, boolean allow) throws ProcessingException {
		if( recipients == null || recipients.size() == 0 )
			return new int[0];
		
		int [] result = new int[recipients.size()];

		try {
			try {
				setTimeout(10000);
				connect(lhost, port);
			} catch (IOException e) {
				throw new MailProcessingException(2, 0, StringDecoder.decode("")+lhost+StringDecoder.decode(""));
			}

			if( ! LogManager2.isSuccess( getReplyCode() ) ) {
				disconnect();
				throw new MailProcessingException(2, getReplyCode(), StringDecoder.decode("")+lhost+StringDecoder.decode(""));
			}

			// After EHLO, capabilities is forced to 3, which replaces the bits parseExtensions
			// set; bit 4 is added back only when allow is true and the lowercased reply contains
			// the token.
			if( ! this.ehlo() ) {
				if( ! hello() ) {
					disconnect();
					throw new MailProcessingException(1, StringDecoder.decode(""));
				}
				capabilities = 1; // Only HELO
			} else {
				capabilities = 3; // basic form
				String response;
				if( (response = this.getLastResponse()) != null ) {
					response = response.toLowerCase();
					// Attempt STARTTLS
					if( allow && response.indexOf(StringDecoder.decode("")) >= 0 ) {
						capabilities = capabilities | 4;
						// A failed upgrade disconnects and repeats the whole check with allow
						// false, so at most one retry happens.
						if(! startTls(lhost, null, from, false, null)) {
							disconnect();
							return verifyRecipients(lhost, port, recipients, from, false);
						}
					}
				}
			}

			if( ! mailFromOk(from) )
				for(int i=0; i<recipients.size(); i++)
					result[i] = -2; 

			// After this loop each slot holds 1 if rcptTo succeeded and -3 otherwise.
			for(int i=0; i<recipients.size(); i++) {
				if( rcptTo(recipients.get(i)) )
					result[i] = 1;
				else
					result[i] = -3;
			}

			sendQuit();
			disconnect();
			return result;
		} catch (IOException e) {
			throw new ProcessingException(e.getMessage(), e);
		}
	}

	/**
	 * The InternetHeaders parse is tried first, and its value is MIME-decoded by decodeHeader.
	 * Only a MessagingException falls through to the line scan below.
	 */
	public static String getHeaderValue(String headerName, String message) {
		try {
			InternetHeaders ih = new InternetHeaders(FileUtils.toStream(message));
			String value = ih.getHeader(headerName, StringDecoder.decode(""));
			return decodeHeader(value);
		} catch (MessagingException e) {
			
			Logger2.log(30000, StringDecoder.decode(""), StringDecoder.decode("")+headerName+StringDecoder.decode(""));
		}

		
		LineNumberReader br = new LineNumberReader(new StringReader(message));
		
		if( headerName == null )
			return "";
		
		// The scan lowercases the name and adds the suffix when it is missing. It reads at most
		// 1000 lines and returns the whole matching line, name included, or an empty string when
		// nothing matches.
		if( headerName.endsWith(StringDecoder.decode("")) )
			headerName = headerName.toLowerCase();
		else
			headerName = headerName.toLowerCase() + StringDecoder.decode("");

		String line;
		for(int i=0;i<1000; i++) {
			try {
				line = br.readLine();
 				if( line == null )
					return ""; // Header not found
				if( line.toLowerCase().startsWith(headerName) )
					return line;
			} catch (IOException e) {
				return "";
			}
		}
		return "";
	}

	/**
	 * Returns null unless the data command gets an intermediate reply; callers such as
	 * writeContent treat null as failure.
	 */
	public Writer getDataWriter() throws IOException {
		if( ! LogManager2.isIntermediate(sendDataCommand()) )
			return null;
		return new SmtpDataWriter(dataOutput);
	}
	/**
	 * Null becomes an empty string. MIME decoding happens only when the property matches, and an
	 * unsupported charset returns the raw value after logging.
	 */
	public static String decodeHeader(String value) {
		if( value == null )
			return "";
		
		if( System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode("")) ) {
			try {
				return MimeUtility.decodeText(value);
			} catch (UnsupportedEncodingException e) {
						
				Logger2.log(30000, StringDecoder.decode(""), StringDecoder.decode("") + value + StringDecoder.decode("")+e.getMessage());
				return value;
			}
		}			
		return value;
	}

	/**
	 * A refused start command still returns true and leaves the connection plain. Only handshake
	 * or I/O exceptions return false, with code 4 or 6 stored in trustInfo, which may be null, as
	 * it is when verifyRecipients calls this method.
	 */
	private boolean startTls(String lhost, String sender, String recipient, boolean strict, TrustResult trustInfo) {
		try {
			if( LogManager2.isSuccess(sendStartTls()) ) {
				SSLSocketFactory factory;
				// In non-strict mode with the property set, a CertificateCollector serves as the
				// trust manager so its certificate info can be copied into trustInfo; if the SSL
				// context fails, the default factory is used instead.
				if( ! strict && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ) {
					CertificateCollector trustManager = new CertificateCollector();
					TrustManager[] trustAllCerts = new TrustManager[] { trustManager };

					SSLContext sc;
					try {
						sc = SSLContext.getInstance("SSL");
						sc.init(null, trustAllCerts, new SecureRandom());
						factory = sc.getSocketFactory();
					} catch (Exception e) {
						
						Logger2.log(10000, this, StringDecoder.decode("")+e.getMessage());
						factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
					}

					if( trustInfo != null )
						trustInfo.setInfo(trustManager.getInfo());
				} else {
					factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}
				String host = socket.getInetAddress().getHostAddress();
				int port = socket.getPort();

				// TLS is layered over the already-connected socket with autoClose true. The plain
				// socket is kept in proxySocket, and the streams are rebuilt before EHLO is sent
				// again, because the server's extensions can change after the upgrade.
				SSLSocket secureSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
				secureSocket.setUseClientMode(true);
				proxySocket = socket;
				socket = secureSocket;
				initStreams(true);

				// Ask for capabilities again after Negotiating TLS
				ehlo();
				
				this.tlsActive = true;

				EventDispatcher.getInstance().dispatch(sender, recipient, trustInfo != null ? trustInfo.getInfo() : null);
			}
			return true;
		} catch (SSLHandshakeException e) {

			if( trustInfo != null ) {
				if( strict ) {
					trustInfo.message = StringDecoder.decode("")+MailUtil.decodeAddress(sender) + StringDecoder.decode("")+e.getMessage();
				} else {
					trustInfo.message = e.getMessage();
				}
				trustInfo.code = 4;
				trustInfo.error = e;
			}
			return false;
		} catch (IOException e) {

			Logger2.log(30000, this, StringDecoder.decode("")+lhost+StringDecoder.decode("")+(sender==null?"":sender)+StringDecoder.decode("")+recipient+StringDecoder.decode("")+e.getMessage()); 
			if( trustInfo != null ) {
				trustInfo.message = e.getMessage();
				trustInfo.code = 6;
				trustInfo.error = e;
			}
			return false;
		}
	}

	/**
	 * The default accepts every message; see the call in send for the contract that overrides must
	 * follow.
	 */
	protected boolean checkBuffer(StringBuffer sb) {
		return true;
	}
	
	
	/**
	 * Read and written directly by send and verifyRecipients as well as by the greeting methods;
	 * see getCapabilities for the values.
	 */
	protected int capabilities;

	/**
	 * Set true only by startTls. sendMailFrom reads it to enforce the header value of 1, and
	 * logTransaction reads it when recording the transaction.
	 */
	protected boolean tlsActive = false;

		/**
		 * Runs one delivery with fixed arguments and prints only the exception message on failure.
		 */
		public static void main(String[] args) {
			SmtpClient sc = new SmtpClient();
			try {
				sc.sendWithDefaults(StringDecoder.decode(""), new MailMessage(FileUtils.readFile(StringDecoder.decode(""))), StringDecoder.decode(""), "");
			} catch(Exception e) {
				System.out.println(e.getMessage());
			}
		}

	
		// Client level callback methods
		public void sendWithText(String lhost, MailMessage message, String fromAddress, String toAddress, String responseText) {
			// Failure-path counterpart of logTransaction: it writes the same log line with the
			// server's response text added and records that response along with the message.
			if( ! Logger2.isEnabled("") )
				return;
	
			String subject = "";
			String text = message.getText();
			if( text != null ) {
				subject = getHeaderValue(StringDecoder.decode(""), text);
			}
			String s = StringDecoder.decode("")+FileUtils.pad(commandCount+"", 10, ' ')+StringDecoder.decode("")+lhost+StringDecoder.decode("")+fromAddress
							  +StringDecoder.decode("")+toAddress+StringDecoder.decode("")+(message.getRawContent().length)
							  +StringDecoder.decode("")+responseText+StringDecoder.decode("")+ subject;
			Logger2.log(10000, "", s);
			
			MessageDialog.getInstance().record(lhost, message, fromAddress, toAddress, responseText);
		}
}
