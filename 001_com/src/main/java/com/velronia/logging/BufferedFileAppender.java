/*
 * Collects formatted log events in memory and writes them to one file only when flush or close is
 * called. The constructor fixes the target file once. append formats each event with the given
 * layout into a shared buffer. flush swaps in an empty buffer before writing the old contents as
 * UTF-8.
 */
package com.velronia.logging;

import com.velronia.util.FileUtils;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class BufferedFileAppender extends AppenderSkeleton {

	private Layout layout;

	private File file;

	StringBuffer buffer = new StringBuffer();

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Appender#requiresLayout()
	 */
	@Override
	public boolean requiresLayout() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Appender#close()
	 */
	@Override
	public void close() {
		flush();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	protected void append(LoggingEvent event) {
		// Once the buffer passes 20 MB, everything collected so far is dropped rather than
		// written, so those unflushed events are lost.
		if (buffer.length() > 20 * 1024 * 1024) { // 20 MB
			// Discard the log
			buffer = new StringBuffer();
		}

		buffer.append(layout.format(event));
	}

	public void flush() {
		// The buffer is swapped before writing, so later events start in an empty buffer and text
		// already written is not written again.
		StringBuffer b = buffer;
		buffer = new StringBuffer();
		FileUtils.writeToFile(file, b.toString(), "UTF-8"); //$NON-NLS-1$
	}

	public BufferedFileAppender(Layout layout, String fileName) {
		this.layout = layout;

		// A timestamp goes before the last dot, so app.log becomes app_<millis>.log. A name with
		// no dot, or whose only dot is the first character, is used unchanged.
		int index = fileName.lastIndexOf('.');
		if (index > 0) {
			fileName = fileName.substring(0, index) + "_" + System.currentTimeMillis() //$NON-NLS-1$
					+ fileName.substring(index);
			file = new File(fileName);
		} else {
			file = new File(fileName);
		}

	}
}
