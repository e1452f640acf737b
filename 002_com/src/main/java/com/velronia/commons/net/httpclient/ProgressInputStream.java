package com.velronia.commons.net.httpclient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream used to monitor progress of data read through it
 *
 */
class ProgressInputStream extends FilterInputStream {

	private InputStream source;

    /**
     * Calling {@code read(array)} is the same as calling {@code read(array, 0, array.length)}
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] array) throws IOException {
        int readCount = source.read(array);
        if (readCount > 0) TransferMonitor.update(array, 0, readCount);
        return readCount;
    }

    /**
     * Reads {@code byteCount} bytes from this stream and stores them in the byte array {@code buffer}
     * starting at {@code offset}.
     */
    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int readCount = source.read(buffer, offset, byteCount);
        if (readCount > 0) TransferMonitor.update(buffer, offset, readCount);
    	return readCount;
    }

	public ProgressInputStream(InputStream source) {
		super(source);
		this.source = source;
	}

    /**
     * Reads a single byte from this stream and returns it as an integer in the range from 0 to 255.
     * Returns -1 if the end of the stream has been reached. Blocks until one byte has been read, the end
     * of the source stream is detected or an exception is thrown.
     */
	@Override
	public int read() throws IOException {
		int rc = source.read();
		if (rc > 0) TransferMonitor.update(rc);
		return rc;
	}


}
