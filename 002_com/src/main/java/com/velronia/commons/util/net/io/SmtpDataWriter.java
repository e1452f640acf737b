package com.velronia.commons.util.net.io;

import java.io.Writer;

import org.apache.commons.net.io.DotTerminatedMessageWriter;

/**
 * Writes a message after the DATA command: lines that begin with a dot get a second one, line ends
 * become CRLF, and closing writes the lone dot that ends the message (Apache Commons Net does this).
 * The connection's writer stays open.
 */
public class SmtpDataWriter extends DotTerminatedMessageWriter {

	public SmtpDataWriter(Writer output) {
		super(output);
	}
}
