/*
 * Adds writeString, which writes a string as an int byte count followed by its UTF-8 bytes, the
 * format that LengthPrefixedInputStream.readString reads. The writer sets no size limit, but the
 * reader rejects anything above 5 MiB.
 */
package com.velronia.commons.codec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class LengthPrefixedOutputStream extends DataOutputStream {

	public void writeString(String str) throws IOException {
		byte[] bb;
		try {
			bb = str.getBytes( "UTF-8" );
		} catch ( UnsupportedEncodingException ee ) {
			// Falls back to the platform default charset if UTF-8 is reported as unsupported.
			bb = str.getBytes();
		}
		writeInt( bb.length );
		write(bb);
	}

	public LengthPrefixedOutputStream(OutputStream out) {
		super(out);
	}

}
