/*
 * Reads a multipart body from an InputStream through one fixed-size buffer that position and
 * bufLen index into. The delimiter is stored as CR LF "--" followed by the caller's boundary
 * bytes. A caller typically calls readBoundary or isNextBoundary to reach a part, readHeader to
 * read its headers, then readBodyData or discardBodyData to consume its body up to the next
 * delimiter. Every read method shares the buffer, so the calls must follow the stream's order.
 */
package com.velronia.commons.fileupload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class MultipartStream {
	public class MalformedStreamException extends IOException {
		public MalformedStreamException() {
		}

		public MalformedStreamException(String s) {
			super(s);
		}
	}

	public class IllegalBoundaryException extends IOException {
		public IllegalBoundaryException() {
		}

		public IllegalBoundaryException(String s) {
			super(s);
		}

	}

	/**
	 * Index of the next unread byte in buffer; bytes before it are already consumed.
	 */
	private int position;
	/**
	 * Count of valid bytes in buffer; readByte sets it to -1 at end of stream just before
	 * throwing.
	 */
	private int bufLen;
	public static final int HEADER_SIZE_LIMIT = 10240;
	protected static final byte[] CRLF = { 13, 10 };
	protected static final byte[] BOUNDARY_PREFIX;
	protected static final byte[] HEADER_SEPARATOR = { 13, 10, 13, 10 };
	protected static final int DEFAULT_BUFSIZE = 4096;
	private byte[] boundary;
	private int boundaryLength;
	private InputStream input;
	private int bufSize;
	private byte buffer[];
	/**
	 * Bytes held back at each refill, one less than the full delimiter, so a delimiter split
	 * across two reads is still found after refilling.
	 */
	private int keepRegionLength;
	private String headerEncoding;

	public void setHeaderEncoding(String encoding) {
		headerEncoding = encoding;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(StringDecoder.decode(""));
		result.append(String.valueOf(boundary));
		result.append(StringDecoder.decode(""));
		result.append(bufSize);
		return result.toString();
	}

	/**
	 * Linear scan from position up to bufLen; returns the index or -1, never looking past the
	 * filled region.
	 */
	protected int findByte(byte byte_, int position) {
		for (int i = position; i < bufLen; i++)
			if (buffer[i] == byte_)
				return i;

		return -1;
	}

	public MultipartStream(InputStream input, byte boundary[])
			throws IOException {
		this(input, boundary, 4096);
	}

	public void setBoundary(byte boundary[]) throws IllegalBoundaryException {
		// The replacement must be exactly as long as the boundary given to the constructor,
		// because the delimiter array and keepRegionLength were sized from it.
		if (boundary.length != boundaryLength - 4)
			throw new IllegalBoundaryException(StringDecoder.decode(""));
		System.arraycopy(boundary, 0, this.boundary, 4, boundary.length);
	}

	/**
	 * Returns the buffer index where the whole delimiter starts, or -1 if it is not completely
	 * inside the filled region. Because the loop increments first after a match, the match index
	 * is first - 1.
	 */
	protected int findBoundary() {
		int match = 0;
		int maxpos = bufLen - boundaryLength;
		int first;
		for (first = position; first <= maxpos && match != boundaryLength; first++) {
			first = findByte(boundary[0], first);
			if (first == -1 || first > maxpos)
				return -1;
			for (match = 1; match < boundaryLength
					&& buffer[first + match] == boundary[match]; match++)
				;
		}
		if (match == boundaryLength)
			return first - 1;
		return -1;
	}

	public String readHeader() throws MalformedStreamException {
		int i = 0;
		byte b[] = new byte[1];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int size = 0;
		// i counts how many bytes of CR LF CR LF have matched in a row; any other byte resets it,
		// so only four consecutive separator bytes end the header.
		while (i < 4) {
			try {
				b[0] = readByte();
			} catch (IOException e) {
				throw new MalformedStreamException(StringDecoder.decode(""));
			}
			size++;
			if (b[0] == HEADER_SEPARATOR[i])
				i++;
			else
				i = 0;
			// Bytes beyond 10240 are still read and consumed but no longer stored, so an oversized
			// header is cut short rather than left in the stream.
			if (size <= 10240)
				baos.write(b[0]);
		}
		String headers = null;
		if (headerEncoding != null)
			try {
				headers = baos.toString(headerEncoding);
			} catch (UnsupportedEncodingException e) {
				headers = baos.toString();
			}
		else
			headers = baos.toString();
		return headers;
	}

	public MultipartStream(InputStream input, byte boundary[], int bufSize) {
		position = 0;
		bufLen = 0;
		this.input = input;
		this.bufSize = bufSize;
		buffer = new byte[bufSize];
		// Example: boundary "xyz" gives delimiter CR LF - - x y z, so boundaryLength is 7 and
		// keepRegionLength is 6.
		this.boundary = new byte[boundary.length + 4];
		boundaryLength = boundary.length + 4;
		keepRegionLength = boundary.length + 3;
		this.boundary[0] = 13;
		this.boundary[1] = 10;
		this.boundary[2] = 45;
		this.boundary[3] = 45;
		System.arraycopy(boundary, 0, this.boundary, 4, boundary.length);
	}

	public static boolean arrayEquals(byte a[], byte b[], int count) {
		for (int i = 0; i < count; i++)
			if (a[i] != b[i])
				return false;

		return true;
	}

	public long readBodyData(OutputStream output, FileUploadStatus status)
			throws MalformedStreamException, IOException {
		boolean done = false;
		long total = 0L;
		while (!done) {
			if (status.isCanceled())
				throw new IOException(StringDecoder.decode(""));
			int bytesRead = 0;
			int pos = findBoundary();
			if (pos != -1) {
				output.write(buffer, position, pos - position);
				total += pos - position;
				status.setBytesRead(total);
				position = pos;
				done = true;
			} else {
				int bytesToCopy;
				// With no delimiter in the buffer, everything except the last keepRegionLength
				// bytes is written out, because those could be the start of a delimiter. Example:
				// bufSize 4096, position 0, bufLen 4096 and keep 6 write 4090 bytes, move 6 to the
				// front and read up to 4090 more.
				if (bufLen - position > keepRegionLength)
					bytesToCopy = keepRegionLength;
				else
					bytesToCopy = bufLen - position;
				output.write(buffer, position, bufLen - position
						- bytesToCopy);
				total += bufLen - position - bytesToCopy;
				status.setBytesRead(total);
				System.arraycopy(buffer, bufLen - bytesToCopy, buffer, 0,
						bytesToCopy);
				position = 0;
				bytesRead = input.read(buffer, bytesToCopy, bufSize
						- bytesToCopy);
				// At end of stream the held-back bytes are written as well before throwing, so
				// output still receives every byte that was read.
				if (bytesRead == -1) {
					output.write(buffer, 0, bytesToCopy);
					output.flush();
					status.setBytesRead(total + bytesToCopy);
					throw new MalformedStreamException(StringDecoder.decode(""));
				}
				bufLen = bytesToCopy + bytesRead;
			}
		}
		output.flush();
		status.setBytesRead(total);
		return total;
	}

	public MultipartStream() {
	}

	/**
	 * Works like readBodyData without writing anywhere; the returned int is the count of bytes
	 * skipped.
	 */
	public int discardBodyData() throws MalformedStreamException, IOException {
		boolean done = false;
		int bytesRead = 0;
		int total = 0;
		for (; !done;) {
			bytesRead = 0;
			int pos = findBoundary();
			if (pos != -1) {
				total += pos - position;
				done = true;
				position = pos;
			} else {
				int bytesToCopy;
				if (bufLen - position > keepRegionLength)
					bytesToCopy = keepRegionLength;
				else
					bytesToCopy = bufLen - position;
				total += bufLen - position - bytesToCopy;
				System.arraycopy(buffer, bufLen - bytesToCopy, buffer, 0,
						bytesToCopy);
				position = 0;
				bytesRead = input.read(buffer, bytesToCopy, bufSize
						- bytesToCopy);
				if (bytesRead == -1) {
					total += bytesToCopy;
					throw new MalformedStreamException(
							StringDecoder.decode(""));
				}
				bufLen = bytesToCopy + bytesRead;
			}
		}
		return total;
	}

	public String getHeaderEncoding() {
		return headerEncoding;
	}

	public byte readByte() throws IOException {
		if (position == bufLen) {
			position = 0;
			bufLen = input.read(buffer, position, bufSize);
			if (bufLen == -1)
				throw new IOException(StringDecoder.decode(""));
		}
		return buffer[position++];
	}

	public boolean isNextBoundary() throws IOException {
		// Drops the leading CR LF from the delimiter so a boundary at the very start of the
		// stream, which has no preceding line break, can match. The finally block shifts the bytes
		// back and restores CR LF whether the search succeeds or fails.
		System.arraycopy(boundary, 2, boundary, 0, boundary.length - 2);
		boundaryLength = boundary.length - 2;
		try {
			discardBodyData();
			return readBoundary();
		} catch (MalformedStreamException e) {
			return false;
		} finally {
			System.arraycopy(boundary, 0, boundary, 2, boundary.length - 2);
			boundaryLength = boundary.length;
			boundary[0] = 13;
			boundary[1] = 10;
		}
	}

	public boolean readBoundary() throws MalformedStreamException {
		byte marker[] = new byte[2];
		// Skips the delimiter that findBoundary left at position. The next two bytes decide the
		// result: "--" marks the final boundary and gives false, CR LF means another part follows
		// and gives true.
		position += boundaryLength;
		try {
			marker[0] = readByte();
			marker[1] = readByte();
			if (arrayEquals(marker, BOUNDARY_PREFIX, 2))
				return false;
			if (arrayEquals(marker, CRLF, 2))
				return true;
			throw new MalformedStreamException(StringDecoder.decode(""));
		} catch (IOException e) {
			throw new MalformedStreamException(StringDecoder.decode(""));
		}
	}

	static {
		BOUNDARY_PREFIX = (new byte[] { 45, 45 });
	}
}
