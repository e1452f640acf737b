/*
 * Fetches a URL over a raw socket, plain or TLS, writing the request by hand and reading the reply
 * line by line into a ParseResult, following 3xx responses recursively. fetch is the entry point:
 * it calls fetchFollowingRedirects, which picks fetchSecure or fetchPlain by protocol. Both of
 * those end in readResponse, whose Response holder is then copied into the result. The same object
 * is also the MailTextFilter that processMail hands to rewriteMessageText; processMail first
 * stores the progress listener in callback, which filterText then passes to HtmlAttributeRewriter.
 * matchesHash and computeHash are static helpers that share no state with the rest.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAttachmentParser;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailTextFilter;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

/**
 * This class helps capture the HTML and the related information for a particular URL. 
 * It uses a socket to send the request and to read the response, following redirects.
 * 
 */
public class HttpFetcher implements MailTextFilter {

	/**
	 * Applied with setSoTimeout in fetchSecure only, so a blocked read on the TLS socket fails
	 * after 8 seconds.
	 */
	private static final int HTTP_TIMEOUT_MILLIS = 8000;

	/**
	 * True when computeHash of text equals the given value; String.hashCode can collide, so equal
	 * hashes don't prove equal text.
	 */
	public static boolean matchesHash(String text, int hash) {
		if(computeHash(text) == hash){
			return true;
		}
		return false;
	}

	/**
	 * Hashes text with a fixed decoded suffix appended, using String.hashCode; a null text is
	 * concatenated as "null" instead of throwing.
	 */
	public static int computeHash(String text) {
		String temp = text + StringDecoder.decode("");
		return temp.hashCode();
	}


	@Override
	public String filterHtml(String html) {
		// we don't process HTML. return it as-is
		return html;
	}

	/**
	 * Performs one request and, for a 3xx status, recurses on the header value returned by
	 * getHeader until redirectCount reaches 20; starting from 1 in fetch, at most 19 redirects are
	 * followed. URL, lookup, I/O and request errors are caught and stored as the error message, so
	 * a result object is returned even on failure, possibly with only some fields set.
	 */
	private ParseResult fetchFollowingRedirects(String url, int redirectCount) {
		String hostnameInput = "";
		ParseResult result = new ParseResult();
		try {
			URL urlRef = new URL(url);
			String hostname = urlRef.getHost();
			int port = urlRef.getPort();

			// An absent or empty path falls back to hostnameInput, and a query gets a decoded
			// prefix; the joined uri is the request target that readResponse writes.
			String path = urlRef.getPath()!=null && !urlRef.getPath().isEmpty() ? urlRef.getPath() : hostnameInput;
			String query = urlRef.getQuery() == null ? hostnameInput : StringDecoder.decode("")+urlRef.getQuery();
			String uri = path + query;

			Response response = null;

			// The decoded scheme selects the TLS path; any other protocol goes through fetchPlain,
			// which defaults to port 80.
			if (urlRef.getProtocol().equalsIgnoreCase(StringDecoder.decode(""))){
				result.setRedirected(true);
				response = fetchSecure(url, hostname, port, uri);
			} else {
				response = fetchPlain(url, hostname, port, uri);
			}

			//set status code from the first line.
			result.parseStatusLine(response.statusLine);

			//fill the headers in
			result.setRequestUrl(response.headers);

			//response's contents
			result.setContent(response.content);
			// complete comes from the handshake outcome in fetchSecure; for plain fetches
			// Response.complete keeps its default false.
			result.setComplete(response.complete);
			result.setCertificates(response.certificates);
			result.setUrl(urlRef.getPath());
			result.setRedirectUrl(hostname);				
			// valid is true only at the depth where the redirect limit has been reached.
			boolean valid = redirectCount >= 20;				
			result.setValid(valid);
			
			//if it's a redirect, use recursion
			if (result.getStatusCode() >= HttpURLConnection.HTTP_MULT_CHOICE && result.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST){
				// Statuses 300 to 399 enter this branch, 304 included; once the count reaches 20,
				// or when the header value is null, the 3xx result is returned unchanged.
				if (redirectCount < 20){
					String newUrl = result.getHeader(hostnameInput);
					if(newUrl != null){
						URL redirectUrl = null;
						
						//Check if the redirect is absolute or relative
						try{
							// A value that parses as a full URL is used unchanged; only a
							// MalformedURLException leads to rebuilding it from the current
							// protocol, host and optional port.
							redirectUrl = new URL(newUrl);	
						} catch (MalformedURLException e1){
							
							if (newUrl.startsWith(hostnameInput)){
								//Absolute redirect, relative to the root
								newUrl = urlRef.getProtocol() + StringDecoder.decode("") + urlRef.getHost() + (urlRef.getPort() < 0 ? hostnameInput : StringDecoder.decode("")+urlRef.getPort()) + newUrl;

							} else {

								//Location may contain a relative URL. Let's convert and see whether we can get it right 
								
								String tempPath = urlRef.getPath();
								if (tempPath != null) {									
									String[] allPaths = FileUtils.splitPath(tempPath);
									StringBuffer paths = new StringBuffer();
									for (int i = 0; i < allPaths.length-1; i++) {
										paths.append(hostnameInput).append(allPaths[i]);
									}
									newUrl = urlRef.getProtocol() + StringDecoder.decode("") + urlRef.getHost() + (urlRef.getPort() < 0 ? hostnameInput : StringDecoder.decode("")+urlRef.getPort()) + paths.toString() + hostnameInput + newUrl;
								} else {
									newUrl = urlRef.getProtocol() + StringDecoder.decode("") + urlRef.getHost() + (urlRef.getPort() < 0 ? hostnameInput : StringDecoder.decode("")+urlRef.getPort()) + hostnameInput + newUrl;
								}
							}
							

						}
						
						// The deeper call's ParseResult replaces this level's result, so the
						// caller sees only the last hop's status and content, with the retry count
						// raised once per level it passes back through.
						result = fetchFollowingRedirects(newUrl, redirectCount+1);
						
						//IT's a redirect, so increase redirect count
						result.incrementRetryCount();
						
						//Add this URL to a cookie jar
						result.addCookie(newUrl);
						
					}

				}

			}

		} catch (MalformedURLException e) {
			// Each handler stores a decoded prefix plus the exception message, and the partially
			// filled result is still returned below.
			result.setErrorMessage(StringDecoder.decode("")+e.getMessage());
		} catch (UnknownHostException e) {
			result.setErrorMessage(StringDecoder.decode("")+e.getMessage());
		} catch (IOException e){
			result.setErrorMessage(StringDecoder.decode("")+e.getMessage());
		} catch (VelroniaException e) {
			result.setErrorMessage(StringDecoder.decode("")+e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the rewritten message bytes when rewriteMessageText reports a change, otherwise
	 * null. callback is set before parsing because filterText reads it during the rewrite. On the
	 * null path the message headers are logged through LoggingFW, and a MessagingException while
	 * parsing is logged and also yields null.
	 */
	public byte[] processMail(StringConverter progressListener, byte[] rawMail) {
		//Set progress callback variable
		this.callback = progressListener;
		
		ByteArrayInputStream bin = new ByteArrayInputStream(rawMail);
		try {
			MimeMessage mm = MailUtil.parseMessage(bin);			
			EmailAttachmentParser parser = new EmailAttachmentParser();
			if (parser.rewriteMessageText(mm, this)){
				return MailUtil.toBytes(mm);
			}

			else {

				// Any failure while reading the headers is caught as Throwable and only logged, so
				// the method still returns null.
				try {

					MailMessage mailMessage = new MailMessage(rawMail);
					String header = mailMessage.getHeaderText();

					String contentType = MailMessage.getHeaderValue(header, "");
					String name = MailMessage.getHeaderValue(header, "");
					String encoding = MailMessage.getHeaderValue(header, "");	

					LoggingFW.log(30000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + contentType + StringDecoder.decode("") + encoding);

				} catch (Throwable ex){
					LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
				}
				
				return null;

			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());				
			return null;

		} 		

	}

	/**
	 * Set by processMail or setCallback and read by filterText; it is null until one of them runs
	 * and is passed on to HtmlAttributeRewriter as is.
	 */
	private StringConverter callback;
	
	/**
	 * Rewrites each text part with a new HtmlAttributeRewriter and whatever listener callback
	 * currently holds.
	 */
	@Override
	public String filterText(String text) {
		return new HtmlAttributeRewriter().rewrite(text, callback);
	}

	/**
	 * Returns null, after logging, when the SSL context can't be created or initialized.
	 */
	private SSLSocketFactory createTrustAllSocketFactory(){
		TrustManager[] trustAllCerts = new TrustManager[]{
				new X509TrustManager() {
					@Override
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}
					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}
				}
		};

		SSLContext sc;
		try {
			sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			return sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());				
		} catch (KeyManagementException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());				
		}

		return null;
	}


	/**
	 * Opens a plain socket to the host, using port 80 when the URL gave none (getPort returns -1),
	 * and hands it to readResponse, which closes it.
	 */
	private Response fetchPlain(String lnerCallback, String url, int port, String uri) throws UnknownHostException, IOException, VelroniaException {
		Socket mSocket = null;
		port = port <= 0 ? 80 : port;

		SocketFactory sf = SocketFactory.getDefault();
		mSocket = sf.createSocket(url, port);

		return readResponse(url, port, uri, mSocket);
	}

	/**
	 * Writes the request lines, then reads headers until the first empty line or end of stream:
	 * the first line becomes statusLine and the rest are joined with CRLF. The body is read only
	 * if a ParseResult built from those headers reports isTextual; otherwise content stays empty.
	 * Body lines are rejoined with CRLF, so line endings become CRLF and a trailing CRLF is added.
	 * Reader, writer and socket are all closed before returning.
	 */
	private Response readResponse(String url, int port, String uri, Socket socket) throws IOException, VelroniaException {

		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
		out.println(StringDecoder.decode("") + uri + StringDecoder.decode("")); // request message
		out.println(StringDecoder.decode("") + url);
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		out.println();
		out.flush();
		// PrintWriter swallows IOExceptions, so checkError is the only sign that the request
		// wasn't sent; it becomes a VelroniaException naming host and port.
		if (out.checkError()){
			throw new VelroniaException(StringDecoder.decode("") + url + StringDecoder.decode("") + port);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader( socket.getInputStream()));

		String l = null;
		String statusLine = null;
		StringBuffer sb = new StringBuffer();
		// If the stream ends before any line is read, statusLine stays null.
		while ((l = in.readLine()) != null && !l.isEmpty()){
			if (statusLine == null){
				statusLine = l;
			} else {
				sb.append(l).append("\r\n");				
			}
		}

		// This ParseResult only serves to ask isTextual; the caller builds its own result from the
		// Response.
		ParseResult result = new ParseResult();
		result.setRequestUrl(sb.toString());
		result.fetchHeaders();
		
		StringBuffer contents = new StringBuffer();

		if(result.isTextual()){
			while((l = in.readLine()) != null){
				contents.append(l).append("\r\n");
			}
		}

		in.close();
		out.close();
		socket.close();

		Response r = new Response();
		r.statusLine = statusLine;
		r.headers = sb.toString();
		r.content = contents.toString();		

		return r;
	}

	/**
	 * Starts the redirect count at 1 and adds the requested URL to the cookie list last. For A
	 * redirecting to B and B to C, addCookie runs with C, then B, then A, so the reversal below
	 * lists them in request order A, B, C.
	 */
	public ParseResult fetch(String url) {
		ParseResult result = null;
		result = fetchFollowingRedirects(url, 1);
		if (result != null){		
			result.addCookie(url);
			//After redirect handling, the collection may have the redirect first and the original last.
			Collections.reverse(result.getCookies());
		}
		return result;
	}

	/**
	 * Fetches over TLS and collects the peer certificate chain in a HandshakeCompletedListener.
	 * If the handshake fails, the request is retried with a socket that accepts any certificate
	 * and the response is marked as not secure.
	 */
	private Response fetchSecure(String lnerCallback, String url, int port, String uri) throws UnknownHostException, IOException, VelroniaException {
		Socket mSocket = null;
		boolean secure = true;
		// final so the listener can add to it; only the first socket's handshake fills it, because
		// the fallback socket gets no listener.
		final List<javax.security.cert.X509Certificate> chain = new ArrayList<javax.security.cert.X509Certificate>();
		// 443 is used when the URL has no explicit port.
		port = port <= 0 ? 443 : port;
		SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();		
		SSLSocket sslsocket =  (SSLSocket) sf.createSocket(url, port);			

		try {
			sslsocket.addHandshakeCompletedListener(new HandshakeCompletedListener(){

				@Override
				public void handshakeCompleted(HandshakeCompletedEvent ev){
					try {
						for (javax.security.cert.X509Certificate cert : ev.getPeerCertificateChain()){
							chain.add(cert);
						}
					} catch (SSLPeerUnverifiedException ex){								
						LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());				
					}				
				}			
			});
			sslsocket.startHandshake();
		} catch (IOException e1){
			// Only a handshake failure triggers the fallback, and it marks the response as not
			// complete.
			if (e1 instanceof SSLHandshakeException){
				SSLSocketFactory tempSf = createTrustAllSocketFactory();
				sslsocket = (SSLSocket) tempSf.createSocket(url, port);
				sslsocket.startHandshake();
				secure = false;
			}
		}

		mSocket = sslsocket;
		
		// Set after the handshake, so it governs the reads in readResponse.
		mSocket.setSoTimeout(HTTP_TIMEOUT_MILLIS);
		Response response = readResponse(url, port, uri, mSocket);
		response.complete = secure;
		response.certificates = chain;
		return response;
	}

	/**
	 * Response class used for packaging the HTTP fetch results
	 *
	 */
	private static class Response {
		/**
		 * Raw first response line, or null if nothing was read.
		 */
		String statusLine;
		String content;
		List<javax.security.cert.X509Certificate> certificates;
		/**
		 * False for plain fetches and for TLS fetches that needed the fallback socket.
		 */
		boolean complete;
		/**
		 * Header lines after the status line, each ending in CRLF.
		 */
		String headers;
	}

	/**
	 * Sets the progress listener
	 * @param lner
	 */
	public void setCallback(StringConverter lner) {	
		// The next processMail call replaces this value with its own listener.
		callback = lner;
	}

}
