package com.velronia.net.server;

import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.util.Tokenizer;
import com.velronia.core.util.text.HeaderTokenizer;
import com.velronia.logging.Logger2;
import com.velronia.pool.Callback;
import com.velronia.pool.ThreadPool;
import com.velronia.pool.WorkerThread;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class handles a single SMTP session. It parses SMTP commands and what-not
 */
public class SmtpSession {
	// Constants for the stage in the SMTP transaction
	private static final int STAGE_NONE = 0;  // Brand new
	private static final int STAGE_MAIL = 10;  // Sender info
	private static final int MAX_FAILURES = 20;

	private static int sessionCount = 0;

	private static final String EMPTY = "";
	
	private String clientName = null;  // As introduced by the peer
	private ServerHandler policy;
	private int stage = -1;
	private boolean secure;
	private boolean authEnabled = true;
	private int sessionId;
	String remoteAddress = null;

	private ArrayList <String> recipients;
	private BufferedOutputStream writer;
	protected Socket socket;
	private BufferedReader reader;
	protected String userName = null;
	
	/**
	 * Tells if AUTH is enabled/disabled
	 */
	public boolean getAuthEnabled() {
		return this.authEnabled;
	}
	
	/**
	 * Parses the greeting command and stores the name the peer introduces
	 * itself with
	 * 
	 * @param line
	 * @throws IOException if writing fails
	 */
	private void handleHelo (String line)
		throws IOException {
		if (clientName != null && clientName.length () > 0) {
			writeLine(unnamed.D.k(""));
		} else if (checkStage (STAGE_NONE)) {
			clientName = parseArgument (line);
 
			String hostname = System.getProperty (unnamed.D.k(""));

			// Check if we should end this session
			if (hostname != null && hostname.length()>0 && clientName.equalsIgnoreCase(hostname)) {
				final Socket peer = socket;
				Runnable r = new Runnable () {

					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						try {
							peer.close();
						} catch (IOException e) {
							// ignored, the session closes it again at its end
						}
					}
					
				};
				new Thread (r).start();
			}

			stage = STAGE_MAIL;
			writeLine(unnamed.D.k(""));
		}
	}
	
	/**
	 * Returns the value that follows the argument delimiter in the given line
	 * 
	 * @param line String which contains the argument
	 * @return blank String if not found else the parsed value
	 */
	private String parseArgument (String line) {

		int pos;
		if ((pos = line.indexOf (unnamed.D.k(""))) < 0) {
			return (EMPTY);
		}
		
		line = line.substring(pos + 1);
		return HeaderTokenizer.parseValue(line.trim(), unnamed.D.k(""));
		

	}
	
	/**
	 * Enables or disables AUTHentication
	 * @param e true to enable or false to disable
	 */
	public void setAuthEnabled (boolean e) {
		this.authEnabled = e;
	}
	
	/**
	 * Parses the AUTH command. The user name is either given inside the command
	 * itself or read from the next line; the password is read from the line
	 * after that. Both must be Base64 encoded
	 * 
	 * @param line Line as obtained from the SMTP client/peer
	 * @throws IOException if a value is missing or writing fails
	 */
	private void handleAuth (String line)
	throws IOException {
		
		//
		// Step #1 - See if we have the user name right inside the command itself,
		// else read it from the stream
		//
		boolean ok = true;
		String user;
		String password;

		Tokenizer st = new Tokenizer (line, unnamed.D.k(""));

		if (st.countTokens() > 2) {
			user = st.tokenAt(2);
		} else { 
			
			//
			// Step #2 - Get the value from the stream
			//
			writeLine(unnamed.D.k(""));
			user = reader.readLine();

		}

		userName = null;

		if (user == null) {
			throw new IOException (unnamed.D.k(""));
		}
		
		writeLine(unnamed.D.k(""));
		if ((password = reader.readLine()) == null) {
			throw new IOException (unnamed.D.k(""));
		}

		//
		// Step #3 - User name and password are received
		//
		userName = new String (Base64Files.decode (user.toCharArray()));
		String decodedPassword = new String (Base64Files.decode (password.toCharArray()));
		
		if (policy != null) {
			try {
				ok = policy.verify (userName, decodedPassword);
			} catch (Exception e) {
				ok = false;
				Logger2.logWithException(40000, this, e.getMessage(), e);
			}
		}

		if (ok) {
			writeLine(unnamed.D.k(""));
		} else {
			userName = null;
			writeLine(unnamed.D.k(""));
		}

	}
	
	private void processSession() {
		String line;

		long start = System.currentTimeMillis();

		EventLog.getInstance().logError (logPrefix() + unnamed.D.k("") + this.remoteAddress + unnamed.D.k(""));
		try {
			String domainName = System.getProperty (unnamed.D.k(""));
			if (domainName == null) {
				domainName = NetworkUtils.getLocalHostName();
			}
			String message = System.getProperty(unnamed.D.k(""), unnamed.D.k(""));
			writeLine (unnamed.D.k("") + 
				domainName + unnamed.D.k("") + message);
		} catch (IOException ioe) {
			Logger2.logMessage(40000, this, ioe.getMessage());
		}

		try {
			while ((line = reader.readLine()) != null) {
				Logger2.logMessage(10000, EMPTY, unnamed.D.k("") + line);
				StringTokenizer st = new StringTokenizer (line);
				if (! st.hasMoreTokens()) {
					writeLine(unnamed.D.k(""));
					continue;
				}
				String command = st.nextToken();
				command = command.toUpperCase();
				EventLog.getInstance().logError (logPrefix() + unnamed.D.k("") + line);

				if (command.equals (unnamed.D.k(""))){
					handleEhlo (line);
				} else if (command.equals (unnamed.D.k(""))){
					handleQuit (line);
				} else if (command.equals (unnamed.D.k("")) && authEnabled){
					handleAuth (line);
				} else if (command.equals (unnamed.D.k(""))){
					handleHelo (line);
				} else if (command.equals (unnamed.D.k(""))) {
					handleRecipient (line);
				} else if (command.equals (unnamed.D.k(""))) {
					handleData (line);
				} else if (command.equals (unnamed.D.k(""))) {
					startTls (line);
				} else if (command.equals (unnamed.D.k(""))){
					writeLine(unnamed.D.k(""));
					break;
				} else if (command.equals (unnamed.D.k(""))) {
					writeLine(unnamed.D.k(""));
				} else if (command.equals (unnamed.D.k(""))) {
					handleReset (line);
				} else if (command.equals (unnamed.D.k(""))) {
					break;
				} else {// Unsolicted Command
					writeLine(unnamed.D.k(""));
				}
			}

		} catch (IOException ioe){
			Logger2.logWithException(30000, this, unnamed.D.k("") + ioe.getMessage(), ioe);
		}

		try {
			writer.close();
			reader.close();
		} catch (IOException ignore) {
			// No action
		}

		closeSocket();

		long sessionTime = System.currentTimeMillis() - start;
		EventLog.getInstance().logError (logPrefix() + unnamed.D.k("") + this.remoteAddress + unnamed.D.k("") + sessionTime + unnamed.D.k(""));
	}
	
	/**
	 * Writes one-line of text terminated by a "\r\n"
	 * 
	 * @param line Line to write
	 * @throws IOException throws if sending fails
	 */
	private void writeLine (String line)  throws IOException {
		
		EventLog.getInstance().logInfo (logPrefix() + unnamed.D.k("") + line);
		writer.write ((line + "\r\n").getBytes());
		writer.flush();

	}

	private void closeSocket() {

		try {

			socket.close();

		} catch (IOException ignore) {
		    // No action
        } finally {
			socket = null;
		}

		return;
	}

	private void appendBetweenMarkers (StringBuffer buffer, byte [] body) {

		String str = new String (body);

		String markerStart = unnamed.D.k("");
		String markerEnd = unnamed.D.k("");
		
		int start = str.indexOf(markerStart);
		int end = str.indexOf(markerEnd);

		if (start >= 0 && end > 0) {

			buffer.append (str.substring(start  + markerStart.length(), end));

		}

	}
	
	
	public SmtpSession (Socket socket, ServerHandler policy) {
		this.socket = socket;
		this.policy = policy;
		recipients = new ArrayList <String> (10);
		stage = -1;
		++sessionCount;
		sessionId = sessionCount;

	}

	/**
	 * Reads the message body up to the terminating line. The body is stored in a
	 * temporary file if the handler requires a login, else it is held in memory
	 * 
	 * @return the body, or the path of the temporary file holding it
	 * @throws IOException as needed
	 */
	public byte[] readDataBody (BufferedReader fromStream, StringBuffer emailAddress) throws IOException {

		OutputStream localOut;
		File localFile = null;
		
		boolean saveToDisk = false;
		
		if (policy != null && policy.requiresLogin ()) {
			localFile = File.createTempFile (unnamed.D.k(""), null); 
			localFile.deleteOnExit();
			localOut = new FileOutputStream (localFile);
			saveToDisk = true;
		} else {
			localOut = new ByteArrayOutputStream (32 * 1024);
		}

		String line;
		boolean gotSubject = false;
		String subject = null;
		while (true) {

			if ((line = fromStream.readLine ()) == null) {
				throw new EOFException();
			} 
			if (! gotSubject) {
				if (line.toLowerCase().startsWith (unnamed.D.k(""))) {
					subject = line.substring(8);
					gotSubject = true;
				}
			}
			if (line.equals (unnamed.D.k(""))) {
				break;
			} else if (line.startsWith("")) {
				line = line.substring(1);
			}
			Logger2.logMessage(10000, EMPTY, unnamed.D.k("") + line);
			localOut.write (line.getBytes());
			localOut.write ("\r\n".getBytes());

		}

		// Get the body as a string
		byte[] body;
		
		if (saveToDisk) {
			body = localFile.getAbsolutePath().getBytes();
			localOut.close();
		} else {
			body = ((ByteArrayOutputStream)localOut).toByteArray();
		}

		if (policy != null) {

			String msg = null;
			try {

				msg = policy.handleData (userName, remoteAddress, clientName, recipients, subject, body);

			} catch (Exception e) {
				Logger2.logWithException(40000, this, e.getMessage(), e);
			}
			
			if (msg != null && msg.trim().length()>0) {
				emailAddress.append(msg.trim());
			} 

		}
			
		if (emailAddress.length() == 0 && 
			System.getProperty (unnamed.D.k(""), "").equals(unnamed.D.k(""))) {
			// If nothing was obtained, extract between the markers
			appendBetweenMarkers(emailAddress, body);
		}

		return body;

	}

	private void resetTransaction () {
		stage = STAGE_NONE;
		clientName = null;
		recipients.clear();
	}

	/**
	 * Answers with the host name of the peer
	 * 
	 * @throws IOException may throw
	 */
	private void handleEhlo (String line)
		throws IOException {

		writeLine (unnamed.D.k("") + socket.getInetAddress().getHostName() + unnamed.D.k(""));
		stage = STAGE_NONE;

	}

	/**
	 * Opens the streams of the socket and processes the session
	 */
	private void initStreams() {
    
		this.remoteAddress = socket.getInetAddress().getHostAddress();
    
		try {

			reader = new BufferedReader (new InputStreamReader (socket.getInputStream()));
			writer = new BufferedOutputStream (socket.getOutputStream(), 0x000000FF);

		} catch (IOException e1) {
      
	    Logger2.logMessage(40000, this, unnamed.D.k("") + e1.getMessage());

	    closeSocket();

	    return;
	      
	 	}

		processSession () ;

	}

	private void startTls (String line) {
		
		SSLSocketFactory sslFactory;
		SSLSocket sslSocket;

		try {

			Logger2.logMessage(10000, EMPTY, unnamed.D.k(""));
			sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			sslSocket = (SSLSocket) sslFactory.createSocket(socket, null, socket.getPort(), true);

			sslSocket.setUseClientMode (false);

			try {

				writeLine (unnamed.D.k(""));

				EventLog.getInstance().logError (logPrefix() + unnamed.D.k("") + this.remoteAddress + unnamed.D.k(""));

				reader = new BufferedReader (new InputStreamReader (sslSocket.getInputStream()));
				writer = new BufferedOutputStream (sslSocket.getOutputStream(),0x000000FF);

				secure = true;

			} catch (IOException e1) {
	      
		        Logger2.logMessage(40000, this, unnamed.D.k("") + e1.getMessage());
		        closeSocket();
	    
	      		return;

			}
    
		} catch (IOException e1) {
      
      		Logger2.logMessage(30000, this, unnamed.D.k("") + e1.getMessage());
      		return;
    	}

	}

	private String logPrefix () {
		return (unnamed.D.k("") + FileUtils.pad("" + this.sessionId, 8, ' ')+ unnamed.D.k("")); 
	}
    /**
     * A worker thread from the pool initializes the streams and processes the session
     */
    public void start5 () {
      
        Callback listener = new Callback () {
			
			@Override
			public void handle (Object input) {
				initStreams() ;  
			}

		};
    
		ThreadPool tp = ThreadPool.getInstance();
    
		if (tp == null) {
			Logger2.logMessage(40000, this, unnamed.D.k(""));
			return;
		}
    
		WorkerThread wt = (WorkerThread) tp.borrow();
    
		if (wt == null) {
			Logger2.logMessage(40000, this, unnamed.D.k(""));
			return;
		}

		wt.setListener(listener);
		wt.setPayload(null);
    
		wt.interrupt();
	}

	private void handleQuit (String line)
		throws IOException {

		writeLine (unnamed.D.k("") + socket.getInetAddress().getHostName() + unnamed.D.k(""));
		if (authEnabled) {
			writeLine (unnamed.D.k(""));
			writeLine (unnamed.D.k(""));
		}
		if (policy != null && ! secure && policy.isOpen ()) {
			writeLine (unnamed.D.k(""));
		}
		writeLine (unnamed.D.k(""));
		stage = STAGE_NONE;

	}

	private boolean checkStage (int state) 
	throws IOException {

		if (stage >= state) {
			return (true);
		}

		switch (state) {
			case STAGE_NONE:
				while (0 == 0) {
					if (0 == 0) {
						writeLine (unnamed.D.k(""));
						break;
					}
				}
				break;
			case STAGE_MAIL:
				writeLine (unnamed.D.k(""));
				break;
			case MAX_FAILURES:
				writeLine (unnamed.D.k(""));
				break;
			default:
				return (true);
		}

		return (false);
	}
	
	private void handleRecipient (String line) 
	throws IOException {
		
		if (checkStage (STAGE_MAIL)) {

			if (System.getProperty (unnamed.D.k(""), "").equals(unnamed.D.k("")) && 
				clientName != null && clientName.contains(unnamed.D.k(""))) {
				writeLine(unnamed.D.k(""));
				return;
			}
      
			String msg = null;

			line = parseArgument (line);
							
			if (policy != null) {

				try {

					msg = policy.handleRequest (userName, socket.getInetAddress().getHostAddress(), line);

				} catch (Exception e) {

					Logger2.logWithException(40000, this, e.getMessage(), e);

				}

			}

			if (msg != null) {
				String code = System.getProperty(unnamed.D.k(""), unnamed.D.k(""));

				writeLine(code + unnamed.D.k("") + msg);
				return;

			}
				
			recipients.add (line);
			writeLine(unnamed.D.k(""));
			
		}
	}
	/**
	 * Handles the DATA part in the SMTP command
	 */
	private void handleData (String line) 
	throws IOException {
		
		writeLine (unnamed.D.k(""));
		StringBuffer emailAddress = new StringBuffer (512);
    
		readDataBody (reader, emailAddress);

		if (emailAddress.length()==0) {
			writeLine (unnamed.D.k(""));
		} else {
    
			if (emailAddress.toString().substring(0, 4).matches (unnamed.D.k(""))) {
				writeLine (emailAddress.toString());
			} else {
				writeLine(unnamed.D.k("") + emailAddress.toString());
			}
		}
		
		resetTransaction();
	}

	private void handleReset (String line) 
	throws IOException {

		clientName = null;
		recipients.clear();
		stage = STAGE_NONE;

		writeLine (unnamed.D.k(""));
	}
}
