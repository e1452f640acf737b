/*
 * Writes a server status reply. handle calls displayAnswer(), which sets the content type and
 * wraps the servlet output stream in a PrintWriter. displayAnswer(PrintWriter) then prints the
 * server start time, the current time and the time elapsed between them. An IOException while
 * writing is logged rather than thrown, so handle still returns true.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.ShutdownManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class FetchFolders extends RequestHelper{

	
	protected void displayAnswer(){
		
		int inputSource = 1;
		response.setContentType(StringDecoder.decode(""));

		try {
			// With inputSource at 1 the reply streams straight to the servlet output. The other
			// path buffers the whole text first so that Content-Length can be set from its byte
			// count.
			if (inputSource == 1){
				ServletOutputStream pstmWriter = response.getOutputStream();
				PrintWriter pwWriter = new PrintWriter(pstmWriter);
				displayAnswer(pwWriter);
				// PrintWriter buffers its output, so the text reaches the response only after this
				// flush.
				pwWriter.flush();		
			}else{
				StringWriter swWriter = new StringWriter();
				PrintWriter pwWriter = new PrintWriter(swWriter); 
				displayAnswer(pwWriter);
				pwWriter.flush();
				byte[] bText = swWriter.getBuffer().toString().getBytes();
				response.setContentLength(bText.length);
				OutputStream os = response.getOutputStream();
				if (os instanceof ServletOutputStream){
					
				}
				os.write(bText);
				os.flush();
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	
		
	}
	
	@Override
	public boolean handle() {
		displayAnswer();
		return true;
	}

	
	protected void displayAnswer(PrintWriter out ){
		
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));
		
		// The start time comes from the shutdown manager's singleton, and the current time is read
		// once so that both the printed time and the duration use the same value.
		long lStartTime = ShutdownManager.getInstance().getStartTime();
		long lCurrTime = System.currentTimeMillis();
		
		out.println(new StringBuilder(StringDecoder.decode(""))
		.append(FileUtil2.formatDateTime(lStartTime)).append(StringDecoder.decode("")).toString());
		
		out.println(new StringBuilder(StringDecoder.decode(""))
		.append(FileUtil2.formatDateTime(lCurrTime)).append(StringDecoder.decode("")).toString());

		// Elapsed time is the current time minus the start time, in milliseconds. For example, a
		// start of 1000 and a current time of 61000 passes 60000 to formatDuration.
		out.println(new StringBuilder(StringDecoder.decode(""))
		.append(FileUtil2.formatDuration( lCurrTime-lStartTime)).append(StringDecoder.decode("")).toString());
		
		out.println(StringDecoder.decode(""));
	}
}
