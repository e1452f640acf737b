/*
 * Adds readString, which reads a 4-byte big-endian length and then that many bytes decoded as
 * UTF-8, to DataInputStream's own readers.
 */
package com.velronia.commons.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.StringDecoder;

public class LengthPrefixedInputStream extends DataInputStream {

	public LengthPrefixedInputStream(InputStream in) { super(in); }
	
	public String readString() throws IOException {
		int len = 0;
		len = this.readInt();
		// Lengths above 5 MiB (5,242,880 bytes) are rejected before the buffer is allocated.
		if ( len > ( 1024 * 1024 * 5 )) { 
			throw new IOException( StringDecoder.decode( "" ) + len );					
		}
	
		byte[] bb = new byte[len];
		// Throws EOFException if the stream ends before len bytes arrive.
		this.readFully(bb, 0, bb.length);
		return new String( bb, "UTF-8");
	}

}
