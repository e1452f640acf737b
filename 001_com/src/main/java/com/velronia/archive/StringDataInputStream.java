/*
 * Adds readString, which reads an int byte count and then that many bytes decoded as UTF-8, the
 * format StringDataOutputStream.writeString produces.
 */
package com.velronia.archive;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.MicroDrive;

public class StringDataInputStream extends DataInputStream {
	public StringDataInputStream(InputStream is){
		super(is);
		
	}
	
	public String readString() throws IOException {
		int size = readInt();
		// Counts above 5 MiB (5,242,880) are refused before the buffer is allocated.
		if (size > 5*1024L*1024L){
			throw new IOException(MicroDrive.decode("")+ size);
		}
		byte[] b = new byte[size];
		readFully(b, 0, size);
		return new String(b, "UTF-8");
	}

}
