/*
 * Stands in for a servlet response stream: every byte written through the three write methods
 * lands in one in-memory buffer, which getContent copies out as an array.
 */
package com.velronia.commons.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class CapturingServletOutputStream extends ServletOutputStream {

	ByteArrayOutputStream buffer;
	public CapturingServletOutputStream() {
		super();
		buffer = new ByteArrayOutputStream();
	}

	public byte[] getContent() {
		return buffer.toByteArray();
	}
	
	public void close() throws IOException {
		buffer.close();
	}
	
	public void write(byte[] b) throws IOException {
		buffer.write(b);
	}
	
	public void setWriteListener(WriteListener writeListener) {
		// Empty
	}
	
	public void write(int b) throws IOException {
		buffer.write(b);
	}
	
	public void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}

	@Override
	public boolean isReady() {
		// Always reports not ready, though writes still go straight into the buffer.
		return false;
	}
}
