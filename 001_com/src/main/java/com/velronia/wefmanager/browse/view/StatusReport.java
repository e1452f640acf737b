/*
 * Answers a status request by writing the server's start time, the current time and the uptime
 * between them to the response output stream. handleRequest calls writeStatusResponse, which sets
 * the content type, wraps the stream in a PrintWriter and lets printStatus fill it. An IOException
 * is logged, not thrown.
 */
package com.velronia.wefmanager.browse.view;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.ShutdownManager;
import com.velronia.sradef.servlet.BaseHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * This servlet handles requests to server's status.
 */
public class StatusReport extends BaseHandler {
	/////////////////////////////////////////////////////////////////////////////
	//
	// Overridden members
	//
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Handles response
	 */

	@Override
	public boolean handleRequest() {
		// Always returns true, so a failure while writing is only logged and the request still
		// counts as handled.
		writeStatusResponse();
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	// Protected
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Sends HTML status response
	 */
	protected void writeStatusResponse() {
		//
		// Initialize the response writer
		//
		// The response will be sent in binary form.
		response.setContentType(StringDecoder.decode(""));
		boolean binary=true;
		try {
			if (binary) {
				ServletOutputStream binaryOut =  response.getOutputStream();
				PrintWriter out = new PrintWriter(binaryOut);
				printStatus(out);
				// Without this flush the PrintWriter's buffer may hold back the report; the stream
				// itself is left open for the container.
				out.flush();
			} else {
				// Write the content to String
				StringWriter sw = new StringWriter();
				PrintWriter out = new PrintWriter(sw);
				printStatus(out);
				out.flush();

				// Read content
				StringBuffer b = sw.getBuffer();
				// getBytes uses the platform default charset, and the content length is set from
				// the byte count, not the character count.
				byte[] byteContent = b.toString().getBytes();
				response.setContentLength(byteContent.length);

				OutputStream os = response.getOutputStream();
				ServletOutputStream sos = (ServletOutputStream) os;
				sos.write(byteContent);
				os.flush();
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	//===============================================================================================
	/**
	 * Prints status
	 * @param out writer
	 */
	protected void printStatus(PrintWriter out) {
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));

		// Uptime is now minus the recorded start, both in milliseconds; start 1000 and now 61000
		// give a duration of 60000.
		long startTime = ShutdownManager.getInstance().getStartTime();
		long now = System.currentTimeMillis();

		out.println(StringDecoder.decode("") + FileUtils.formatTime(startTime) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + FileUtils.formatTime(now) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + FileUtils.formatDuration(now - startTime) + StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
	}

}
