/*
 * Error valve that, for a non-null throwable, writes a fixed page built from decoded fragments to
 * the response's reporter writer and then logs the failure. An IllegalArgumentException is
 * recorded in the audit log under the remote address and logged at level 10000 with the request
 * method, protocol and URI. Any other throwable is logged at 40000 with its class name and
 * message. A failure inside the handler itself is caught and logged as well.
 */
package com.velronia.server;

import com.velronia.extractor.tests.AuditLog;
import com.velronia.logging.Logger2;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

import unnamed.StringDecoder;

/**
 * Writes a generic error page for errors thrown during servlet
 * execution and logs them.
 */
public class ErrorReportHandler extends ErrorReportValve{

	
	protected void report(Request request, Response response, Throwable t){
		try{
			// With no throwable the response is left untouched and nothing is logged.
			if(t == null){
				return;
			}
			response.setContentType("");
			response.setCharacterEncoding("");
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			Writer writer = response.getReporter();
			// When getReporter gives null the page is skipped, but the logging below still runs.
			if (writer != null) {
		        writer.write(sb.toString());
		        response.finishResponse();
			}
			// if thrown due to "invalid argument", record in audit log
			if(t instanceof IllegalArgumentException){
				AuditLog.getInstance().record(request.getRemoteAddr(), 6);
				String s = "";
				// Request details are gathered in their own try, so a failure there still lets the
				// audit entry and log message go out.
				try{
					s += StringDecoder.decode("") + request.getMethod();
					s += StringDecoder.decode("") + request.getProtocol();
					s += StringDecoder.decode("") + request.getRequestURI();
				}catch(Throwable ignore){
				}
				Logger2.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + request.getRemoteAddr() + StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + s);
				
			}else{
				// otherwise, log as error
				Logger2.log(40000, this, StringDecoder.decode("") + request.getRemoteAddr() + StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
			}
		}catch(Throwable tt){
			Logger2.log(40000, this, StringDecoder.decode("") + (request == null ? "": request.getRemoteAddr()) + StringDecoder.decode("") + tt.getMessage());
		}
	}
}
