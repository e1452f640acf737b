package com.velronia.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * The output stream will skip all data before and including
 * the marker and pass everything after the marker on to the
 * underlying stream.
 */
public class MarkerSkipStream extends FilterOutputStream {
	byte[] marker = StringDecoder.decode("").getBytes();
	boolean matching=true;
	int matchedLength=0;
	
	public MarkerSkipStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int char1) throws IOException {
		if (matching) {
			if (marker[matchedLength]==char1) {
				matchedLength++;
				if (matchedLength==marker.length) {
					matching = false;
				}
			} else {
				matchedLength = marker[0]==char1 ? 1 : 0;	// Reset, the byte may start the marker
			}
		} else {
			out.write(char1);
		}
	}

	@Override
	public void write(byte[] bytes, int arg1, int arg2) throws IOException {
		if (matching) {
			int scanlimit = arg1 + arg2;
			for (int i=arg1;i<scanlimit;i++) {
				 if (bytes[i]==marker[matchedLength]){
					 matchedLength++;
					if (matchedLength==marker.length) {
						matching = false;
						// pass on the rest of the buffer after the marker
						if (scanlimit-i-1>0) out.write(bytes, i+1, scanlimit-i-1);
						break;
					}
				 } else {
					 matchedLength = bytes[i]==marker[0] ? 1 : 0;	// Reset, the byte may start the marker
				 }
			}
		} else {
			out.write(bytes, arg1, arg2);
		}
	}

}
