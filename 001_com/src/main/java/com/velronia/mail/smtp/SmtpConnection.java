package com.velronia.mail.smtp;

import com.velronia.util.CounterStore;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.dns.NetworkException;
import com.velronia.dns.ResponseNotifier;
import com.velronia.dns.SocketClient;
import com.velronia.dns.StatusListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Sends command lines over the socket of SocketClient and reads the numbered replies of the server, including replies of several lines.
 **/
public class SmtpConnection extends SocketClient {
	
	/**
	 * Character set for reading replies and writing commands, taken from a system property with UTF-8 as fallback.  
	 **/
	public static final String CHARSET = System.getProperty( unnamed.D.k(""), "UTF-8" );
	
	/**
	 * Logging topic for the complete conversation of each connection.
	 **/
	public static final String CONVERSATION_LOG_KEY = "SMTP_OUTBOUND_CONVERSATION";

	/**
	 * Logging topic for the success audit trail.
	 **/
	public static final String SUCCESS_AUDIT_KEY = "SMTP_SUCCESS_AUDIT_TRAIL";

	public static final String TLS_NOT_USED_KEY = "SMTP_TLS_NOT_USED";
	
	/**
	 * Logging topic for the failure audit trail. 
	 **/
	public static final String FAILURE_AUDIT_KEY = "SMTP_FAILURE_AUDIT_TRAIL";
	
	/**
	 * Default port of the service. 
	 **/
	public static final int DEFAULT_PORT = 25;

	BufferedReader reader;
	
	int replyCode;
	
	String lastResponse; // Last response in String format
	
	protected ResponseNotifier notifier;

	private StringBuffer commandBuffer;

	Vector<String> responseLines; // List of response lines recieved from SMTP server
	
	public SmtpConnection() {
		super();
		setDefaultPort( DEFAULT_PORT );
		
		// A conversation id is only taken when one of the logging topics is enabled
		if( Logger2.isEnabled( CONVERSATION_LOG_KEY ) ||  Logger2.isEnabled( SUCCESS_AUDIT_KEY ) || Logger2.isEnabled( FAILURE_AUDIT_KEY )) {
			conversationId = CounterStore.getInstance().increment( unnamed.D.k("") );
		}
		
		commandBuffer = new StringBuffer(); // For producing the content of the command
		responseLines = new Vector<String>(); // Response from the SMTP server is stored in this object.
		stale = false;
		lastResponse = null;
		notifier = new ResponseNotifier( this );
	}

	// True when responseLines holds a reply that lastResponse does not contain yet
	private boolean stale;
	
	BufferedWriter writer;

	/**
	 * Sends the command at the given index of ErrorCodes.MESSAGES, followed by a space and the argument. 
	 **/
	public int sendIndexed( int vIndex, String arg ) throws IOException {
		return sendVerbWithArg( ErrorCodes.MESSAGES[ vIndex ], arg );
	}
	
	public int sendCmd0( String aTxt ) throws IOException {
		return sendIndexed( 0, aTxt );
	}
	
	// Sends the command without a space before the argument
	public int sendCmd1NoSpace( String arg ) throws IOException {
		return sendIndexed( 1, arg, false );
	}

	// Sends the command without a space before the argument
	public int sendCmd2NoSpace( String arg ) throws IOException {
		return sendIndexed( 2, arg, false );
	}
	
	public int sendCmd3() throws IOException {
		return sendIndex( 3 );
	}

	public int sendCmd4( String arg ) throws IOException {
		return sendIndexed( 4, arg );
	}

	public int sendCmd5( String aTxt ) throws IOException {
		return sendIndexed( 5, aTxt );
	}	
	
	public int sendCmd6( String aTxt ) throws IOException {
		return sendIndexed( 6, aTxt );
	}	
	
	public int sendCmd7() throws IOException {
		return sendIndex( 7 );		
	}
	
	public int sendCmd8( String aTxt ) throws IOException {			
		return sendIndexed( 8, aTxt );
	}
	

	public int sendCmd9( String aTxt ) throws IOException {
		return sendIndexed( 9, aTxt );
	}

	public int sendCmd10( String aTxt ) throws IOException {
		return sendIndexed( 10, aTxt );
	}
	
	public int sendCmd10() throws IOException {
		return sendIndex( 10 );
	}
	
	public int sendCmd11() throws IOException {
		return sendIndex( 11 );
	}

	public int sendCmd12() throws IOException {
		return sendIndex( 12 );
	}
	
	public int sendCmd13() throws IOException {
		return sendIndex( 13 );
	}
	
	public int sendCmd14( String aTxt ) throws IOException {
		return sendIndexed( 14, aTxt );
	}

	public int sendCmd15() throws IOException {
		return sendIndex( 15 );
	}
	
	/**
	 * returns back the protocol code that the last reply contained. 
	 **/
	public int getReplyCode() {
		return replyCode;
	}
	
	public int receiveReply() throws IOException {
		readResponse();
		return replyCode;
	}
	
	
	protected int conversationId = 0;
	

	/**
	 * Sets up the streams of the new connection and reads the first reply of the server.
	 **/
	@Override
	protected void initStreams() throws IOException {
		initStreams( false );
		readResponse();
	}

	/**
	 * Opens the reader and the writer on the socket streams with CHARSET. 
	 * @param aTLSEnabled changes only the log entry
	 **/
	protected void initStreams( boolean aTLSEnabled ) throws IOException {
		super.initStreams();
		if( conversationId > 0 && Logger2.isEnabled( CONVERSATION_LOG_KEY )) {
			Logger2.log( 10000, CONVERSATION_LOG_KEY, unnamed.D.k("") + FileUtils.pad( conversationId + "", 10, ' ' ) + unnamed.D.k("") + ( aTLSEnabled ? unnamed.D.k("") : "" ) + unnamed.D.k("") + remoteHost );
		}
		reader = new BufferedReader( new InputStreamReader( inputStream, CHARSET ));
		writer = new BufferedWriter( new OutputStreamWriter( outputStream, CHARSET ));
	}
	
	/**
	 * Writes the command line ended with CRLF, flushes it, notifies the listeners and reads the reply.
	 **/
	private int sendLine( String aVerb, String arg, boolean doSpace ) throws IOException {

		commandBuffer.setLength(0);
		commandBuffer.append( aVerb );
		if( arg != null ) {
			if( doSpace ) {
				commandBuffer.append( ' ' );
			}
			commandBuffer.append( arg );
		}

		commandBuffer.append( "\r\n" );
		String s;
		if( conversationId > 0 && Logger2.isEnabled( CONVERSATION_LOG_KEY )) {
			s = commandBuffer.toString();
			Logger2.log( 10000, CONVERSATION_LOG_KEY, unnamed.D.k("") + FileUtils.pad( conversationId + "", 10, ' ' ) + unnamed.D.k("") + s.trim() );
		} else {
			s = commandBuffer.toString();			
		}
		writer.write( s );
		writer.flush();
		if( notifier.listenerCount() > 0 ) {
			notifier.notifyCommand(  aVerb, s );
		}
		
		readResponse();
		return replyCode;
	}
	
	public void addStatusListener( StatusListener cb ) {
		notifier.addListener( cb );
	}
	
	public void removeStatusListener( StatusListener cb ) {
		notifier.removeListener( cb );
	}
	
	/**
	 * Reads one reply of the server. When the code of the first line is followed by a hyphen, the following lines belong to the same reply 
	 * and are read as well. The lines are stored without line ends. A reply with code 421 ends in a ConnectionClosedException.   
	 **/
	private void readResponse() throws IOException {
		
		String txt;
		
		stale = true;
		responseLines.setSize( 0 );

		if(( txt = reader.readLine()) == null ) {
			throw new ConnectionClosedException( unnamed.D.k("") );
		}
		
		if( conversationId > 0 && Logger2.isEnabled( CONVERSATION_LOG_KEY )) {
			Logger2.log( 10000, CONVERSATION_LOG_KEY, unnamed.D.k("") + FileUtils.pad( conversationId + "", 10, ' ' ) + unnamed.D.k("") + txt );
		}		
		int len;
		if(( len = txt.length()) < 3 ) {
			throw new NetworkException( unnamed.D.k("") + txt );
		}

		try {
		    replyCode = Integer.parseInt( txt.substring(0, 3));
		} catch(NumberFormatException rr) {
		    throw new NetworkException( unnamed.D.k("") + txt );
		}
		responseLines.addElement( txt );

		if( len > 3 ) {
			if( txt.charAt( 3 ) == '-' ) {

				while( true ) {

					if(( txt = reader.readLine()) == null ) {
						throw new ConnectionClosedException( unnamed.D.k("") );
					}
					if( conversationId > 0 && Logger2.isEnabled( CONVERSATION_LOG_KEY )) {
						Logger2.log( 10000, CONVERSATION_LOG_KEY, unnamed.D.k("") + FileUtils.pad( conversationId + "", 10, ' ' ) + unnamed.D.k("") + txt );
					}
					
					responseLines.addElement( txt );

					// The last line starts with a digit and has no hyphen after the code
					if( txt.length() >= 4 && txt.charAt( 3 ) != '-' && Character.isDigit( txt.charAt( 0 )) ) {
					    break;
					}
				}
			}
		}
		if( notifier.listenerCount() > 0 ) {
			notifier.notifyReply( replyCode, getLastResponse() );
		}
		
		if( replyCode == 421 ) {
			throw new ConnectionClosedException( unnamed.D.k("") );
		}
	}
	
	
	/**
	 * Sends the "request" with verb and argument both
	 **/
	public int sendVerbWithArg( String aVerb, String arg ) throws IOException {
		return sendLine( aVerb, arg, true );
	}
	
	/**
	 * Returns the lines of the last reply, each ended with CR LF. The text is built once per reply and then cached.
	 **/
	public String getLastResponse() {

		if( !stale ) {
			return lastResponse;
		}
		StringBuffer sb = new StringBuffer( 256 );
		for( Enumeration<String> e = responseLines.elements(); e.hasMoreElements(); ) {
			sb.append( e.nextElement());
			sb.append( "\r\n" );
		}
		stale = false;
		lastResponse =  sb.toString();
		return lastResponse;
	}

	/**
	 * Sends the command at the given index without an argument and returns the reply code. 
	 **/
	public int sendIndex( int vIndex ) throws IOException {
		return sendIndexed( vIndex, null );
	}

	/**
	 * Sends the given text as a command line and returns the reply code.
	 **/
	public int sendVerb( String aVerb ) throws IOException {
		return sendVerbWithArg( aVerb, null );
	}
	
	private int sendIndexed( int vIndex, String aTxt, boolean aDoSpace ) throws IOException {
		return sendLine( ErrorCodes.MESSAGES[ vIndex ], aTxt, aDoSpace );
	}
	
	/**
	 * Closes the connection and clears the reply state; logs the time since connecting when the conversation log is enabled. 
	 **/
	@Override
	public void disconnect() throws IOException {
		super.disconnect();
		reader = null;
		writer = null;
		lastResponse = null;
		responseLines.setSize( 0 );
		stale = false;

		if( conversationId > 0 && Logger2.isEnabled( CONVERSATION_LOG_KEY )) {
			Logger2.log( 10000, CONVERSATION_LOG_KEY, unnamed.D.k("") + FileUtils.pad( conversationId + "", 10, ' ' ) + unnamed.D.k("") + ( System.currentTimeMillis() - connectTime ) + unnamed.D.k("") );
		}
	}
	
	public String[] getResponseLines() {
		String s[] = new String[ responseLines.size() ];
		responseLines.copyInto( s );
		return s;
	}

}
