/*
 * Writer adapter that passes every write, flush and close straight to one
 * DotTerminatedMessageWriter wrapped around the given writer.
 */
package com.velronia.commons.util.net.io;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.net.io.DotTerminatedMessageWriter;

/**
 * Writes a message after the DATA command: lines that begin with a dot get a second one, line ends
 * become CRLF, and closing writes the lone dot that ends the message (Apache Commons Net does this).
 * The connection's writer stays open.
 */
public class SmtpDataWriter extends Writer {

	private final DotTerminatedMessageWriter output;

	public SmtpDataWriter(Writer output) {
		// One wrapper serves one message; after close it has written the terminator.
		this.output = new DotTerminatedMessageWriter(output);
	}

	@Override
	public void write(char[] buffer, int offset, int length) throws IOException {
		output.write(buffer, offset, length);
	}

	@Override
	public void flush() throws IOException {
		output.flush();
	}

	@Override
	public void close() throws IOException {
		// Must be called only when the whole message has been written, because closing writes the
		// line that ends it.
		output.close();
	}
}
