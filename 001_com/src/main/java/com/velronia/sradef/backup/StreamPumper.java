/*
 * Thread that reads an input stream line by line, echoes each line to standard output after the
 * prefix, and optionally copies it to a second stream.
 */
package com.velronia.sradef.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

class StreamPumper extends Thread {
	 InputStream input;
	 String prefix;
	 OutputStream output;

	 StreamPumper(InputStream inStream, String prefix, OutputStream outStream){
		 this.input = inStream;
		 this.prefix = prefix;
		 this.output = outStream;
	 }
	
	 StreamPumper (InputStream inStream, String prefix){
		 // With no output stream, lines are only echoed to the console.
		 this(inStream, prefix, null);
	 }

	 @Override
	 public void run(){
		try {
			PrintWriter printWriter = null;
			// The writer wraps the caller's stream but is never closed, so the caller keeps
			// ownership of the output stream.
			if (output != null) {
				printWriter = new PrintWriter(output);
			}
			InputStreamReader inputStreamReader = new InputStreamReader(input);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line = null;

			// readLine strips line terminators and println writes the platform separator, so
			// copied lines may end differently from the source.
			while ((line = bufferedReader.readLine()) != null) {
				if (printWriter != null) {
					printWriter.println(line);
				}

				System.out.println(prefix + line);
			}
			if (printWriter != null) {
				// Buffered lines reach the output stream only at this final flush, after the input
				// ends.
				printWriter.flush();
			}
		} catch (IOException ex){
			ex.printStackTrace();
		}
	 }
}
