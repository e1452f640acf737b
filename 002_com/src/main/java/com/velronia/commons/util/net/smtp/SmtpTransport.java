/*
 * Runs SMTP client conversations on top of SmtpClient: connect, check the greeting, do the
 * handshake with a fallback, optionally move the socket to TLS, then send sender, recipient and
 * message data, quit and disconnect. The small is*Ok and send* methods each issue one inherited
 * sendCommandN call and turn its reply code into a boolean through ReplyCodes. sendWithRetries
 * chains them into one delivery to a host[:port]. It maps each failure to a
 * JavaMailWrapperSendException with a severity and error code, and retries once without TLS if the
 * upgrade fails. sendToDomain walks the domain's DNS records and moves to the next server only on
 * severity-2 failures, while sendBatch checks recipients on one connection without sending data.
 * The capabilities bits and the tlsActive flag are shared state: the handshake and the upgrade
 * fill them, and later steps read them.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsRecord;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.io.SmtpDataWriter;
import com.velronia.commons.util.FileUtil2;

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

public class SmtpTransport extends SmtpClient
{
	/**
	 * Bit set of what the server offered: 1 after the fallback handshake, or 3 plus bits 4, 8,
	 * 0x10 and 0x20 from parseCapabilities after a successful ehlo; bit 4 is the one
	 * sendWithRetries tests before calling startTls.
	 */
	protected int capabilities;

	/**
	 * Set only by startTls once the socket has been wrapped. sendCheckRecipient refuses a message
	 * whose int header value is 1 while this is false, and logSend passes it to listeners. Nothing
	 * in this class sets it back to false.
	 */
	protected boolean tlsActive = false;

	/**
	 * Returns a data writer only when the reply is judged intermediate-positive, otherwise null;
	 * the caller must close it and then read the final reply, as sendBody does.
	 */
	public Writer openWriter() throws IOException
	{
		if (!ReplyCodes.isIntermediatePositive(sendCommand3()))
			return null;
		return new SmtpDataWriter(writer);
	}

	public static String decodeHeader(String in)
	{
		if (in == null)
		{
			return "";
		}
		else
		{
			// Encoded header words are decoded only when this system property matches the expected
			// value; otherwise the text comes back as given.
			String send_encoding = System.getProperty(unnamed.M.B(""), "");
			if (send_encoding.equalsIgnoreCase(unnamed.M.B("")))
			{
				try
				{
					return MimeUtility.decodeText(in);
				}
				catch (UnsupportedEncodingException ex)
				{
					// An unknown charset is logged, and the raw text falls through to the final
					// return unchanged.
					LoggingFW.log(30000, unnamed.M.B(""), unnamed.M.B("") + in + unnamed.M.B("") + ex.getMessage());
				}
			}
		}
		return in;
	}

	public String getAfterColon(String str)
	{
		// Null, empty or whitespace-only input, and input without the marker, all yield an empty
		// string.
		if (str == null || str.trim().length() == 0)
			return "";
		int p;
		if ((p = str.indexOf(unnamed.M.B(""))) < 0)
			return "";
		// p + 1 skips exactly one character at the marker position and keeps the rest of the
		// string.
		return str.substring(p + 1, str.length());
	}

	public boolean isReplyOk() throws IOException
	{
		// Reads the next reply code without sending anything, so this is the step that collects
		// the server's verdict after data has been written.
		return ReplyCodes.isCompletePositive(readReplyCode());
	}

	public boolean isQuitOk() throws IOException
	{
		return ReplyCodes.isCompletePositive(sendCommand11());
	}

	public boolean isAcceptedReply(String reply) throws IOException
	{
		int a = sendCommand8(reply);
		// Only the requested-action-completed code and 251 count as accepted; any other code
		// returns false.
		if (a == ReplyCodes.REQUESTED_OK || a == 251)
			return true;
		return false;
	}

	/**
	 * Hook for subclasses to stop a delivery after the handshake by returning false and filling
	 * the buffer with a reason; this version always returns true, so sendWithRetries goes straight
	 * on.
	 */
	protected boolean checkStatusBuffer(StringBuffer sb)
	{
		return true;
	}

	public boolean isRcptOk(String to) throws IOException
	{
		// The recipient is wrapped between two fixed strings before sending, while isMailFromOk
		// sends its argument unwrapped.
		return ReplyCodes.isCompletePositive(sendCommand2(unnamed.M.B("") + to + unnamed.M.B("")));
	}

	public boolean isMailFromOk(String from) throws IOException
	{
		return ReplyCodes.isCompletePositive(sendCommand0(from));
	}

	public boolean isDataOk() throws IOException
	{
		return ReplyCodes.isCompletePositive(sendCommand7());
	}

	/**
	 * Writes the message's own SMTP data form directly to the socket stream through a buffer,
	 * bypassing SmtpDataWriter, then waits for the final reply.
	 */
	public boolean sendMessage(MailMessage message) throws IOException
	{
		if (!ReplyCodes.isIntermediatePositive(sendCommand3()))
			return false;

		BufferedOutputStream os = new BufferedOutputStream(outputStream);

		message.writeSmtpData(os);
		// The flush must come before reading the reply, or buffered bytes may not reach the server
		// and the read could block.
		os.flush();
		return isReplyOk();
	}

	public boolean isMailFromAccepted(String from) throws IOException
	{
		return ReplyCodes.isCompletePositive(sendCommand1(unnamed.M.B("") + from + unnamed.M.B("")));
	}

	public boolean isHeloOk(String localhost) throws IOException
	{
		return ReplyCodes.isCompletePositive(sendCommand14(localhost));
	}

	public boolean sendQuit() throws IOException
	{
		return ReplyCodes.isCompletePositive(sendCommand13());
	}

	public boolean sendRoute(SourceRoute sr) throws IOException
	{
		// Same command as isMailFromAccepted, but with the route's string form instead of a
		// wrapped address; sendMessageTo does the same for the recipient command.
		return ReplyCodes.isCompletePositive(sendCommand1(sr.toString()));
	}

	public boolean sendMessageTo(SourceRoute sr) throws IOException
	{
		return ReplyCodes.isCompletePositive(sendCommand2(sr.toString()));
	}

	public boolean sendBody(MailMessage message) throws IOException
	{
		Writer writer;
		if ((writer = openWriter()) == null)
			return false;
		// Chunk size in bytes: for 10000 bytes of data the loop writes 4096, 4096 and then 1808
		// bytes, and start reaches 12288, ending the loop.
		int size = 4096;
		int start = 0, len = message.getData().length;
		String ct = message.getContentType();
		// The content type is used as the charset name for new String, and the inherited ENCODING
		// is used when it is missing. An unknown name throws UnsupportedEncodingException, which
		// leaves the method as an IOException.
		if (ct == null || ct.isEmpty())
			ct = ENCODING;
		// Write the data in chunks of at most 4096 bytes
		while (start < len)
		{
			if (start + size < len)
				writer.write(new String(message.getData(), start, size, ct));
			else
				writer.write(new String(message.getData(), start, len - start, ct));
			start = start + size;
		}
		// The writer is closed before isReplyOk so the server has the whole body before the final
		// reply is read.
		writer.close();
		return isReplyOk();
	}

	public String readResponseLine(String str) throws IOException
	{
		// The full last reply text is returned only for a complete-positive code, otherwise null.
		if (ReplyCodes.isCompletePositive(sendCommand10WithArg(str)))
			return getLastReply();
		return null;
	}

	// //////////////////////////////////////
	// //////////////////////////////////////
	public boolean ehlo() throws IOException
	{
		String localhost;
		// A system property supplies the name announced to the server, and the local socket
		// address's host name is used when it is blank. Only a complete-positive reply runs
		// parseCapabilities, so capabilities keep their old value after a refusal.
		if ((localhost = System.getProperty(unnamed.M.B(""), "")) == null || localhost.trim().length() == 0)
			localhost = getLocalAddress().getHostName();
		if (localhost == null)
			return false;
		boolean success = ReplyCodes.isCompletePositive(sendCommand14(localhost));
		if (success)
			parseCapabilities();
		return success;
	}

	public boolean checkLocalHostEhlo() throws IOException
	{
		String localhost;
		if ((localhost = System.getProperty(unnamed.M.B(""), "")) == null || localhost.trim().length() == 0)
			localhost = getLocalAddress().getHostName();
		if (localhost == null)
			return false;
		boolean success = ReplyCodes.isCompletePositive(sendCommand14(localhost));
		// If the first form fails, a second command is tried with the same name. capabilities
		// becomes 1 only when the first form succeeds, and sendWithRetries sets it to 1 anyway
		// after this returns true.
		if (!success)
			success = ReplyCodes.isCompletePositive(sendCommand0(localhost));
		else
			capabilities = 1;
		return success;
	}

	public int sendCheckRecipient(String sender, String recipient, MailMessage message) throws IOException
	{
		// Results: 0 sent, 1 sender refused, 2 recipient refused, 3 message refused, 4 refused
		// locally because TLS is required; sendWithRetries turns each into an error code.
		if (!isMailFromAccepted(sender))
			return 1;
		// A message with int header value 1 needs TLS. Without it, no recipient is sent, and reply
		// code 554 with empty text is stored in the inherited reply fields so that sendWithRetries
		// reads a failure from getReplyCode.
		if (message.getIntHeaderValue() == 1 && !tlsActive)
		{
			replyPending = true;
			lastReply = "";
			replyCode = 554;
			return 4;
		}

		if (!isRcptOk(recipient))
			return 2;
		if (!sendMessage(message))
			return 3;
		return 0;
	}

	public int getCapabilities()
	{
		return capabilities;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Capabilities
	// ///////////////////////////////////////////////////////////////////////////
	protected void parseCapabilities()
	{
		// Starts from 3, discarding earlier bits, then scans each upper-cased line of the last
		// reply. Lines starting with either of two prefixes can add 8, 0x10 and 0x20, and any line
		// containing the last marker adds bit 4.
		String data = getLastReply();
		capabilities = 3;
		LineNumberReader lnr = new LineNumberReader(new StringReader(data));
		String line;
		try
		{
			// A LineNumberReader over a StringReader has no real source of I/O failure here, so
			// the empty catch only satisfies the checked exception.
			while ((line = lnr.readLine()) != null)
			{
				line = line.toUpperCase();
				if (line.startsWith(unnamed.M.B("")) || line.startsWith(unnamed.M.B("")))
				{
					if (line.indexOf(unnamed.M.B("")) > 0)
						capabilities |= 8;
					if (line.indexOf(unnamed.M.B("")) > 0)
						capabilities |= 0x10;
					if (line.indexOf(unnamed.M.B("")) > 0)
						capabilities |= 0x20;
				}
				if (line.indexOf(unnamed.M.B("")) >= 0)
					capabilities |= 4;
			}
		}
		catch (IOException ex)
		{}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Logging
	// ///////////////////////////////////////////////////////////////////////////
	public void logMessage(String host, MailMessage message, String from, String to, String reason)
	{
		// Both log methods do nothing unless debug logging is enabled, so listeners in
		// ListenerRegistry receive no events otherwise.
		if (LoggingFW.isDebugEnabled(""))
		{
			String subject = "";
			String s;
			// The subject comes from parsing the header text; a message without header text logs
			// an empty subject.
			if ((s = message.getHeaderText()) != null)
				subject = getHeaderValue(unnamed.M.B(""), s);

			LoggingFW.log(10000, "", unnamed.M.B("") + FileUtil2.padRight(debugLevel + "", 10, ' ') + unnamed.M.B("") + host + unnamed.M.B("") + from + unnamed.M.B("") + to + unnamed.M.B("") + message.getData().length + unnamed.M.B("") + reason + unnamed.M.B("") + subject);
			ListenerRegistry.getInstance().dispatchEvent(host, message, from, to, reason);
		}
	}

	public void logSend(String host, MailMessage message, String from, String to)
	{
		if (LoggingFW.isDebugEnabled(""))
		{
			String subject = "";
			String s;
			if ((s = message.getHeaderText()) != null)
				subject = getHeaderValue(unnamed.M.B(""), s);
			LoggingFW.log(10000, "", unnamed.M.B("") + FileUtil2.padRight(debugLevel + "", 10, ' ') + unnamed.M.B("") + host + unnamed.M.B("") + from + unnamed.M.B("") + to + unnamed.M.B("") + message.getData().length + unnamed.M.B("") + subject);
			boolean j = host.startsWith("");
			ListenerRegistry.getInstance().dispatchEvent(host, message, from, to, tlsActive, j);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Utilities
	// ///////////////////////////////////////////////////////////////////////////
	public String getGreeting() throws IOException
	{
		// The last reply text is returned only for a complete-positive code, otherwise null.
		if (ReplyCodes.isCompletePositive(sendCommand10()))
			return getLastReply();
		return null;
	}

	private boolean startTls(String server, String key, String to, boolean onlySecure, SmtpResult result)
	{
		try
		{
			SSLSocketFactory sf;
			// Only a complete-positive reply starts the upgrade; with any other reply nothing
			// changes and true is returned with tlsActive as it was.
			if (ReplyCodes.isCompletePositive(sendCommand15()))
			{
				// When the message does not require TLS and a property allows it, a TrustRecorder
				// is installed as trust manager so its trust info can be stored in the result;
				// otherwise the default factory is used.
				if (!onlySecure && System.getProperty(unnamed.M.B(""), unnamed.M.B("")).equals(unnamed.M.B("")))
				{
					TrustRecorder sec = new TrustRecorder();
					TrustManager[] tma = { sec };
					try
					{
						SSLContext sc = SSLContext.getInstance("SSL");
						sc.init(null, tma, new SecureRandom());
						sf = sc.getSocketFactory();
					}
					catch (Exception e)
					{
						LoggingFW.log(10000, this, unnamed.M.B("") + e.getMessage());
						// If the context cannot be built, the default factory is used, but the
						// recorder's info is still copied into the result.
						sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
					}
					if (result != null)
						result.setCertificateInfo(sec.getTrustInfo());
				}
				else
					sf = (SSLSocketFactory) SSLSocketFactory.getDefault();

				String host = socket.getInetAddress().getHostAddress();
				int port = socket.getPort();

				// The TLS socket is layered over the connected plain socket with autoClose true,
				// so closing the TLS socket also closes the plain one, which is kept in
				// plainSocket.
				SSLSocket s = (SSLSocket) sf.createSocket(socket, host, port, true);

				s.setUseClientMode(true);
				plainSocket = socket;
				socket = s;
				// Streams are reopened over the new socket before ehlo is sent again over it; on
				// success that re-parses capabilities, and its result is ignored.
				openStreams(true);
				ehlo();
				tlsActive = true;
				SmtpListenerRegistry.getInstance().notifyListeners(key, to, result == null ? null : result.getCertificateInfo());
			}
		}
		catch (SSLHandshakeException e)
		{
			// SSLHandshakeException is caught ahead of the IOException it extends and marks the
			// result with reply type 4; other I/O failures use 6 and are also logged.
			if (result != null)
			{
				if (onlySecure)
					result.text = unnamed.M.B("") + MailUtil.formatAddress(key) + unnamed.M.B("") + e.getMessage();
				else
					result.text = e.getMessage();
				result.replyType = 4;
				result.exception = e;
			}
			return false;
		}
		catch (IOException e)
		{
			LoggingFW.log(30000, this, unnamed.M.B("") + server + unnamed.M.B("") + (key == null ? "" : key) + unnamed.M.B("") + to + unnamed.M.B("") + e.getMessage());
			if (result != null)
			{
				result.text = e.getMessage();
				result.replyType = 6;
				result.exception = e;
			}
			return false;
		}
		return true;
	}

	public boolean sendToList(String from, String[] list, MailMessage data) throws IOException
	{
		// Every recipient is tried even after a refusal, and the data is sent if at least one was
		// accepted; false means the sender, all recipients or the message was refused.
		boolean okReceived = false;
		if (!isMailFromAccepted(from))
			return false;
		for (int i = 0; i < list.length; i++)
		{
			if (isRcptOk(list[i]))
				okReceived = true;
		}
		if (!okReceived)
			return false;

		if (!sendMessage(data))
			return false;
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	// Routines that deal with higher level functionality
	// //////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	public void sendTo(String to, MailMessage data, String from, String rcpt) throws VelroniaException
	{
		// Always allows one TLS attempt; the retry inside sendWithRetries passes false instead.
		sendWithRetries(to, data, from, rcpt, true);
	}

	/**
	 * @param host - it is in the format host[:port]. If a port number is
	 *            present, then it is used. Otherwise the default value of 25
	 *            is used.
	 */
	public void sendWithRetries(String host, MailMessage message, String from, String rcpt, boolean reTryWithTLSIfBlocked) throws VelroniaException
	{
		// shost keeps the original host[:port] string for the recursive retry, because host is
		// overwritten with the parsed name below.
		String shost = host;
		String fr = getAfterColon(from);

		// Port 25 is used when host carries no port.
		ServerAddress sa = new ServerAddress(host, 25);
		int port = sa.port;
		host = sa.host;
		boolean log = false;
		boolean j = false;
		// smtpResult, with reply type 1, is what SmtpDispatcher receives on the plain path; the
		// TLS path uses its own SmtpResult filled by startTls.
		SmtpResult smtpResult = new SmtpResult();
		smtpResult.text = "";
		smtpResult.replyType = 1;
		// stage records how far the conversation got; it goes into the response text of a late
		// IOException and decides whether that exception is thrown or dropped.
		int stage = 1;
		try
		{
			try
			{
				// The property value is taken as minutes and converted to milliseconds, so 0.5
				// gives 30000 ms.
				setDefaultTimeout((int) (60 * 1000 * Double.parseDouble(System.getProperty(unnamed.M.B(""), ""))));
				connect(host, port);
			}
			catch (IOException ex)
			{
				logMessage(host, message, from, rcpt, unnamed.M.B("") + port);
				// Connection failures carry severity 2, the level that sendToDomain treats as a
				// reason to try the next server.
				JavaMailWrapperSendException exception = new JavaMailWrapperSendException(2, 1004, unnamed.M.B("") + fr + unnamed.M.B("") + host + unnamed.M.B("") + port + unnamed.M.B("") + ex.getMessage());
				exception.setServer(host);
				exception.setPort(port);
				exception.setResponse(getLastReply());
				throw exception;
			}

			// *********************************
			// Check the server greeting
			// *********************************
			if (!ReplyCodes.isCompletePositive(getReplyCode()))
			{
				// The reply code held after connect is taken as the server greeting.
				stage = 2;
				disconnect();
				logMessage(host, message, from, rcpt, unnamed.M.B(""));
				JavaMailWrapperSendException exception = new JavaMailWrapperSendException(2, 1005, unnamed.M.B("") + fr + unnamed.M.B("") + host + unnamed.M.B("") + port + unnamed.M.B("") + getLastReply());
				exception.setServer(host);
				exception.setPort(port);
				exception.setResponse(getLastReply());
				throw exception;
			}
			stage = 3;
			if (!ehlo())
			{
				stage = 4;
				// Some ancient hosts do not support EHLO
				if (!checkLocalHostEhlo())
				{
					stage = 5;
					disconnect();
					logMessage(host, message, from, rcpt, unnamed.M.B(""));

					// Severity 1 here and in most later refusals stops sendToDomain from trying
					// further servers.
					JavaMailWrapperSendException exception = new JavaMailWrapperSendException(1, 1006, unnamed.M.B(""));
					exception.setServer(host);
					exception.setPort(port);
					exception.setResponse(getLastReply());
					throw exception;
				}
				capabilities = 1;
			}
			else
			{
				// Bit 4 from parseCapabilities picks the TLS branch. Both branches run only while
				// reTryWithTLSIfBlocked is true, so the recursive call goes on without any TLS
				// handling.
				boolean t = (capabilities & 4) == 4;
				if (t && reTryWithTLSIfBlocked)
				{
					SmtpResult sr = new SmtpResult();
					// Int header value 1 is passed as onlySecure, which keeps startTls on the
					// default factory. j and log mark a successful upgrade for the final
					// dispatcher delivery when the value is 1 or 2.
					if (startTls(host, from, rcpt, message.getIntHeaderValue() == 1, sr))
					{
						if (message.getIntHeaderValue() == 1 || message.getIntHeaderValue() == 2)
						{
							j = true;
							log = true;
						}
					}
					else
					{
						stage = 6;
						// A TLS-required message fails with 1014 after quitting, and quit errors
						// are ignored so that disconnect and the throw still happen.
						if (message.getIntHeaderValue() == 1)
						{
							logMessage(host, message, from, rcpt, sr.text);

							JavaMailWrapperSendException exception = new JavaMailWrapperSendException(1, 1014, unnamed.M.B(""), sr.exception);
							exception.setServer(host);
							exception.setPort(port);
							exception.setResponse(sr.text);

							SmtpDispatcher.getInstance().deliver(rcpt, from, host, sr);

							try
							{
								sendQuit();
							}
							catch (Throwable t2)
							{}
							disconnect();

							throw exception;
						}
						else
						{
							// Any other message reconnects from scratch with TLS attempts off; the
							// return keeps this outer call from going on over the closed
							// connection.
							disconnect();
							SmtpDispatcher.getInstance().deliver(rcpt, from, host, sr);
							sendWithRetries(shost, message, from, rcpt, false);
							return;// This is a recursive call. We should
							// immediately start returning.
						}
					}
				}
				else if (!t && reTryWithTLSIfBlocked)
				{
					// No TLS offered: a TLS-required message is refused with 1014, and others
					// continue in plain text after listeners are notified with no certificate
					// info.
					if (message.getIntHeaderValue() == 1)
					{
						logMessage(host, message, from, rcpt, unnamed.M.B(""));

						JavaMailWrapperSendException exception = new JavaMailWrapperSendException(1, 1014, unnamed.M.B(""));
						exception.setServer(host);
						exception.setPort(port);
						exception.setResponse(unnamed.M.B(""));

						SmtpDispatcher.getInstance().deliver(rcpt, from, host, smtpResult);

						sendQuit();

						disconnect();

						throw exception;
					}
					else
					{
						j = true;
						log = false;
						SmtpListenerRegistry.getInstance().notifyListeners(from, rcpt, null);
					}
				}
			}

			StringBuffer buffer = new StringBuffer();
			// Only a subclass override can make this branch run; the filled buffer becomes the
			// logged reason and the response of error 1007.
			if (!checkStatusBuffer(buffer))
			{
				try
				{
					sendQuit();
					disconnect();
				}
				catch (IOException ex)
				{
					throw new VelroniaException(ex.getMessage(), ex);
				}

				logMessage(host, message, from, rcpt, unnamed.M.B("") + buffer.toString());

				JavaMailWrapperSendException exception = new JavaMailWrapperSendException(1, 1007, unnamed.M.B("") + buffer.toString());
				exception.setServer(host);
				exception.setPort(port);
				exception.setResponse(buffer.toString());
				throw exception;

			}
			stage = 7;
			int res = 0;
			// rcpt fills the sender slot and from the recipient slot; sendToDomain passes its own
			// from as rcpt and its resolved domain as from.
			if ((res = sendCheckRecipient(rcpt, from, message)) > 0)
			{
				String r = getLastReply();

				int rcode = getReplyCode();

				// A transaction-failed reply on a TLS-required message replaces the server text
				// with a fixed message.
				if (rcode == ReplyCodes.TRANSACTION_FAILED && message.getIntHeaderValue() == 1)
					r = unnamed.M.B("");

				int response = 1;

				// These codes raise severity to 2 so sendToDomain tries the next server; all other
				// refusals keep severity 1.
				if (rcode == ReplyCodes.SERVICE_UNAVAILABLE || rcode == 441)
					response = 2;

				if (rcode == ReplyCodes.LOCAL_ERROR || rcode == ReplyCodes.MAILBOX_BUSY || rcode == ReplyCodes.INSUFFICIENT_STORAGE)
					response = 2;

				// Errors while closing are ignored so the refusal below is still reported.
				try
				{
					sendQuit();
					disconnect();
				}
				catch (IOException ex)
				{
					// ignore I/O errors while closing the connection
				}

				logMessage(host, message, from, rcpt, unnamed.M.B("") + r);

				// Error codes: 1009 for result 1, 1010 for 2, 1011 for 3 and 1014 for 4; addon
				// prefixes the response with the address used in that step.
				int errorCode = -1;
				String addon = "";
				if (res == 1)
				{
					errorCode = 1009;
					addon = unnamed.M.B("") + rcpt + unnamed.M.B("");
				}
				if (res == 2)
				{
					errorCode = 1010;
					addon = unnamed.M.B("") + from + unnamed.M.B("");
				}
				if (res == 3)
					errorCode = 1011;
				if (res == 4)// TLS required but not active
				{
					errorCode = 1014;
					LoggingFW.log(10000, "", unnamed.M.B("") + rcpt + unnamed.M.B("") + from);
				}

				JavaMailWrapperSendException exception = new JavaMailWrapperSendException(response, errorCode, unnamed.M.B("") + r);
				exception.setServer(host);
				exception.setPort(port);
				exception.setResponse(addon + r);
				throw exception;
			}

			// j is true after a successful upgrade of a value-1 or value-2 message, or on the
			// plain path when no TLS was offered; log is true only in the first case.
			if (j)
				SmtpDispatcher.getInstance().deliver(rcpt, from, host, log, smtpResult);

			logSend(host, message, from, rcpt);

			// Quit
			stage = 8;
			sendQuit();
			stage = 9;

			// Close
			disconnect();
		}
		catch (IOException ex)
		{
			// A closed connection gets severity 2, so sendToDomain moves on, while other I/O
			// errors get severity 1 and code 1012.
			JavaMailWrapperSendException exception;
			if (ex instanceof SMTPConnectionClosedException)
			{
				exception = new JavaMailWrapperSendException(2, 1013, ex.getMessage());
			}
			else
			{
				exception = new JavaMailWrapperSendException(1, 1012, unnamed.M.B("") + ex.getMessage());
			}
			exception.setServer(host);
			exception.setPort(port);
			exception.setResponse(unnamed.M.B("") + stage + unnamed.M.B("") + ex.getMessage());
			// Failures at stage 8 or 9 come after the message was accepted and are dropped, so a
			// failed quit or close does not report the delivery as failed.
			if (stage < 8)
				throw exception;
		}
	}

	// Send a message to a domain and hope that if it fails, there will be a
	// retry.
	public void sendToDomain(MailMessage message, String to, String from) throws VelroniaException
	{
		// Input without the marker becomes an empty string before the lookup.
		to = getAfterColon(to);
		List<DnsRecord> list = DnsResolver.resolveRecords("", to);

		// When no records come back and a property enables it, a second lookup may return an IP
		// address, which is added as one record built from the domain and that address.
		if (list.size() == 0 && System.getProperty("", unnamed.M.B("")).equalsIgnoreCase(unnamed.M.B("")))
		{
			String host = DnsResolver.getInstance().lookupValue("", to);
			if (host != null && FileUtil2.isIpAddress(host))
			{
				list.add(new DnsRecord(10, to, to, host));
			}
		}

		if (list.size() == 0)
		{
			// A property decides whether having no server is final (severity 1) or retryable
			// (severity 2).
			if (System.getProperty(unnamed.M.B(""), "").equals(unnamed.M.B("")))
				throw new JavaMailWrapperSendException(1, unnamed.M.B("") + to);
			else
				throw new JavaMailWrapperSendException(2, unnamed.M.B("") + to);
		}
		JavaMailWrapperSendException exceptionToRemember = null;

		// Records are tried in list order, and the first delivery that completes ends the method.
		for (int i = 0; i < list.size(); i++)
		{
			String server = list.get(i).toString();

			if (server.equals("") && System.getProperty(unnamed.M.B(""), "").equals(""))
				continue;

			if (System.getProperty(unnamed.M.B(""), "").equals(""))
			{
				String host = list.get(i).getHostName();
				if (host != null && host.equalsIgnoreCase(unnamed.M.B("")))
					continue;
			}
			try
			{
				sendTo(server, message, to, from);
				return;
			}
			catch (JavaMailWrapperSendException ex)
			{
				// Only severity-2 failures move on to the next record; any other severity is
				// thrown at once.
				if (ex.getSeverityLevel() != 2)
					throw ex;
				exceptionToRemember = ex;
			}
		}

		// Something has to be thrown. We can't quietly exit without sending the
		// email
		if (exceptionToRemember != null)
			throw exceptionToRemember;
		// Reached only when the filters above skipped every record.
		throw new JavaMailWrapperSendException(2, 0, unnamed.M.B("") + to + unnamed.M.B(""));
	}

	// ////////////////////////////////////////////////////////////////////////////////
	public static String getHeaderValue(String name, String headerText)
	{
		// InternetHeaders parses the text, and getHeader joins repeated headers with the given
		// delimiter or returns null when the header is absent, which decodeHeader turns into an
		// empty string.
		try
		{
			InternetHeaders headers = new InternetHeaders(FileUtil2.toInputStream(headerText));
			String value = headers.getHeader(name, unnamed.M.B(""));
			return decodeHeader(value);
		}
		catch (MessagingException ex)
		{
			// The headers could not be parsed; scan the raw lines instead
			LoggingFW.log(30000, unnamed.M.B(""), unnamed.M.B("") + name + unnamed.M.B(""));
			// The fallback returns the whole matching raw line, including the name, and does not
			// decode it.
			LineNumberReader lnr = new LineNumberReader(new StringReader(headerText));

			if (name == null)
				return "";

			String str;
			// The name is lower-cased and gets the marker appended if it lacks it, so a line
			// matches only on the full name followed by the marker.
			if (name.endsWith(unnamed.M.B("")))
				name = name.toLowerCase();
			else
				name = name.toLowerCase() + unnamed.M.B("");

			// The line cap bounds the scan: text with more than 1000 lines and no match ends at
			// the final return.
			for (int i = 0; i < 1000; i++)// Read at most 1000 header lines
			{
				try
				{
					str = lnr.readLine();
					if (str == null)
						return "";
					if (str.toLowerCase().startsWith(name))
					{
						return str;
					}
				}
				catch (IOException ex1)
				{
					return "";
				}
			}
		}
		return "";
	}

	// ////////////////////////////////////////////////////////////////////////////////

	public int[] sendBatch(String host, int port, List<String> to, String from, boolean reTry) throws VelroniaException
	{
		// Checks recipients on one connection without sending a message; each entry of the array
		// is 1 if that recipient was accepted and -3 if not, in the order of to. A null or empty
		// list returns an empty array without connecting.
		if (to == null || to.size() == 0)
			return new int[0];
		int[] retArr = new int[to.size()];
		String str = null;

		try
		{
			try
			{
				// A fixed 10000 ms timeout, unlike the property-driven one in sendWithRetries.
				setDefaultTimeout(10000);
				connect(host, port);
			}
			catch (IOException ex)
			{
				throw new JavaMailWrapperSendException(2, 0, unnamed.M.B("") + host + unnamed.M.B(""));
			}

			// *********************************
			// Check the server greeting
			// *********************************
			if (!ReplyCodes.isCompletePositive(getReplyCode()))
			{
				disconnect();
				throw new JavaMailWrapperSendException(2, getReplyCode(), unnamed.M.B("") + host + unnamed.M.B(""));
			}

			if (!ehlo())
			{
				// Some ancient hosts do not support EHLO
				if (!checkLocalHostEhlo())
				{
					disconnect();
					throw new JavaMailWrapperSendException(1, unnamed.M.B(""));
				}
				capabilities = 1;
			}
			else
			{
				// capabilities is reset to 3, overriding the bits parseCapabilities just set, and
				// bit 4 comes only from the marker check on the lower-cased reply below.
				capabilities = 3;
				str = getLastReply();

				if (str != null)
				{
					str = str.toLowerCase();
					if (reTry && str.indexOf(unnamed.M.B("")) >= 0)
					{
						capabilities |= 4;

						// A failed upgrade disconnects and reruns the whole check once with reTry
						// false; a non-positive reply to the TLS command continues on the plain
						// connection.
						if (!startTls(host, null, from, false, null))
						{
							disconnect();
							return sendBatch(host, port, to, from, false);
						}
					}
				}
			}

			if (!isMailFromAccepted(from))
				for (int i = 0; i < retArr.length; retArr[i++] = -2)
					;

			for (int i = 0; i < to.size(); i++)
			{
				if (isRcptOk(to.get(i)))
					retArr[i] = 1;
				else
					retArr[i] = -3;
			}

			sendQuit();
			disconnect();
		}
		catch (IOException e)
		{
			// Any I/O failure after connecting, including one from sendQuit, is rethrown as
			// VelroniaException, and no partial results are returned.
			throw new VelroniaException(e.getMessage(), e);
		}
		return retArr;
	}

	public static void main(String args[])
	{
		// Manual entry point: one sendTo with a message built from a file's text bytes, where any
		// failure only prints its message.
		SmtpTransport st = new SmtpTransport();
		try
		{
			st.sendTo(unnamed.M.B(""), new MailMessage(FileUtil2.readFileText(unnamed.M.B("")).getBytes()), unnamed.M.B(""), "");
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
		}

	}
}
