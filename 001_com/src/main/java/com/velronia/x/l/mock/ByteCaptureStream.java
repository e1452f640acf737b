/*
 * Collects every byte written into an in-memory ByteArrayOutputStream so it can be read back with
 * getBytes.
 */
package com.velronia.x.l.mock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/** A mock http servlet stream intended for creating http responses */

public class ByteCaptureStream extends ServletOutputStream {

	/**
	 * Package-private so classes in this package can reach it; getBytes returns a fresh copy of
	 * everything written so far.
	 */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public ByteCaptureStream() {
	}

	public void write(byte content[], int i, int j) {
		buffer.write(content, i, j);
	}

	public byte[] getBytes() {
		return buffer.toByteArray();
	}

	public boolean isReady() {
		return false;
	}

	public void close() throws IOException {
		// Closing a ByteArrayOutputStream has no effect, so later writes still land in the buffer.
		buffer.close();
	}

	public void write(byte[] b) throws IOException {
		buffer.write(b);
	}

	public void write(int b) throws IOException {
		buffer.write(b);
	}

	public void setWriteListener(WriteListener writeListener) {
	}

}
