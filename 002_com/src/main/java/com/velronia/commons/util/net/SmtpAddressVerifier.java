package com.velronia.commons.util.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpReply;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

/**
 * Checks e-mail addresses and mail server capabilities by holding an SMTP conversation with the mail
 * server of the address.
 */

public class SmtpAddressVerifier {

	public static class LookupResult {

		public String greeting;

		public String host;

		/**
		 * Contains whether relay is accepted: 1: Accepted 0: Not accepted -1: Unknown
		 */
		public int relayAccepted = -1;

		/**
		 * Domain of the checked address, populated from {@link MailUtil#getDomain(String)}
		 */
		public String domain;

		/**
		 * Result of the second probe: 1: Supported 0: Not supported -1: Unknown
		 */
		public int esmtp = -1;

		/**
		 * Contains SMTP extensions
		 */
		public List<String> extensions = new ArrayList<String>(10);
	}

	public final static int RESULT_VALID = 1;

	/**
	 * Negative result
	 */
	public final static int RESULT_INVALID = 2;

	public final static int RESULT_ERROR = 3;

	/**
	 * Persistent transient failure, reported only when greylisting is treated strictly
	 */
	public final static int RESULT_GREYLISTED = 5;

	/**
	 * No status returned
	 */
	public final static int RESULT_UNKNOWN = 0;

	public final static byte STATE_IDLE = 0;

	private byte state = STATE_IDLE;

	private final static int INITIAL_STATE = 1;

	/**
	 * The greeting command has been sent to the mail server.
	 */
	public final static byte STATE_CONNECTED = 1;

	public final static byte STATE_DOMAIN_SENT = 2;

	public final static byte STATE_ADDRESS_SENT = 3;

	/**
	 * The closing command has been sent to the mail server.
	 */
	public final static byte STATE_DONE = 4;

	public final static int STATE_CLOSED = 4;

	private ResponseListener listener;

	private int responseCode = 0;

	private LookupResult reply = new LookupResult();

	private static final int CHECK_ALL = 2;

	private static String senderDomain = null;

	public final static String EMPTY = "";

	public static void main(String[] args) {
		SmtpAddressVerifier checker = new SmtpAddressVerifier(null);
		int result = checker.checkAddressWithDefaults(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + result);
		result = checker.checkAddressWithDefaults(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + result);
	}

	/**
	 * Queries the mail servers of the entries listed in a file and writes their greetings to an output
	 * file.
	 *
	 * @param args
	 */
	public static void runBatch(String[] args) {
		SmtpAddressVerifier checker = new SmtpAddressVerifier(null);
		String line = null;
		List<String> list = new ArrayList<String>(10);
		File f = new File(StringDecoder.decode(""));
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(StringDecoder.decode("")), true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		FileUtils.readLinesInto(list, f, false);
		int listSize = list.size();
		for (int i = 0; i < listSize; i++) {
			line = list.get(i).toString().trim();
			if (line.indexOf(StringDecoder.decode("")) != -1) {
				try {
					List<SmtpAddressVerifier.LookupResult> sublist = checker.queryAllHosts(EMPTY, line);
					int size = sublist.size();
					for (int j = 0; j < size; j++) {
						SmtpAddressVerifier.LookupResult r1 = sublist.get(j);
						String output = line + StringDecoder.decode("") + r1.host + StringDecoder.decode("") + r1.greeting;
						out.println(output);
						System.out.println(output);
					}
				} catch (Exception e) {
					System.out.println(StringDecoder.decode("") + line + StringDecoder.decode("") + e.getMessage());
				}
			}
		}
		out.flush();
		out.close();

		if (System.currentTimeMillis() > 0) {
			return;
		}

		int result = checker.checkAddressWithDefaults(StringDecoder.decode(""));
		result = checker.checkAddressWithDefaults(StringDecoder.decode(""));

		System.out.println(StringDecoder.decode("") + result);
		try {
			if (checker.probeMailbox(StringDecoder.decode(""), 25)) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Returns the domain part of the specified email address
	 * 
	 * @param email
	 * @return Domain part of the specified email address
	 */
	public static String getDomainPart(String email) {
		if (email == null || email.trim().length() == 0) {
			return EMPTY;
		}
		int domainOffset = -1;
		if ((domainOffset = email.indexOf(StringDecoder.decode(""))) < 0) {
			return EMPTY;
		}
		return email.substring(domainOffset + 1, email.length());
	}

	/**
	 * Returns the local part of the specified email address
	 * 
	 * @param email
	 * @return Local part of the specified email address
	 */
	public static String getLocalPart(String email) {
		if (email == null || email.trim().length() == 0) {
			return EMPTY;
		}
		int domainOffset = -1;
		if ((domainOffset = email.indexOf(StringDecoder.decode(""))) < 0) {
			return EMPTY;
		}
		return email.substring(0, domainOffset);
	}

	public SmtpAddressVerifier(ResponseListener listener) {
		if (senderDomain == null) {
			senderDomain = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		this.listener = listener;
	}

	public SmtpAddressVerifier(ResponseListener listener, String senderDomian) {
		senderDomain = senderDomian;
		this.listener = listener;
	}

	/**
	 * Checks the presence of the specified mail box.
	 * 
	 * @param mailbox
	 *            IP address of the mail server, or a name that is resolved to it
	 * @return True if the mail server accepts the check, false otherwise. Exception is thrown if there are
	 *         errors.
	 * @throws VelroniaException
	 *             Thrown if a connection could not be established or the reply could not be classified
	 */
	public boolean probeMailbox(String mailbox, int serverPort) throws VelroniaException {
		if (mailbox == null || mailbox.trim().length() == 0) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		String host = null;
		String hostIp = null;
		if (FileUtil2.isIpAddress(mailbox)) {
			hostIp = host = mailbox;
		} else {
			hostIp = host = DnsResolver.resolveHostAddress("", mailbox);
		}

		if (host == null || hostIp.trim().length() == 0) {
			throw new VelroniaException(StringDecoder.decode("") + mailbox);
		}

		// A fully qualified name of this host is sent to the mail server
		String local = null;
		try {
			local = InetAddress.getLocalHost().getHostName();
			if (local.indexOf(StringDecoder.decode("")) == -1) {
				local = local + StringDecoder.decode("") + senderDomain;
			}
		} catch (UnknownHostException e) {
			local = EMPTY;
		}

		try {
			boolean response = false;
			int code = SmtpAddressVerifier.RESULT_ERROR;

			Socket smtpSession = new Socket(hostIp, serverPort);
			smtpSession.setSoTimeout(30000);
			String line = null;
			LineNumberReader in = new LineNumberReader(new InputStreamReader(smtpSession.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(smtpSession.getOutputStream()));

			line = in.readLine();
			logReply(line);

			line = StringDecoder.decode("") + local + "\r\n";
			logOutgoing(line);
			out.print(line);
			out.flush();

			// Read the lines of the reply until its last line
			while (true) {
				line = in.readLine();
				logReply(line);

				if (line == null || line.length() < 3) {
					break;
				}

				if (line.startsWith(StringDecoder.decode(""))) {
					line = StringDecoder.decode("") + local + "\r\n";
					logOutgoing(line);
					out.print(line);
					out.flush();
					continue;
				}

				if (line.startsWith(StringDecoder.decode(""))) {
					continue;
				}

				if (line.charAt(3) == ' ') {
					break;
				}
			}

			line = StringDecoder.decode("") + senderDomain + StringDecoder.decode("");
			logOutgoing(line);
			out.print(line);
			out.flush();
			line = in.readLine();
			logReply(line);

			line = StringDecoder.decode("");
			logOutgoing(line);
			out.print(line);
			out.flush();
			String answer = in.readLine();
			logReply(answer);

			code = classifyResponse(answer, 2);
			response = code == SmtpAddressVerifier.RESULT_VALID;

			line = StringDecoder.decode("");
			logOutgoing(line);
			out.print(line);
			out.flush();

			in.close();
			out.close();
			smtpSession.close();

			if (code == SmtpAddressVerifier.RESULT_UNKNOWN) {
				throw new VelroniaException(StringDecoder.decode("") + answer);
			}

			return response;
		} catch (java.io.IOException e) {
			throw new VelroniaException(EMPTY + e.getMessage(), e);
		}
	}

	private void logReply(String line) {
		String message = StringDecoder.decode("") + line;
		LoggingFW.log(10000, EMPTY, message);
		if (listener != null) {
			listener.onLine(line);
		}
	}

	private void logOutgoing(String line) {
		String message = StringDecoder.decode("") + line;
		LoggingFW.log(10000, EMPTY, message);
		if (listener != null) {
			listener.onError(line);
		}
	}

	/**
	 * Sends the greeting command with the specified argument to the mail server and reads its reply. The
	 * reported extensions are stored in the current result.
	 *
	 * @param sessionCommand
	 *            Argument sent with the greeting command
	 * @param in
	 * @param out
	 * @param waitFirst
	 *            Read and store the greeting of the mail server first
	 * @return One of the following:
	 *         <ul>
	 *         <li>1: TLS extension supported
	 *         <li>-1: Unknown
	 *         </ul>
	 * @throws IOException
	 */
	private int sendCommand(String sessionCommand, LineNumberReader in, PrintWriter out, boolean waitFirst) throws IOException {
		String line = null;
		int containsTls = -1;

		if (waitFirst) {
			logReply((line = in.readLine()));
			reply.greeting = line;
		}

		String command = StringDecoder.decode("") + sessionCommand + "\r\n";
		logOutgoing(command);
		out.print(command);
		out.flush();
		state = INITIAL_STATE;

		while (true) {
			line = in.readLine();

			logReply(line);
			if (line == null || line.length() < 3) {
				break;
			}

			if (line.startsWith(StringDecoder.decode(""))) {
				line = StringDecoder.decode("") + sessionCommand + "\r\n";
				logOutgoing(line);
				out.print(line);
				out.flush();
				continue;
			} else if (line.startsWith(StringDecoder.decode(""))) {
				continue;
			} else if (line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))) {
				String ext = line.substring(4);
				reply.extensions.add(ext);
				if (containsTls == -1 && ext.toUpperCase().startsWith(StringDecoder.decode(""))) {
					containsTls = 1;
				}
			}

			if (line.charAt(3) == ' ') {
				break;
			}
		}
		return containsTls;
	}

	/**
	 * Classifies the response and returns one of the following values:
	 *
	 * <ul>
	 * <li>SmtpAddressVerifier.RESULT_GREYLISTED: persistent transient failure while greylisting is treated
	 * strictly
	 * <li>SmtpAddressVerifier.RESULT_VALID: 250, 251, 451, 452, 552 responses
	 * <li>SmtpAddressVerifier.RESULT_INVALID: 450, 530, 550, 551, 554, 570 responses
	 * <li>SmtpAddressVerifier.RESULT_UNKNOWN: Response is empty, could not be parsed or has another code
	 * </ul>
	 *
	 * @param response
	 *            Reponse from the mail server such as "220 Greetings from ..."
	 * @param type
	 *            Type of response; it does not change the classification
	 * @return One of the values listed above
	 */
	public int classifyResponse(String response, int type) {
		if (response == null || response.length() == 0) {
			return RESULT_UNKNOWN;
		}

		int result = RESULT_UNKNOWN;
		try {
			java.lang.Integer intResponseCode = new java.lang.Integer(response.substring(0, 3));
			result = intResponseCode.intValue();
		} catch (NumberFormatException e) {
			return RESULT_UNKNOWN;
		}

		String temp = System.getProperty(StringDecoder.decode(""), "");
		boolean strictTreeatmentOfGreylisting = temp.equals(StringDecoder.decode(""));

		SmtpReply r = new SmtpReply(response);
		if (strictTreeatmentOfGreylisting) {
			if (r.isValid() && r.getClassType() == SmtpReply.ClassType.PERSISTENT_TRANSIENT_FAILURE) {
				return RESULT_GREYLISTED;
			}
		}

		responseCode = result;

		switch (result) {
		case 450:
		case 550:
		case 551:
		case 570:
		case 530:
		case 554:
			return RESULT_INVALID;
		case 552:
			return RESULT_VALID;
		case 250:
		case 251:
			return RESULT_VALID;
		case 452:
		case 451:
			return RESULT_VALID;
		default:
			return RESULT_UNKNOWN;
		}
	}

	/**
	 * Checks the specified address on the specified port, including the relay check.
	 *
	 * @param address
	 * @param port
	 * @return Same returns as that from {@link #checkAddress(String, int, boolean)}
	 */
	public int checkAddressDefault(String address, int port) {
		return checkAddress(address, port, false);
	}

	/**
	 * Checks an address on port 25.
	 *
	 * @param address
	 * @param skipRelayCheck
	 *            Do not check if the mail server accepts relaying
	 * @return
	 *         <ul>
	 *         <li>SmtpAddressVerifier.RESULT_VALID
	 *         <li>SmtpAddressVerifier.RESULT_INVALID
	 *         <li>SmtpAddressVerifier.RESULT_ERROR
	 *         <li>SmtpAddressVerifier.RESULT_UNKNOWN
	 *         </ul>
	 */
	public int checkAddressSecure(String address, boolean skipRelayCheck) {
		return checkAddress(address, 25, skipRelayCheck);
	}

	/**
	 * Checks the specified address on port 25, including the relay check.
	 *
	 * See {@link SmtpAddressVerifier#checkAddressDefault(String, int)} and
	 * {@link SmtpAddressVerifier#checkAddress(String, int, boolean)} to customize the above settings
	 */
	public int checkAddressWithDefaults(String address) {
		return checkAddress(address, 25, false);
	}

	/**
	 * See {@link SmtpAddressVerifier#checkAddressDefault(String, int)} and
	 * {@link SmtpAddressVerifier#checkAddressWithDefaults(String)} for the default settings
	 *
	 * @param address
	 *            Email address
	 * @param port
	 *            Port to contact the mail server with
	 * @param skipRelayCheck
	 *            Do not check if the mail server accepts relaying
	 * @return RESULT_ERROR if the address is incomplete or its mail server could not be found, otherwise
	 *         the result of {@link #checkAddressFull(String, String, String, int, boolean, boolean, boolean)}
	 */
	public int checkAddress(String address, int port, boolean skipRelayCheck) {
		String domain = null;
		String local = null;

		domain = getDomainPart(address);
		local = getLocalPart(address);

		if (domain == null || domain.trim().length() == 0 || local == null || local.trim().length() == 0) {
			logReply(StringDecoder.decode(""));
			return RESULT_ERROR;
		}

		String serverAddress = null;

		serverAddress = DnsResolver.resolveHostAddress("", domain);
		if (serverAddress == null || serverAddress.trim().length() == 0) {
			logReply(StringDecoder.decode("") + domain);
			return RESULT_ERROR;
		}

		return checkAddressRelay(serverAddress, address, port, skipRelayCheck);
	}

	/**
	 * Checks the address against the specified mail server.
	 *
	 * @param serverRelay
	 *            Mail server to connect to
	 * @param originatingAddress
	 *            Address to check
	 * @param port
	 *            Port to connect to mail server and perform the verification
	 * @param skipRelayCheck
	 *            Do not check if the mail server accepts relaying
	 */
	public int checkAddressRelay(String serverRelay, String originatingAddress, int port, boolean skipRelayCheck) {
		return checkAddressVia(serverRelay, null, originatingAddress, port, skipRelayCheck);
	}

	/**
	 * Delegates to {@link SmtpAddressVerifier#checkAddressFull(String, String, String, int, boolean, boolean, boolean)}
	 *
	 * @param serverVia
	 * @param senderHost
	 * @param originatingAddress
	 * @param port
	 * @param skipRelayCheck
	 * @return
	 */
	public int checkAddressVia(String serverVia, String senderHost, String originatingAddress, int port,
			boolean skipRelayCheck) {
		return checkAddressFull(serverVia, senderHost, originatingAddress, port, skipRelayCheck, false, false);
	}

	/**
	 * Connects to the mail server, exchanges greetings, switches to TLS when the mail server offers it,
	 * checks the address and, if requested, probes the mail server with the domain of the address.
	 *
	 * @param serverVia
	 *            Mail server to connect to
	 * @param senderHost
	 *            Name sent after the greeting; the sender domain is used when null
	 * @param originatingAddress
	 *            Address to check
	 * @param port
	 * @param skipRelayCheck
	 *            Do not check if the mail server accepts relaying
	 * @param checkTls
	 *            Probe the mail server a second time with the domain of the address
	 * @param skipAll
	 *            Do not send the probes; they are counted as failed
	 * @return
	 *         <ul>
	 *         <li>SmtpAddressVerifier.RESULT_GREYLISTED
	 *         <li>SmtpAddressVerifier.RESULT_VALID
	 *         <li>SmtpAddressVerifier.RESULT_INVALID
	 *         <li>SmtpAddressVerifier.RESULT_UNKNOWN, also when the conversation fails
	 *         <li>4 if the mail server accepts relaying
	 *         </ul>
	 */
	public int checkAddressFull(String serverVia, String senderHost, String originatingAddress, int port, boolean skipRelayCheck, boolean checkTls, boolean skipAll) {
		String domain = getDomainPart(originatingAddress);

		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + originatingAddress + StringDecoder.decode("") + domain);

		// A fully qualified name of this host is sent to the mail server
		String local = null;
		try {
			local = InetAddress.getLocalHost().getHostName();
			if (local.indexOf(StringDecoder.decode("")) == -1) {
				local = local + StringDecoder.decode("") + senderDomain;
			}
		} catch (UnknownHostException e) {
			local = EMPTY;
		}

		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + local);
		Socket smtpSession = null;
		Socket plainSession = null;
		LineNumberReader in = null;
		PrintWriter out = null;

		reply.extensions = new ArrayList<String>();
		reply.host = serverVia;
		reply.domain = MailUtil.getDomain(originatingAddress);

		try {
			int code = RESULT_ERROR;
			String line = null;

			try {
				smtpSession = new Socket(serverVia, port);
				smtpSession.setSoTimeout(10000);
				in = new LineNumberReader(new InputStreamReader(smtpSession.getInputStream()));
				out = new PrintWriter(new BufferedOutputStream(smtpSession.getOutputStream()));

				if (sendCommand(local, in, out, true) == 1) {
					SSLSocketFactory factory = createSslSocketFactory();

					line = StringDecoder.decode("");
					logOutgoing(line);
					out.print(line);
					out.flush();
					logReply((line = in.readLine()));

					// Switch the existing connection to TLS; the plain socket is closed at the end
					plainSession = smtpSession;
					SSLSocket ss = (SSLSocket) factory.createSocket(smtpSession, smtpSession.getInetAddress()
							.getHostAddress(), smtpSession.getPort(), true);
					ss.setUseClientMode(true);
					smtpSession = ss;
					ss.setSoTimeout(10000);

					in = new LineNumberReader(new InputStreamReader(smtpSession.getInputStream()));
					out = new PrintWriter(new BufferedOutputStream(smtpSession.getOutputStream()));

					logOutgoing(StringDecoder.decode(""));

					sendCommand(local, in, out, false);
				}

				if (senderHost == null) {
					line = StringDecoder.decode("") + senderDomain + StringDecoder.decode("");
				} else {
					line = StringDecoder.decode("") + senderHost + StringDecoder.decode("");
				}
				state = STATE_DOMAIN_SENT;
				logOutgoing(line);
				out.print(line);
				out.flush();
				logReply(line = in.readLine());

				code = classifyResponse(line, 1);
				if (code == RESULT_GREYLISTED) {
					return code;
				} else if (code == RESULT_VALID) {
					line = StringDecoder.decode("") + originatingAddress + StringDecoder.decode("");
					logOutgoing(line);
					out.print(line);
					out.flush();

					state = STATE_ADDRESS_SENT;
					logReply((line = in.readLine()));

					code = classifyResponse(line, CHECK_ALL);
					if (code == RESULT_GREYLISTED) {
						return code;
					}

					int codeEsmtpSupport = -1;
					int codeRelaySupport = -1;
					if (!skipRelayCheck) {
						if (!skipAll) {
							line = StringDecoder.decode("") + domain + StringDecoder.decode("");
							logOutgoing(line);
							out.print(line);
							out.flush();
							logReply((line = in.readLine()));
							codeRelaySupport = classifyResponse(line, CHECK_ALL);
						} else {
							codeRelaySupport = RESULT_INVALID;
						}

						if (codeRelaySupport == RESULT_VALID) {
							// Relay accepted
							code = 4;
							this.reply.relayAccepted = 1;
						} else {
							this.reply.relayAccepted = 0;
						}
					}

					if (checkTls) {
						if (!skipAll) {
							line = StringDecoder.decode("") + domain + StringDecoder.decode("");
							logOutgoing(line);
							out.print(line);
							out.flush();
							logReply((line = in.readLine()));
							codeEsmtpSupport = classifyResponse(line, CHECK_ALL);
						} else {
							codeEsmtpSupport = RESULT_INVALID;
						}
						this.reply.esmtp = (codeEsmtpSupport == RESULT_VALID ? 1 : 0);
					}
				}

				line = StringDecoder.decode("");
				logOutgoing(line);
				out.print(line);
				out.flush();
				state = STATE_DONE;

			} catch (Throwable e) {
				LoggingFW.log(10000, this, e.getMessage());
				logReply(EMPTY + e.getMessage() + StringDecoder.decode("") + state);
				return RESULT_UNKNOWN;
			}
			return code;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (smtpSession != null) {
					smtpSession.close();
				}
				if (plainSession != null && !plainSession.isClosed()) {
					plainSession.close();
				}
			} catch (Throwable e) {
				// Ignored while closing
			}
		}
	}

	/**
	 * Returns the default factory unless a system property asks for a factory that accepts any
	 * certificate.
	 *
	 * @return
	 */
	private SSLSocketFactory createSslSocketFactory() {
		String value = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (value.equals(StringDecoder.decode(""))) {
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				@Override
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType)
						throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType)
						throws CertificateException {
				}

			} };

			try {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustAllCerts, new SecureRandom());
				return sc.getSocketFactory();
			} catch (Exception e) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage());

				return (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		}

		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * Queries every mail server found for the specified domain
	 *
	 * @param dnsServer
	 *            DNS server used for the lookup
	 * @param domain
	 *            Domain or email address to probe
	 * @return List of LookupResult objects, one per mail server that could be queried. Throws
	 *         {@link VelroniaException} if the domain is empty or no mail server is found
	 */
	public List<SmtpAddressVerifier.LookupResult> queryAllHosts(String dnsServer, String domain) throws VelroniaException {
		List<SmtpAddressVerifier.LookupResult> list = new ArrayList<SmtpAddressVerifier.LookupResult>();

		String resolvedDomain = null;

		if (domain == null || domain.trim().length() == 0) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		if (domain.indexOf(StringDecoder.decode("")) >= 0) {
			resolvedDomain = getDomainPart(domain);
		} else {
			resolvedDomain = domain;
		}

		if (resolvedDomain == null || resolvedDomain.trim().length() == 0) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		List<DnsRecord> recordList = DnsResolver.resolveRecords(dnsServer, resolvedDomain);
		if (recordList.size() == 0) {
			throw new VelroniaException(StringDecoder.decode("") + resolvedDomain);
		}

		for (int i = 0; i < recordList.size(); i++) {
			String address = recordList.get(i).toString();
			if (address != null) {
				if (address.trim().length() > 0) {
					try {
						list.add(queryHost(address, 25/* port */));
					} catch (Exception e) {
						// Report the failure and go on with the next server
						System.out.println(StringDecoder.decode("") + resolvedDomain + StringDecoder.decode("") + e.getMessage());
					}
				}
			}
		}
		return list;
	}

	/**
	 * Reads the greeting and the extensions of the specified mail server and closes the session.
	 *
	 * @param domain
	 * @param port
	 * @return
	 * @throws VelroniaException
	 */
	public LookupResult queryHost(String domain, int port) throws VelroniaException {
		LookupResult r = new LookupResult();
		r.host = domain;

		// A fully qualified name of this host is sent to the mail server
		String local = null;
		try {
			local = InetAddress.getLocalHost().getHostName();
			if (local.indexOf(StringDecoder.decode("")) == -1) {
				local = local + StringDecoder.decode("");
			}
		} catch (UnknownHostException e) {
			local = EMPTY;
		}

		try {
			Socket smtpSession = new Socket(domain, port);
			smtpSession.setSoTimeout(10000);
			LineNumberReader in = new LineNumberReader(new InputStreamReader(smtpSession.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(smtpSession.getOutputStream()));

			String line = null;
			r.greeting = in.readLine();

			out.print(StringDecoder.decode("") + local + "\r\n");
			out.flush();

			while (true) {
				line = in.readLine();

				if (line == null || line.length() < 3) {
					break;
				}

				if (line.startsWith(StringDecoder.decode(""))) {
					System.out.println(line);
				} else if (line.charAt(3) == ' ') {
					break;
				} else {
					r.extensions.add(line);
				}
			}

			out.print(StringDecoder.decode(""));
			out.flush();

			in.close();
			out.close();
			smtpSession.close();

			return r;
		} catch (java.io.IOException e) {
			LoggingFW.log(10000, this, e.getMessage());
			throw new VelroniaException(EMPTY + e.getMessage(), e);
		}
	}

	/**
	 * Return true if an extension reported by the mail server starts with the first expected prefix. Call
	 * this method only after {@link SmtpAddressVerifier#checkAddress(String, int, boolean)}
	 *
	 * @return
	 */
	public boolean hasPrimaryExtension() {
		Iterator ve = this.reply.extensions.iterator();
		while (ve.hasNext()) {
			String ext = ve.next().toString().toLowerCase();
			if (ext.startsWith(StringDecoder.decode(""))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if an extension reported by the mail server starts with the second expected prefix
	 *
	 * @return
	 */
	public boolean hasSecondaryExtension() {
		Iterator ve = this.reply.extensions.iterator();
		while (ve.hasNext()) {
			String ext = ve.next().toString().toLowerCase();
			if (ext.startsWith(StringDecoder.decode(""))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if the second probe of the mail server succeeded. Call this method only after
	 * {@link SmtpAddressVerifier#checkAddressFull(String, String, String, int, boolean, boolean, boolean)}
	 *
	 * @return
	 */
	public boolean isEsmtpSupported() {
		if (this.reply.esmtp == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return true if the mail server relays mail. Call this method only after
	 * {@link SmtpAddressVerifier#checkAddress(String, int, boolean)}
	 *
	 * @return
	 */
	public boolean isRelayAccepted() {
		if (this.reply.relayAccepted == 1) {
			return true;
		} else {
			return false;
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public boolean isTemporaryFailure() {
		if (responseCode == 450 || responseCode == 550 || responseCode == 551) {
			return true;
		} else {
			return false;
		}
	}

	public byte getState() {
		return state;
	}
}
