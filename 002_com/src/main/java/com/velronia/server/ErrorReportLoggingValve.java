/*
 * Replaces Tomcat's error report with a fixed body and logs each reported error. When a throwable
 * is present, the body is written through the response's reporter if there is one. An
 * IllegalArgumentException then records a hit against the client address and is logged with the
 * request method, protocol and URI, while any other throwable is logged with its class name and
 * message.
 */
package com.velronia.server;

import com.velronia.commons.guard.RequestGuard;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

import unnamed.StringDecoder;

public class ErrorReportLoggingValve  extends ErrorReportValve {

	@Override
	protected void report(Request request, Response response, Throwable throwable) {
		try {
			// With no throwable, nothing is written or logged and the response is left as it
			// stands.
			if (throwable == null){
				return;
			}
			
			String remoteAddr;
			StringBuffer sb;
			
			// Initialize the response
			response.setContentType("");
			response.setCharacterEncoding("");
	
			// Create response
			sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
		
			// Get the writer
			Writer writer = response.getReporter();
			// When getReporter returns null, no body is written but logging still goes ahead.
			if (writer != null) {
				// Send the response
				writer.write(sb.toString());
				response.finishResponse();
			}
			
			if (throwable instanceof IllegalArgumentException){
				remoteAddr = request.getRemoteAddr();
				RequestGuard.getInstance().recordHit(remoteAddr, 6);
				
				// Collect method, protocol and URI of the request
				String detail ="";
				// The parts are appended in turn, so a failure keeps the parts already collected
				// and the log line still goes out.
				try {
					detail += StringDecoder.decode("") + request.getMethod();
					detail += StringDecoder.decode("") + request.getProtocol();
					detail += StringDecoder.decode("") + request.getRequestURI();
				} catch (Throwable t) {
					// Nothing to do
				}
				LoggingFW.log(10000 , StringDecoder.decode(""), new StringBuilder()  //$NON-NLS-1$
				   .append(StringDecoder.decode("")).append(remoteAddr)
				   .append(StringDecoder.decode(""))
				   .append(throwable.getMessage())
				   .append(StringDecoder.decode(""))
				   .append(detail)
				   .toString());
			} else {			
				LoggingFW.log(40000 , this, new StringBuilder() 
				   .append(StringDecoder.decode(""))
				   .append(request.getRemoteAddr())
				   .append(StringDecoder.decode("")).append(throwable.getClass().getName())
				   .append(StringDecoder.decode("")).append(throwable.getMessage())
				   .toString());
			}
		} catch (Throwable t){
			// Any failure while reporting, response writing included, is logged with the client
			// address rather than passed back to Tomcat.
			LoggingFW.log(40000 , this, new StringBuilder() 
			   .append(StringDecoder.decode(""))
			   .append((request == null)? "": request.getRemoteAddr())
			   .append(StringDecoder.decode("")).append(t.getMessage())
			   .toString());
			
		}
   }
}
