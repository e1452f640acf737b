package com.velronia.commons.fileupload;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * This class is abstract output stream which implements
 * threshold support.
 *
 * 
 */
 
public abstract class ThresholdOutputStream extends OutputStream {

	/**
	 * Threshold.
	 */
	private int threshold;

	/**
	 * Number of bytes written.
	 */
	private long bytesWritten;

	private boolean thresholdExceeded;

	public void write(byte[] b, int off, int len) throws IOException {
		checkThreshold(len);
		getOutputStream().write(b, off, len);
		this.bytesWritten += len;
	}

	/**
	 * Return output stream.
	 *
	 * @return output stream.
	 *
	 * @throws IOException if error occured.
	 */
	protected abstract OutputStream getOutputStream() throws IOException;

	public void close() throws IOException {
		try {
			flush();
		} catch (IOException ignored){}
		getOutputStream().close();
	}

	protected void checkThreshold(int len) throws IOException {
		if (!thresholdExceeded && (bytesWritten + len) > threshold) {
			onThresholdExceeded();
			thresholdExceeded = true;
		}
	}

	public boolean isThresholdExceeded() {
		if (bytesWritten > threshold)
			return true;
		return false;
	}

	/**
	 * This method is triggered once threshold inhibition occur.
	 *
	 * @throws IOException if error occurs.
	 */
	protected abstract void onThresholdExceeded() throws IOException;

	/**
	 * Return number of bytes written.
	 *
	 * @return number of bytes written.
	 */
	public long getBytesWritten() {
		return bytesWritten;
	}
	
	public void write(byte[] b) throws IOException {
		 checkThreshold(b.length);
		 getOutputStream().write(b);
		 this.bytesWritten += b.length;
	}

	public void write(int b) throws IOException {
		checkThreshold(1);
		getOutputStream().write(b);
		this.bytesWritten++;
	}


	/**
	 * 
	 * @param threshold The theshold, in bytes, at which we will trigger the specific behavior.
	 */
	public ThresholdOutputStream(int threshold) {
		this.threshold = threshold;
	}

	public int getThreshold() {
		return threshold;
	}

	public void flush() throws IOException {
		getOutputStream().flush();
	}

	

}
