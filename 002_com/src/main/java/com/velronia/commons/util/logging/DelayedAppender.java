package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil2;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Accepts the logging events in a memory StringBuffer and appends that data
 * to the log file when the appender is flushed.
 */
public class DelayedAppender  extends AppenderSkeleton {


	StringBuffer buffer	= new StringBuffer();
	private File file;
	private Layout layout;

	public void close() {
		flush();
	}

	public boolean requiresLayout() {
		return false;
	}

	/**
	 * Constructs a new DelayedAppender to write the contents of the StringBuffer to the specified
	 * file using the layout specified. A timestamp is inserted before the file extension.
	 */
	public DelayedAppender( Layout layout, String fileName ) {
		this.layout	= layout;
		int pos		= fileName.lastIndexOf( '.' );
		if ( pos > 0 ) {
			String fName	= fileName.substring( 0, pos ) + "_" + System.currentTimeMillis() + fileName.substring( pos );
			file			= new File( fName );
		} else {
			file			= new File( fileName );
		}
	}

	/**
	 * Appends the content of the memory buffer to the file specified and flushes the memory buffer.
	 */
	public void flush() {
		StringBuffer memoryBuffer	= buffer;	// Save the buffer reference
		buffer	= new StringBuffer();

		// Write the buffer to the file
		FileUtil2.writeTextFile(file , memoryBuffer.toString(), "UTF-8" );
	}

	/**
	 * Append the logging event data to the memory based buffer. When the buffer
	 * grows beyond 20 MB, its contents are discarded.
	 */
	protected void append(LoggingEvent event) {

		if ( buffer.length() > 20*1024*1024 ) {		// If body content is > 20 MB
			buffer	= new StringBuffer();			// Discard the contents of the buffer
		}

		// Append contents to the buffer
		buffer.append( layout.format(event) );								// Append the log event to the buffer

	}

}
