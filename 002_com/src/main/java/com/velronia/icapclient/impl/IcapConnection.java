/*
 * Serves one transaction on one socket, and calls must come in a fixed order. write and flush send
 * the request through a buffer, then readResponse reads and parses the head and keeps its raw text
 * in lastHead. readBody uses that text to find and decode the body on the same input stream.
 */
package com.velronia.icapclient.impl;

import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.impl.parser.IcapResponseParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One socket to an ICAP server for one transaction: writes the request, reads the response head
 * and the chunked body that the server encapsulates (RFC 3507).
 */
class IcapConnection implements Closeable {

	/**
	 * Finds the body offset in the Encapsulated header, as in "res-hdr=0, res-body=137" giving
	 * 137; a head with only null-body has no match.
	 */
	private static final Pattern BODY_OFFSET = Pattern.compile("(?i)(?:req|res|opt)-body=(\\d+)");

	private final String transId;
	private final String serviceName;
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private String lastHead = "";

	IcapConnection(final String transId, final String host, final int port, final String serviceName) throws IOException {
		this.transId = transId;
		this.serviceName = serviceName;
		socket = new Socket(host, port);
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	void write(final String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	void write(final byte[] data) throws IOException {
		out.write(data);
	}

	void flush() throws IOException {
		out.flush();
	}

	/**
	 * Reads up to and including the delimiter and parses the status line and headers
	 */
	ICAPHeaderInformation readResponse(final String transactionId, final String delimiter, final int bufferSize) throws IOException {
		lastHead = readUntil(delimiter.getBytes(StandardCharsets.ISO_8859_1), bufferSize);
		final List<String> lines = new ArrayList<String>(Arrays.asList(lastHead.trim().split("\r\n")));
		// An empty stream yields one empty line, which is reported as no response.
		if (lines.isEmpty() || lines.get(0).isEmpty())
			throw new IOException(transactionId + " " + serviceName + ": no response");
		// The status line is removed first so parseHeaders sees only header lines.
		final ICAPHeaderInformation response = IcapResponseParser.getInstance().parseStatusLine(lines.remove(0));
		response.setHeaders(IcapResponseParser.getInstance().parseHeaders(lines));
		return response;
	}

	/**
	 * Copies the encapsulated body of the last response, without its chunk framing, to the stream
	 */
	void readBody(final OutputStream target) throws IOException {
		final Matcher matcher = BODY_OFFSET.matcher(lastHead);
		if (!matcher.find())
			return;
		// Skips the bytes before the body offset; if the stream ends mid-skip, nothing is written.
		for (long skip = Long.parseLong(matcher.group(1)); skip > 0; skip--) {
			if (in.read() < 0)
				return;
		}
		while (true) {
			final String sizeLine = readLine();
			final int extension = sizeLine.indexOf(';');
			// The chunk size is hex with any extension after ';' dropped, so "1a;x" gives 26.
			final int size = Integer.parseInt((extension < 0 ? sizeLine : sizeLine.substring(0, extension)).trim(), 16);
			if (size == 0) {
				// A zero-size chunk ends the body; readLine consumes the CRLF after it.
				readLine();
				return;
			}
			final byte[] chunk = in.readNBytes(size);
			if (chunk.length < size)
				throw new IOException(transId + ": chunk cut short");
			target.write(chunk);
			// Consumes the CRLF that ends each chunk's data.
			readLine();
		}
	}

	private String readLine() throws IOException {
		// 256 is only the initial buffer size; longer lines are still read whole.
		return readUntil(new byte[] { '\r', '\n' }, 256).trim();
	}

	private String readUntil(final byte[] delimiter, final int bufferSize) throws IOException {
		final ByteArrayOutputStream head = new ByteArrayOutputStream(bufferSize);
		int matched = 0;
		while (matched < delimiter.length) {
			final int next = in.read();
			if (next < 0)
				break;
			head.write(next);
			// On a mismatch, the count restarts at 1 if the byte could begin the delimiter. With
			// "\r\n\r\n", the bytes \r\n\r\r\n\r\n reach 3, drop to 1, then finish at 4.
			matched = next == delimiter[matched] ? matched + 1 : (next == delimiter[0] ? 1 : 0);
		}
		// The text includes the delimiter, or is whatever was read if the stream ended first.
		return head.toString(StandardCharsets.ISO_8859_1.name());
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
