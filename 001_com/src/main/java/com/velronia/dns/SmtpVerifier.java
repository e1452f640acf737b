package com.velronia.dns;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.core.mail.log.LoggerImpl;
import com.velronia.mail.smtp.CodeParser;
import com.velronia.commons.net.mail.MailUtil;
import unnamed.StringDecoder;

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
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Checks e-mail addresses by holding an SMTP dialogue with the mail host of the
 * recipient's domain.
 */
public class SmtpVerifier {
	public static final int STATUS_VALID = 1;
	public static final byte STATUS_UNKNOWN = 3;
	private SessionLogger logger;
	public static final byte STATUS_INVALID = 2;
	public static final int STATUS_NONE = 0;
	private SessionInfo session;
	private byte state = STATE_IDLE;
	public static final String EMPTY = "";


	public static final int STATUS_CATCH_ALL = 4;
	public static final int REPLY_TEMP_FAILURE = 2;
	public static final int STATE_MAIL_FROM = 3;
	private static String heloDomain = null;
	public static final byte STATE_HELO = 1;
	/**
	 * Returned when spam prevention is enabled and the server's reply is of the
	 * abort type.
	 */
	public static final int RESULT_ABORT = 5;
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_RCPT_TO = 4;
	private static final int TYPE_MX = 1;
	private static final int TYPE_A = 2;
	private int replyCode = 0;

	/**
	 * Processes the full verification of an e-mail address
	 * 
	 * @param host
	 *            String The mail host to connect to
	 * @param sender
	 *            String The e-mail address of the sender, or null to use the
	 *            HELO domain
	 * @param rcpt
	 *            String The e-mail address of the recipient
	 * @param port
	 *            int The port of the mail host
	 * @param skipDomainProbe
	 *            boolean If false, a probe recipient of the domain is sent and
	 *            a positive answer yields STATUS_CATCH_ALL.
	 * @param checkCatchAll
	 *            boolean True if the program is supposed to check for Catch All
	 *            domain names.
	 * @param verifyHostOnly
	 *            boolean If true, the probe recipients are not sent and are
	 *            treated as rejected.
	 * @return int One of the STATUS_xxx values as defined in this class
	 */
	public int verifyAddressFull(String host, String sender, String rcpt, int port, boolean skipDomainProbe, boolean checkCatchAll,
			boolean verifyHostOnly) {
		String replyLine;
		int status = STATUS_NONE;
		String localDomain = getDomain(rcpt);
		LoggerImpl.log(10000,"",StringDecoder.decode("") + rcpt + StringDecoder.decode("") + localDomain);
		String sensMailerDomain = null;

		/*
		 * Build the HELO name from the local host name; a name without a
		 * separator gets the HELO domain appended. It won't be left blank.
		 */
		try {

			sensMailerDomain = InetAddress.getLocalHost().getHostName();
			if (sensMailerDomain.indexOf(StringDecoder.decode("")) == -1) {
				sensMailerDomain += StringDecoder.decode("") + heloDomain;
			}
		} catch (UnknownHostException e) {
			sensMailerDomain = EMPTY;
		}
		LoggerImpl.log(10000,"",StringDecoder.decode("") + sensMailerDomain);

		Socket skt = null;
		Socket skt2 = null;
		 LineNumberReader in = null;
		 PrintWriter out = null;
		session.lines = new ArrayList<String>();
		session.host = host;
		session.headerValue = MailUtil.decodeHeader(rcpt);
		try {
			// //////////////////////////////////////////////////////////////////
			// STEP 1: Make connection
			// //////////////////////////////////////////////////////////////////
			skt = new Socket(host, port);
			skt.setSoTimeout(10 * 1000);

			// ////////////////////////////////////////////////////////////
			// Step 2: Get the buffered input and output streams
			// ////////////////////////////////////////////////////////////
			 in = new LineNumberReader(new InputStreamReader(skt
					.getInputStream()));
			 out = new PrintWriter(new BufferedOutputStream(skt
					.getOutputStream()));

			int heloLine = sendHeloAndReadReply(sensMailerDomain, in,
					out,
					true);
			if(heloLine==SmtpVerifier.STATUS_VALID){

				// Switch the connection to TLS and greet the server again
				SSLSocketFactory ssf = createSslSocketFactory();
				  String mail2 = StringDecoder.decode("");
				  logOutgoing(mail2);
				  out.print(mail2);
				  out.flush();

				  replyLine = in.readLine();
				  logIncoming(replyLine);
				  
					skt2 = skt;
					skt = (SSLSocket) ssf.createSocket(skt, skt.getInetAddress().getHostAddress(), skt
							.getPort(), true);

					((SSLSocket) skt).setUseClientMode(true);
					skt.setSoTimeout(10*1000);

					// ////////////////////////////////////////////////////////////
					// Get the buffered input and output streams of the TLS socket
					// ////////////////////////////////////////////////////////////
					 in = new LineNumberReader(new InputStreamReader(skt
							.getInputStream()));
					 out = new PrintWriter(new BufferedOutputStream(skt
							.getOutputStream()));

					logOutgoing(StringDecoder.decode(""));
					heloLine = sendHeloAndReadReply(sensMailerDomain, in,
								out,
								false);
			}

			// ///////////////////////////////////////////////////////////////////
			// STEP 3: Send the sender
			// ///////////////////////////////////////////////////////////////////
			String from = (sender==null ? StringDecoder.decode("") + heloDomain + StringDecoder.decode("") : StringDecoder.decode("")
					+ sender + StringDecoder.decode(""));
			this.state = 2;
			logOutgoing(from);
			out.print(from);
			out.flush();
			replyLine = in.readLine();
			logIncoming(replyLine);
			status = classifyReply(replyLine, STATUS_VALID);
			if (status == RESULT_ABORT) {
				return status;
			}
			if(status==STATUS_VALID){

				// ///////////////////////////////////////////////////////////////////
				// STEP 4: Send the recipient
				// ///////////////////////////////////////////////////////////////////
				
				String rcptLine = StringDecoder.decode("") + rcpt + StringDecoder.decode("");
				logOutgoing(rcptLine);
				out.print(rcptLine);
				out.flush();

				this.state = 3;
				replyLine = in.readLine();
				logIncoming(replyLine);
				status = classifyReply(replyLine, REPLY_TEMP_FAILURE);
				if (status == RESULT_ABORT) {
					return status;
				}

				// //////////////////////////////////////////////////////
				// STEP 5: Send a probe recipient of the domain
				// //////////////////////////////////////////////////////
				if (!skipDomainProbe) {
					int probeStatus;
					if (verifyHostOnly) {
						probeStatus = REPLY_TEMP_FAILURE;
					} else {
						String probeLine = StringDecoder.decode("") + localDomain + StringDecoder.decode("");
						logOutgoing(probeLine);
						out.print(probeLine);
						out.flush();
						replyLine = in.readLine();
						logIncoming(replyLine);
						probeStatus = classifyReply(replyLine, REPLY_TEMP_FAILURE);
					}
					if (probeStatus == STATUS_VALID) {
						status = STATUS_CATCH_ALL;
						this.session.accepted = STATUS_VALID;
					} else {
						this.session.accepted = STATUS_NONE;
					}
				}
				if (checkCatchAll) {
					int probeStatus;
					if (verifyHostOnly) {
						probeStatus = REPLY_TEMP_FAILURE;
					} else {
						String catchAllEmail = StringDecoder.decode("") + localDomain + StringDecoder.decode("");
						logOutgoing(catchAllEmail);
						out.print(catchAllEmail);
						out.flush();
						replyLine = in.readLine();
						logIncoming(replyLine);
						probeStatus = classifyReply(replyLine, REPLY_TEMP_FAILURE);
					}
					this.session.catchAll = probeStatus == STATUS_VALID ? STATUS_VALID : STATUS_NONE;
				}
			}

			// end the session
			String quitLine = StringDecoder.decode("");
			logOutgoing(quitLine);
			out.print(quitLine);
			out.flush();
			this.state = 4;

		} catch (Throwable e) {
			LoggerImpl.log(10000, this, e.getMessage());
			logIncoming("" + e.getMessage() + StringDecoder.decode("") + state);

			return STATUS_NONE;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (skt != null) {
					skt.close();
				}
				if (skt2 != null && !skt2.isClosed() ) {
					skt2.close();
				}			
			} catch (Throwable nonImportantException) {
				// closing errors are ignored
			}
		}

		return status;
	}

	public int connect(String host, String address, int port, boolean skipDomainProbe) {
		return verifyAddress(host, null, address, port, skipDomainProbe);
		
	}
	
	public SmtpVerifier(SessionLogger logger, String heloDomain){
		this.session = new SessionInfo();
		SmtpVerifier.heloDomain = heloDomain;
		this.logger = logger;
	}

	/**
	 * Sends the greeting and collects the lines of the server's reply in the
	 * session.
	 *
	 * @return STATUS_VALID if a reply line starts with the expected keyword,
	 *         otherwise -1
	 */
	  private int sendHeloAndReadReply(String heloDomain2, LineNumberReader in, PrintWriter out, boolean logBanner) throws IOException {
	    String mail;
	    String replyLine;

		int result=-1;
		if(logBanner){
			replyLine = in.readLine();
		    logIncoming(replyLine);
		    session.banner = replyLine;
		}

	    mail = StringDecoder.decode("") + heloDomain2 + "\r\n";
	    logOutgoing(mail);
	    out.print(mail);
	    out.flush();

	    this.state = STATE_HELO;
	    
	    while (true) {
	    	replyLine = in.readLine();
	    	logIncoming(replyLine);
	    	if (replyLine == null || replyLine.length() < 3) {
	    		break;
	    	}
			if(replyLine.startsWith(StringDecoder.decode(""))){
				// the greeting is sent again
				mail = StringDecoder.decode("") + heloDomain2 + "\r\n";
				logOutgoing(mail);
			    out.print(mail);
			    out.flush();
			    continue;
			}
			if(replyLine.startsWith(StringDecoder.decode(""))){
				continue;
			}
			if (replyLine.startsWith(StringDecoder.decode("")) || replyLine.startsWith(StringDecoder.decode(""))) {
				String line=replyLine.substring(4);
				this.session.lines.add(line);
				if(result==-1){
					if(line.toUpperCase().startsWith(StringDecoder.decode(""))){
						result=STATUS_VALID;
					}
				}
				
			} 
			if (replyLine.charAt(3) == ' ') {
				break;
			}
	      }
	    return result;
	  }

	

	public static String getLocalPart(String email) {
		if (email == null || email.trim().length() == 0) {
			return EMPTY;
		}
		int ix = email.indexOf(StringDecoder.decode(""));
		if (ix < 0) {
			return EMPTY;
		}
		return email.substring(0, ix);
	}

	 /**
	   * Returns true if one of the recorded greeting reply lines starts with a
	   * particular keyword.
	   */
	  public  boolean hasExtensionReply() {
	    for(String line:session.lines) {
	      if ( line.toLowerCase().startsWith(StringDecoder.decode("")) ) {
	        return true;
	      }
	    }
	    return false;
	  }
	
	
	/**
	 * Connects to the given mail host and records its banner and the lines of
	 * its greeting reply.
	 * @param host String IP or host name of the target server
	 * @param port int Port number, such as 25
	 * @return SessionInfo The host, banner and reply lines of the target
	 * @throws VelroniaException
	 */
	public SessionInfo fetchBanner(String host, int port) throws VelroniaException{
		SessionInfo banner = new SessionInfo();
		banner.host = host;
		String replyLine;
		String mail;
		Socket skt = null;
		String heloDomain = null;

		/*
		 * Build the greeting name from the local host name; a name without a
		 * separator gets a suffix appended. It won't be left blank.
		 */
		try {

			heloDomain = InetAddress.getLocalHost().getHostName();
			if (heloDomain.indexOf(StringDecoder.decode("")) == -1) {
				heloDomain += StringDecoder.decode("");
			}
		} catch (UnknownHostException e) {
			heloDomain = EMPTY;
		}
		
		try{
			skt = new Socket(host, port);
			skt.setSoTimeout(10 * 1000);

			// ////////////////////////////////////////////////////////////
			// Get the buffered input and output streams
			// ////////////////////////////////////////////////////////////
			LineNumberReader in = new LineNumberReader(new InputStreamReader(skt
					.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(skt
					.getOutputStream()));

			replyLine = in.readLine();
			
			banner.banner=replyLine;
			
			mail = StringDecoder.decode("") + heloDomain + "\r\n";
		    
		    out.print(mail);
			out.flush();

		    while ((replyLine = in.readLine()) != null && replyLine.length() >= 3) {
		    	if(replyLine.startsWith(StringDecoder.decode(""))){
		    		System.out.println(replyLine);
		    	}
		    	else{
			    	if (replyLine.charAt(3) == ' ') {
			    		break;
			    	}
			    	banner.lines.add(replyLine);
			    }
		    }
		    out.print(StringDecoder.decode(""));
			out.flush();
			
		    
		    in.close();
			out.close();
			skt.close();
		}catch(IOException e){
			LoggerImpl.log(10000, this, e.getMessage());
			throw new VelroniaException(""+e.getMessage(), e);
		}

		return banner;
	}
	/**
	 * Returns true if one of the recorded greeting reply lines starts with a
	 * particular prefix.
	 */
	 public  boolean hasExtensionLine() {
	    for(String line:session.lines) {
	      if ( line.toLowerCase().startsWith(StringDecoder.decode("")) ) {
	        return true;
	      }
	    }
	    return false;
	  }
	public static String getDomain(String email) {
		if (email == null || email.trim().length() == 0) {
			return EMPTY;
		}
		int ix = email.indexOf(StringDecoder.decode(""));
		if (ix < 0) {
			return EMPTY;
		}
		return email.substring(ix + 1, email.length());
	}


	/**
	 * Maps an SMTP reply line to a status and remembers its reply code.
	 * 
	 * @param replyLine
	 * @param currentStatus
	 * @return One of the STATUS_xxx values
	 */
	public int classifyReply(String replyLine, int currentStatus) {
		int code = STATUS_NONE;
		if (replyLine == null) {
			return code;
		}
		if (replyLine.length() == 0) {
			return code;
		}
		try{
			code = Integer.parseInt(replyLine.substring(0, 3));
		}catch(NumberFormatException e){
			return code;
		}
		boolean useException = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
		CodeParser replyParser = new CodeParser(replyLine);
		if(useException){
			if(replyParser.isValid() && replyParser.getType()==ValidationStatus.ABORT){
				code = RESULT_ABORT;
				return code;
			}
		}
		replyCode = code;
		switch (code) {
		case 250:
		case 251:
		case 451:
		case 452:
		case 552:
			code = STATUS_VALID;
			break;
		case 450:
		case 550:
		case 551:
		case 530:
		case 554:
		case 570:
			code = REPLY_TEMP_FAILURE;
			break;
		default:
			code = STATUS_NONE;
		}
		return code;

	}


	public int verifyOnPort25(String email){
		return verifyEmail(email, 25, false);
	}
	
	private SSLSocketFactory createSslSocketFactory(){
		SSLSocketFactory factory=null;
		String useSmptpsVerification = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if(useSmptpsVerification.equals(StringDecoder.decode(""))){
		    // Create a trust manager that does not validate certificate chains
		    TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
		            @Override
		            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		                return null;
		            }
		            @Override
		            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException{
		            	
		            }
		            @Override
		            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException{
		            	
		            }
		        }
		    };

		    // Install the all-trusting trust manager
		    SSLContext sc;
			try {
				sc = SSLContext.getInstance("SSL");
			    sc.init(null, trustAllCerts, new SecureRandom());
			    factory = sc.getSocketFactory();				
			} catch (Exception e) {
				LoggerImpl.log(10000, this, StringDecoder.decode("")+e.getMessage());
				factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				
			} 
		    
		}
		else{
			factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		
	    return factory;

	}
	
	/**
	 * Verifies an e-mail address using the mail host of its domain
	 * 
	 * @param recipient
	 *            String E-mail address of the recipient
	 * @param port
	 *            int Port of the mail host
	 * @param verifyHostOnly
	 *            boolean Passed on as the flag of connect
	 * @return STATUS_UNKNOWN if the address has no local part or domain or no
	 *         mail host is found, otherwise the result of connect
	 */
	public int verifyEmail(String recipient, int port,  boolean verifyHostOnly) {
		String domain=getDomain(recipient);
		String localPart=getLocalPart(recipient);
		
		if(domain==null||domain.trim().length()==0||localPart==null||localPart.trim().length()==0){
			this.logIncoming(StringDecoder.decode(""));
			return STATUS_UNKNOWN;
		}
		String mxHost;
		mxHost=DnsLookup.lookupMailHost("",domain);
		if(mxHost==null||mxHost.trim().length()==0){
			this.logIncoming(StringDecoder.decode("") + domain);
			return STATUS_UNKNOWN;
		}
		
		return connect(mxHost, recipient, port,  verifyHostOnly);
	}
	public SmtpVerifier(SessionLogger logger) {
		session = new SessionInfo();
		if(heloDomain==null){
			heloDomain=  System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		this.logger = logger; 
		
	}


	public boolean isCatchAllDomain(){
		if(session.catchAll==STATUS_VALID){
			return true;
		}
		return false;
	}
	private void logIncoming(String message){
		LoggerImpl.log(10000,"", StringDecoder.decode("") + message);
		if(logger!=null){
			logger.logReceived(message);
		}
		
	}
	private void logOutgoing(String message){
		LoggerImpl.log(10000,"", StringDecoder.decode("") + message);
		if(logger!=null){
			logger.logSent(message);
		}
		
	}
	public boolean isAddressAccepted(){
		if(session.accepted==STATUS_VALID){
			return true;
		}
		return false;
	}
	
	public int verifyAddress(String host, String sender, String rcpt, int port, boolean skipDomainProbe){
		return verifyAddressFull(host, sender, rcpt, port, skipDomainProbe, false, false);
	}
	
	public int verifyEmailOnPort25(String recipient, boolean noTryWhenFailed) {
		return verifyEmail(recipient, 25, noTryWhenFailed);
		
	}

	public static void main(String[] args) {
		SmtpVerifier verifier = new SmtpVerifier(null);
		int rc = verifier.verifyOnPort25(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + rc);
		int rc2 = verifier.verifyOnPort25(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + rc2);
	}


	private static class SessionInfo{
		public String headerValue;
		public String host;
		public List<String> lines = new ArrayList<String>(10);
		public String banner;
		public int catchAll=-1;
		public int accepted = -1;
	}
	public static void processAddressFile(String args[]) {
		SmtpVerifier verifier = new SmtpVerifier(null);
		ArrayList<String> list = new ArrayList<String>(10);
		File f1 = new File(StringDecoder.decode(""));
		PrintWriter writer;
		try {
			writer = new PrintWriter(new FileWriter(StringDecoder.decode("")), true);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		FileUtil2.readLines(list, f1);
		for(int i=0;i<list.size();i++){
			String ip = list.get(i).toString().trim();
			if(ip.indexOf(StringDecoder.decode(""))==-1){
				continue;
			}
			try {
				List<SessionInfo> banners = verifier.fetchBannersForDomain("", ip);
				for(int j=0;j<banners.size();j++){
					SessionInfo sessionInfo = banners.get(j);
					String message = ip + StringDecoder.decode("") + sessionInfo.host + StringDecoder.decode("") + sessionInfo.banner;
					writer.println(message);
					System.out.println(message);
				}
			} catch (Exception e) {
				System.out.println(StringDecoder.decode("") + ip + StringDecoder.decode("") + e.getMessage());
			}
		}
		writer.flush();
		writer.close();
		if(System.currentTimeMillis()>0){
			return;
		}
		int rc = verifier.verifyOnPort25(StringDecoder.decode(""));
		rc=verifier.verifyOnPort25(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + rc);
		try {
			if(verifier.verifyMailbox(StringDecoder.decode(""), 25)){
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
	}
	public int getReplyCode() {
		return replyCode;
	}
	public byte getState() {
		return state;
	}
	public boolean isRecipientRejected() {
		if(replyCode==450 || replyCode==550 || replyCode==551){
			return true;
		}
		return false;
	}
	public int verifyAddressFullPort(String ip, int port) {
		return verifyEmail(ip, port, false);
	}
	public boolean verifyMailbox(String domain, int port) throws VelroniaException{
		if(domain==null ||domain.trim().length()==0){
			throw new VelroniaException(StringDecoder.decode(""));
		}
		String mxServer;
		
		if(FileUtil2.isIpAddress(domain)){
			mxServer=domain;
		}
		else{
			mxServer=  DnsLookup.lookupMailHost("", domain);
		}
		if(mxServer==null ||mxServer.trim().length()==0){
			throw new VelroniaException(StringDecoder.decode("")+domain);
		}
		String fuck;
		try {

			fuck = InetAddress.getLocalHost().getHostName();
			if (fuck.indexOf(StringDecoder.decode("")) == -1) {
				fuck += StringDecoder.decode("") + heloDomain;
			}
		} catch (UnknownHostException e) {
			fuck = EMPTY;
		}
		Socket skt = null;
		boolean result=false;
		try {

			String line;
			skt = new Socket(mxServer, port);
			skt.setSoTimeout(30 * 1000);
			LineNumberReader in = new LineNumberReader(new InputStreamReader(skt
					.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(skt
					.getOutputStream()));
			String banner = in.readLine();
			logIncoming(banner);
			line = StringDecoder.decode("") + fuck + "\r\n";
			logOutgoing(line);
			out.print(line);
			out.flush();
			while (true) {
				line = in.readLine();
				logIncoming(line);
		    	if (line != null && line.length() >= 3) {
			    	if(line.startsWith(StringDecoder.decode(""))){
			    		// the greeting is sent again
			    		line = StringDecoder.decode("") + fuck + "\r\n";
			    		logOutgoing(line);
						out.print(line);
						out.flush();
			    		continue;
			    	}
			    	if(line.startsWith(StringDecoder.decode(""))){
			    		continue;
			    	}
		    		
			    	if (line.charAt(3) == ' ') {
			    		break;
			    	}

		    	} else {
		    		break;
		    	}

				
			}
			line = StringDecoder.decode("") + heloDomain + StringDecoder.decode("");
			logOutgoing(line);
			out.print(line);
			out.flush();
			line = in.readLine();
			logIncoming(line);
			line = StringDecoder.decode("");
			logOutgoing(line);
			out.print(line);
			out.flush();
			line = in.readLine();
			logIncoming(line);
			int rc = classifyReply(line, REPLY_TEMP_FAILURE);
			if(rc==STATUS_VALID){
				result=true;
			}
			String quitLine = StringDecoder.decode("");
			logOutgoing(quitLine);
			out.print(quitLine);
			out.flush();
			in.close();
			out.close();
			skt.close();
			if(rc==STATUS_NONE){
				throw new VelroniaException(StringDecoder.decode("") + line);
			}
		} catch (IOException e) {
			throw new VelroniaException(""+e.getMessage(), e);
		}

		return result;
	}
	public List<SessionInfo> fetchBannersForDomain(String serverIpOrToName, String domainNameOrEmailAddress) throws VelroniaException{
		List<SessionInfo> banners = new ArrayList<SessionInfo>();
		if(domainNameOrEmailAddress==null ||domainNameOrEmailAddress.trim().length()==0){
			throw new VelroniaException(StringDecoder.decode(""));
		}
		String mxServer;
		
		String domain;
		if(domainNameOrEmailAddress.indexOf(StringDecoder.decode(""))>=0 ){
			domain=getDomain(domainNameOrEmailAddress);
		}
		else{
			domain=domainNameOrEmailAddress;
		}
		
		if(domain==null ||domain.trim().length()==0){
			throw new VelroniaException(StringDecoder.decode(""));
		}
		
		List<ServerEntry> entries =  DnsLookup.lookupEntries(serverIpOrToName, domain);
		if(entries.size()==0){
			throw new VelroniaException(StringDecoder.decode("")+domain);
		}
		for(int i=0;i<entries.size();i++){
			ServerEntry serverEntry = entries.get(i);
			mxServer = serverEntry.toString();
			if(mxServer==null || mxServer.trim().length()==0){
				continue;
			}
			try{
				banners.add(fetchBanner(mxServer, 25));
			}catch(Exception e){
				System.out.println(StringDecoder.decode("") + domain + StringDecoder.decode("") +  e.getMessage());
			}
		}
		
		return banners;
	}
}
