/*
 * Adds SMTP authentication and greeting helpers to SmtpTransport. When a user name and password
 * are set through setLocalName and setRelayHost, checkStatusBuffer picks a mechanism from the
 * capabilities bits and calls authenticate. authenticate opens the exchange with command 17, sends
 * base64 lines through ByteCodec and checks each reply class with ReplyCodes. CRAM-MD5 and
 * parseReplyCodes parse getLastReply, so they depend on the reply left by the previous command.
 */
package com.velronia.core.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.mail.smtp.AuthType;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.net.smtp.ReplyCodes;
import com.velronia.commons.util.net.smtp.SmtpTransport;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements authentication aspect of SMTP. 
 **/
public class ConfiguredSmtpClient extends SmtpTransport {

	private String password;
	private String username;

	/**
	 * Authenticates with the given mechanism, user name and password.
	 **/
	public boolean authenticate( AuthType aAuthType, String aUser, String aPass ) throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {

		// The server has to answer the first command with an intermediate reply
		if( !ReplyCodes.isIntermediatePositive(sendCommandCodeWithArg(17, AuthType.keyword(aAuthType)))) {
			return false;
		}
		
		if( aAuthType.equals( AuthType.PLAIN )) {

			StringBuilder sb = new StringBuilder();
			// The user and password are joined with separator text into one string and sent
			// base64-encoded on a single line; one complete positive reply decides the result.
			sb.append( unnamed.D.k("") );
			sb.append( aUser );
			sb.append( unnamed.D.k("") );
			sb.append( aPass );
			return ReplyCodes.isCompletePositive(sendLine(new String(ByteCodec.encode(sb.toString().getBytes(charsetName())))));
		}
		
		// CRAM-MD5 decodes the challenge from the text after the three-digit code and separator of
		// the intermediate reply to the opening command.
		if(aAuthType.equals( AuthType.CRAM_MD5 )) {
		
			// HMAC of the server challenge, keyed with the password
			byte[] challenge = ByteCodec.decode( getLastReply().substring( 4 ).trim().toCharArray());
			Mac mac = Mac.getInstance( unnamed.D.k("") );
			mac.init( new SecretKeySpec(  aPass.getBytes(charsetName()), unnamed.D.k("") ));
			byte[] rawhmac = mac.doFinal( challenge );
			byte[] hmac = toHex(rawhmac).getBytes(charsetName());

			// Constructing the response string (username space hmac)
			byte[] ubytes = aUser.getBytes(charsetName());
			// The response is the user bytes, one space, then the hex HMAC; a 3-byte user and 32
			// hex bytes give 36 bytes, with the space at index 3.
			byte[] response = new byte[ ubytes.length + 1 + hmac.length ];
			System.arraycopy( ubytes, 0, response, 0, ubytes.length );
			response[ ubytes.length ] = ' ';
			System.arraycopy( hmac, 0, response, ubytes.length + 1, hmac.length );

			return ReplyCodes.isCompletePositive(sendLine(new String(ByteCodec.encode( response ))));
		}

		if(aAuthType.equals( AuthType.LOGIN )) {
			// LOGIN takes two rounds: the user name must draw another intermediate reply before
			// the password is sent, and the password's reply must be complete positive.
			if( !ReplyCodes.isIntermediatePositive(sendLine(new String(ByteCodec.encode(aUser.getBytes(charsetName()) ))))) {
				return false;				
			}

			return ReplyCodes.isCompletePositive(sendLine(new String(ByteCodec.encode( aPass.getBytes( charsetName() )))));
		}
		
		
		
		if(aAuthType.equals( AuthType.NTLM )) {
			return ReplyCodes.isIntermediatePositive(sendLine(new String(ByteCodec.encode( aUser.getBytes( charsetName() )))));
		}
		// Any other mechanism returns false after the opening command has already gone out.
		return false;
	}


	/**
	 * Sends the greeting with the host name of the local address and reports whether it was accepted. 
	 * @throws IOException 
	 **/	
	public boolean identifyLocalHost() throws IOException {

		String hostname;

		if( ( hostname = getLocalAddress().getHostName()) != null ) {
			return ReplyCodes.isCompletePositive(sendCommand14( hostname ));
		}

		return false;
	}


	private String charsetName() {
		return "";
	}


	/**
	 * Converts and returns the byte array in hexadecimal format
	 **/
	private String toHex( byte[] aHmac ) {
		StringBuilder sb = new StringBuilder( aHmac.length * 2 );
		for( byte item : aHmac ) {
			if(( item & 0xFF) <= 0xF ) {
				sb.append("");
			}
			// Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString gives ff
			// rather than ffffffff.
			sb.append( Integer.toHexString( item & 0xFF ));
		}
		return sb.toString();    	
	}
	
	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int sendCommand14(String aTxt) throws IOException {
		// Greetings go out as command 16 with the host name as argument.
		return sendCommandCodeWithArg(16, aTxt);
	}

	/**
	 * Parses the numbers that follow the reply code in the last response, up to the first space. 
	 **/
	public int[] parseReplyCodes() {
		String response = getLastReply();
		// Throws when the reply is four characters or shorter or has no space after them, and
		// parseInt throws on any part that is not a number.
		String errorCode = response.substring( 4 );
		errorCode = errorCode.substring( 0, errorCode.indexOf( ' ' ));
		String[] codes = errorCode.split( unnamed.D.k("") );
		int[] intCodes = new int[ codes.length ];
		for( int i = 0; i < codes.length; i++ ) {
			intCodes[i] = Integer.parseInt( codes[ i ]);				
		}
		return intCodes;
	}	

	/**
	 * Authenticates with the mechanism chosen by the capability bits when a user name and password are set.
	 **/
	@Override
	protected boolean checkStatusBuffer( StringBuffer aBuffer ) {
		try {
			if( username != null && !username.isEmpty()) {
				if( password != null ) {
					// LOGIN is preferred over PLAIN, and PLAIN over CRAM-MD5; with none of these
					// bits set, or no user name or password, the method returns true without
					// authenticating.
					if(( capabilities & 8 ) == 8 ) {
						if( !authenticate( AuthType.LOGIN, username, password )) {
							// Did not authenticate
							aBuffer.append( getLastReply() );
							return false;
						}

					} else if(( capabilities & 16 ) == 16 ) {

						if( !authenticate( AuthType.PLAIN, username, password )) {
							// Did not authenticate
							aBuffer.append( getLastReply() );
							return false;
						}

					} else if(( capabilities & 32 ) == 32 ) {
						if( !authenticate( AuthType.CRAM_MD5, username, password )) {
							// Did not authenticate
							aBuffer.append( getLastReply() );
							return false;
						}
					}
				} 
			}
		} catch (Throwable e ) {
			// Any exception or error from authenticate, including I/O and crypto failures, is
			// logged and turns into false.
			LoggingFW.log( 40000, this, unnamed.D.k("") + e.getMessage() );
			return false;
		}
		return true;
	}


	/**
	 * Stores the user name that checkStatusBuffer authenticates with.
	 */
	public void setLocalName(String aUsername) {
		username = aUsername;
	}


	/**
	 * Stores the password that checkStatusBuffer authenticates with.
	 */
	public void setRelayHost(String aPassword) {
		password = aPassword;
	}

	/**
	 * Sends the greeting with the given host name and reports whether it was accepted. 
	 **/	
	public boolean verifyHostname( String aHostname ) throws IOException {

		if( ReplyCodes.isCompletePositive(sendCommand14( aHostname ))) {
			return true;
		}
		return false;
	}

}
