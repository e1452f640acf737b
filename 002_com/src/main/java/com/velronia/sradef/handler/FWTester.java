/*
 * Handles a test command chosen by one request parameter. One value logs details about the caller,
 * another writes this machine's identifier as raw bytes, and any other value, or none, gets a
 * fixed text reply.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.TcpClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

public class FWTester extends RequestHelper {
	
	@Override
	public boolean handle() {
			
		String commandInput = request.getParameter(StringDecoder.decode(""));	
		if ( commandInput != null && commandInput.equals(StringDecoder.decode(""))) {
			logRequestDetails();
		}else if ( commandInput != null && commandInput.equals(StringDecoder.decode(""))) {
			writeTestBytes();
		}else {
			displayText(StringDecoder.decode(""));
		}
		
		return true;
	}
	
	/**
	 * Writes the identifier of this machine as the response body.
	 */
	private void writeTestBytes () {
		 byte[] bytes = TcpClient.buildIdentifier().getBytes();
	     response.setContentType(StringDecoder.decode(""));
	     response.setHeader("", StringDecoder.decode(""));
	     // The length comes from the same byte array written below, so the header matches the body
	     // exactly.
	     response.setContentLength(bytes.length);

	     try {
	    	 OutputStream out = response.getOutputStream();
			 out.write(bytes);
			 out.flush();
			 out.close();	
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("")+e.getMessage() );	
		}
	}
	
	private void logRequestDetails () {
		String makeID = request.getParameter( StringDecoder.decode(""));
		String clientIdentifier = request.getParameter("");
		
		if ( clientIdentifier == null) {
			 displayText(StringDecoder.decode(""));
			 return;
		}
		
		// A caller that sends this machine's own identifier gets a separate reply and is not
		// logged.
		if ( clientIdentifier.equals(TcpClient.buildIdentifier())) {
			displayText(StringDecoder.decode(""));
			return;
		}

		String ipAddress = ClientAddressResolver.getClientIp( request) ;
		
		
		// Reached only for a foreign identifier; a missing make ID is concatenated as the text
		// null.
		LoggingFW.log( 20000, this, StringDecoder.decode("") + makeID + StringDecoder.decode("") +  ipAddress + StringDecoder.decode("") + clientIdentifier );

		displayText(StringDecoder.decode(""));
	}
}
