package com.velronia.commons.util.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineReader {

	/**
	 * Reads one line from the stream while a spinner is shown after the prompt.
	 * Returns null when nothing was read.
	 */
	public final static char[] readLine(InputStream in, String prompt) throws IOException{
		
		// Spinner thread
		Spinner spinner = new Spinner(prompt);
		(new Thread(spinner)).start();
		
		// Main logic
		char[] result = new char[128];
		char c[] = result;
		int inputChar;
		int i = 0;
		int len = result.length;
		boolean done = false;
		
		L1:
		while(!done){
			switch(inputChar = in.read()){
			case '\n':
				done = true;
				break;
			case -1:
				done = true;
				break L1;
			case '\r':
				int nextChar = in.read();
				if ((nextChar == '\n') || nextChar == -1){
					done = true;
					break L1;
				}
				if (!(in instanceof PushbackInputStream)){
					in = new PushbackInputStream(in);
				}
				((PushbackInputStream)in).unread(nextChar);
				// a lone carriage return is kept as part of the line
			default:
				if (--len < 0) {
					c = new char[i + 128];
					len = c.length - i - 1;
					System.arraycopy(result,0,c,0,i); 
					java.util.Arrays.fill(result, ' '); // clear old object
					result = c;
				}
				c[i++] = (char) inputChar;
				break;
			}
		}
		
		// Clear spinner
		spinner.stopSpinning();
		
		if (i == 0) return null;
		
		c = new char[i];
		System.arraycopy(result,0,c,0,i);
		java.util.Arrays.fill(result, ' '); // clear the buffer
		return c;
		
	}
}
