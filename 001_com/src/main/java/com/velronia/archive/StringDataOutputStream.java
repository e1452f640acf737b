/*
 * Adds writeString, which writes a four-byte big-endian byte count followed by the string's UTF-8
 * bytes, the format readString expects.
 */
package com.velronia.archive;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StringDataOutputStream extends DataOutputStream {
	public StringDataOutputStream(OutputStream out){
		super(out);
	}
	
	public void writeString(String s) throws IOException {
		byte[] b;
		try { 
			b = s.getBytes("UTF-8"); 
		} catch(UnsupportedEncodingException use){ 
			b = s.getBytes(); 
		}
		writeInt(b.length);
		write(b);
	}
}
