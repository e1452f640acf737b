/*
 * Serves one client socket, reading header blocks, parsing the encapsulated request and response
 * sections and answering with framed replies, optionally after a virus scan of the carried body.
 * run opens the streams and calls serveRequests. For each request, serveRequests clears the
 * per-request buffers and lets readHeaderBlock and handleRequest parse the block and pick a
 * service. processRequest then reads the sections through computeOffsets and answers through
 * handleReqMod or handleRespMod. The four section buffers carry client data to the reply writers,
 * threatName and threatReport carry scan results to sendThreatReport, and connectionState decides
 * whether the connection waits for another request.
 */
package net.galvivio.icap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galvivio.av.windowsdefender.WindowsDefenderResponse;
import unnamed.StringDecoder;

public class IcapHandler implements Runnable {

	/**
	 * Lowercased path part of the request line, stored by the select methods; the handlers test
	 * its prefixes to choose between scanning, echoing sections or writing a threat report.
	 */
	private String serviceType = null;
	private static final String EMPTY_VALUE = "";
	private static final String BLANK_VALUE = "";
	private static final String NO_VALUE = "";

	/**
	 * Raw header values found by handleRequest; computeOffsets splits the first into section
	 * offsets, and copyChunkedBody parses the second as an int.
	 */
	private String encapsulatedHeader = null, contentLengthHeader = null;
	/**
	 * Per-request section buffers, recreated at the top of each serveRequests pass, filled by
	 * computeOffsets and read by the reply writers and scanners.
	 */
	private ByteArrayOutputStream requestHeaders = null, requestBody = null,
			responseHeaders = null, responseBody = null;
	/**
	 * Report lines written by a scanner when a threat is found; sendThreatReport picks its status
	 * line by whether this holds any bytes.
	 */
	private ByteArrayOutputStream threatReport = new ByteArrayOutputStream();
	private String threatName = null;

	private Socket clientSocket;
	private InputStream clientIn;
	private OutputStream clientOut;
	private String localHost;
	/**
	 * Stays null until handleRequest recognises a service; processRequest dispatches on it, and
	 * serveRequests ends the connection unless it equals the literal tested there.
	 */
	private String connectionState = null;

	public static void main(String[] argumentList) throws Exception {
		Launcher.main(argumentList);
	}

	/**
	 * Writes a status line, then the shared empty-body tail, for a service path handleOptions does
	 * not accept.
	 */
	private void sendUnsupported() throws IOException {
		clientOut.write(StringDecoder.decode("").getBytes());
		sendEmptyResponse();
	}

	/**
	 * Closing lines of a reply without a body: two fixed header lines and the blank CR LF line
	 * that ends the header block.
	 */
	private void sendEmptyResponse() throws IOException {
		clientOut.write(StringDecoder.decode("").getBytes());
		clientOut.write(StringDecoder.decode("").getBytes());
		clientOut.write("\r\n".getBytes());
	}

	private void sendServiceError() throws IOException {
		clientOut.write(StringDecoder.decode("").getBytes());
		sendEmptyResponse();
	}

	/**
	 * Builds the threat reply as a headers part and an optional single-chunk body, computes each
	 * part's offset for the leading section list, then writes that list, a blank line and the
	 * parts in order.
	 */
	private void sendThreatReport() throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		int position = 0;

		// the request parts stay empty; only the response part carries the report
		ByteArrayOutputStream requestHeaderPart = new ByteArrayOutputStream();
		ByteArrayOutputStream requestBodyPart = new ByteArrayOutputStream();
		ByteArrayOutputStream threatReportHeaders = new ByteArrayOutputStream();
		ByteArrayOutputStream threatReportBody = new ByteArrayOutputStream();

		// The status line depends only on whether a scanner filled threatReport, so a scan with no
		// finding still produces a full reply.
		if (threatReport.size() > 0) {
			threatReportHeaders.write(StringDecoder.decode("").getBytes());
		} else {
			threatReportHeaders.write(StringDecoder.decode("").getBytes());
		}
		threatReportHeaders.write(new StringBuilder(StringDecoder.decode("")).append(localHost).append("\r\n")
				.toString().getBytes());

		StringBuilder stringBuilder2 = new StringBuilder("");
		// Without a threat name no body is built, and the offset list below ends with a null-body
		// entry.
		if (threatName != null) {
			stringBuilder2.append(StringDecoder.decode("")).append(threatName).append("\n");
			threatReportHeaders.write(StringDecoder.decode("").getBytes());
			// The header carries the body length in decimal, while the chunk line below carries
			// the same count in hex. A 26-char body, for example, gives 26 here and "1a" as the
			// chunk size.
			threatReportHeaders.write(
					new StringBuilder(StringDecoder.decode("")).append(stringBuilder2.length()).append("\r\n").toString().getBytes());

			threatReportBody.write(
					new StringBuilder(String.valueOf(Integer.toHexString(stringBuilder2.length()))).append("\r\n").toString().getBytes());
			threatReportBody.write(stringBuilder2.toString().getBytes());
			threatReportBody.write("\r\n".getBytes());
		}

		threatReportHeaders.write(new StringBuilder(StringDecoder.decode("")).append(localHost).append("\r\n")
				.toString().getBytes());

		if (threatReport.size() > 0) {
			threatReportHeaders.write(threatReport.toByteArray());
		}

		// This CR LF closes the headers part and is written unconditionally, so
		// threatReportHeaders is never empty, and sendTerminator runs at the end of every call.
		threatReportHeaders.write("\r\n".getBytes());

		if (requestHeaderPart.size() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
			position += requestHeaderPart.size();
		}

		if (requestBodyPart.size() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
			position += requestBodyPart.size();
		}

		// Offsets accumulate in order. For example, with 150 bytes of headers, the headers entry
		// gets 0 and the body entry gets 150.
		if (threatReportHeaders.size() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
			position += threatReportHeaders.size();
		}

		if (threatReportBody.size() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
			position += threatReportBody.size();
		}

		// When there is no body part, a final entry marks where the body would start, so the
		// receiver knows no body follows.
		if (requestBodyPart.size() == 0 && threatReportBody.size() == 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
		}

		// The section list goes out before the blank line and the parts, and its offsets count
		// bytes from the first byte after that blank line.
		clientOut.write(new StringBuilder(StringDecoder.decode("")).append(stringBuilder).append("\r\n")
				.toString().getBytes());

		clientOut.write("\r\n".getBytes());

		boolean sendFinal = false;
		if (requestHeaderPart.size() > 0) {
			sendFinal = true;
			clientOut.write(requestHeaderPart.toByteArray());
		}
		if (requestBodyPart.size() > 0) {
			sendFinal = true;
			clientOut.write(requestBodyPart.toByteArray());
		}
		if (threatReportHeaders.size() > 0) {
			sendFinal = true;
			clientOut.write(threatReportHeaders.toByteArray());
		}
		if (threatReportBody.size() > 0) {
			sendFinal = true;
			clientOut.write(threatReportBody.toByteArray());
		}

		if (sendFinal) {
			sendTerminator();
		}
	}

	/**
	 * Writes a status line, then either the empty-body tail for a null message or a single-chunk
	 * body holding the message. serveRequests uses this to report an exception's message.
	 */
	private void sendPlainBody(String string) throws IOException {
		clientOut.write(StringDecoder.decode("").getBytes());

		if (string == null) {
			sendEmptyResponse();
		} else {
			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write("\r\n".getBytes());
			// The chunk size is the hex of the message length. For example, a 26-char message
			// gives the size line "1a".
			clientOut.write(new StringBuilder(String.valueOf(Integer.toHexString(string.length()))).append("\r\n")
					.toString().getBytes());
			clientOut.write(new StringBuilder(String.valueOf(string)).append("\r\n").toString().getBytes());
			sendTerminator();
		}
	}

	private void writeLine() throws IOException {
		clientOut.write(StringDecoder.decode("").getBytes());
		clientOut.write("\r\n".getBytes());
	}

	/**
	 * Same framing as sendPlainBody; handleRequest uses it to answer header blocks it rejects.
	 */
	private void sendBody(String string) throws IOException {
		clientOut.write(StringDecoder.decode("").getBytes());

		if (string == null) {
			sendEmptyResponse();
		} else {
			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write("\r\n".getBytes());
			clientOut.write(new StringBuilder(String.valueOf(Integer.toHexString(string.length()))).append("\r\n")
					.toString().getBytes());
			clientOut.write(new StringBuilder(String.valueOf(string)).append("\r\n").toString().getBytes());
			sendTerminator();
		}
	}

	private void sendTerminator() throws IOException {
		clientOut.write("".getBytes());
	}

	/**
	 * Accepts the path only if it starts with one of three service prefixes. On success it records
	 * serviceType and sets connectionState so processRequest handles the request; otherwise it
	 * writes a service error and leaves the state null.
	 */
	private void selectReqModService(String[] hostLine, String[] requestLine) throws Exception {
		String string = requestLine[1].toLowerCase();
		if (!string.startsWith(StringDecoder.decode("")) && !string.startsWith(StringDecoder.decode(""))
				&& !string.startsWith(StringDecoder.decode(""))) {
			sendServiceError();
		} else {
			serviceType = string;
			connectionState = "";
		}
	}

	/**
	 * Same as selectReqModService but with two accepted prefixes; the later dispatch happens in
	 * handleRespMod.
	 */
	private void selectRespModService(String[] hostLine, String[] requestLine) throws Exception {
		String string = requestLine[1].toLowerCase();
		if (!string.startsWith(StringDecoder.decode("")) && !string.startsWith(StringDecoder.decode(""))) {
			sendServiceError();
		} else {
			serviceType = string;
			connectionState = "";
		}
	}

	/**
	 * Answers the capability query immediately, with no section reading afterwards. The reply has
	 * a date line, a host line, one line chosen by the path prefix, a tag built from a random
	 * UUID, fixed header lines and a closing blank line.
	 */
	private void handleOptions(String[] hostLine, String[] requestLine) throws Exception {
		String string = requestLine[1].toLowerCase();
		if (!string.startsWith(StringDecoder.decode("")) && !string.startsWith(StringDecoder.decode(""))
				&& !string.startsWith(StringDecoder.decode(""))) {
			sendUnsupported();
		} else {
			String requestTimestamp = new SimpleDateFormat(StringDecoder.decode(""),
					Locale.US).format(new Date());

			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write(new StringBuilder(StringDecoder.decode("")).append(requestTimestamp).append("\r\n")
					.toString().getBytes());
			clientOut.write(new StringBuilder(StringDecoder.decode("")).append(localHost).append("\r\n")
					.toString().getBytes());

			if (string.startsWith(StringDecoder.decode(""))) {
				clientOut.write(StringDecoder.decode("").getBytes());
			} else if (string.startsWith(StringDecoder.decode(""))) {
				clientOut.write(StringDecoder.decode("").getBytes());
			} else if (string.startsWith(StringDecoder.decode(""))) {
				clientOut.write(StringDecoder.decode("").getBytes());
			}

			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write(new StringBuilder(StringDecoder.decode("")).append(UUID.randomUUID().toString())
					.append(StringDecoder.decode("")).toString()
					.getBytes());
			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write(StringDecoder.decode("")
					.getBytes());
			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write(StringDecoder.decode("").getBytes());
			clientOut.write("\r\n".getBytes());
			// Setting the state here lets serveRequests keep the connection for the next request,
			// while processRequest finds no handler for it.
			connectionState = "";
		}
	}

	/**
	 * Filling with -1 keeps a stale byte from pairing with the first byte read as a false CR LF.
	 */
	private static void resetArray(int[] intArray) {
		for (int index = 0; index < intArray.length; index++) {
			intArray[index] = -1;
		}
	}

	/**
	 * Slides the two-byte window; the last slot keeps its old value until the caller overwrites it
	 * with the new byte.
	 */
	private static void shiftArrayLeft(int[] intArray) {
		for (int index = 1; index < intArray.length; index++) {
			intArray[index - 1] = intArray[index];
		}
	}

	/**
	 * Parses chunked data byte by byte, keeping the last two bytes in intArray to spot CR LF. Hex
	 * size digits go into stringBuilder and the line so far into carriageReturnBuilder. Each
	 * chunk's payload is copied to outputStream and to the local buffer. Returns true when the
	 * line matches the end marker, and false when a size line holds no digits or after a chunk
	 * with a positive size.
	 */
	private boolean readChunks(OutputStream outputStream, int length) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		StringBuilder stringBuilder = new StringBuilder("");
		int[] intArray = new int[2];
		resetArray(intArray);
		StringBuilder carriageReturnBuilder = new StringBuilder("");

		while (true) {

			int nextByte = clientIn.read();
			shiftArrayLeft(intArray);
			intArray[1] = nextByte;

			// The bytes tested in the empty branches below, including CR, are kept on the line but
			// left out of the size digits.
			byteArrayOutputStream.write(nextByte);
			carriageReturnBuilder.append((char) nextByte);

			// extension characters and line breaks are not part of the chunk size
			if (nextByte == 59) {
			} else if (nextByte == 32) {
			} else if (nextByte == 105) {
			} else if (nextByte == 101 && carriageReturnBuilder.toString().equals(StringDecoder.decode(""))) {
			} else if (nextByte == 102 && carriageReturnBuilder.toString().equals(StringDecoder.decode(""))) {
			} else if (nextByte == 13) {
			} else
					if (intArray[0] == 13 && intArray[1] == 10) {
				// A line equal to the decoded end marker stops reading; a line starting with the
				// other decoded text is skipped without parsing a size.
				if (carriageReturnBuilder.toString().equals(StringDecoder.decode(""))) {
					break;
				} else if (carriageReturnBuilder.toString().startsWith(StringDecoder.decode(""))) {
				} else {
					if (stringBuilder.length() == 0) {
						return false;
					} else {
						// The size is hex: a size line "1a" copies 26 payload bytes. Digits that
						// are not hex make parseInt throw, and serveRequests answers that through
						// sendPlainBody.
						int intValue = Integer.parseInt(stringBuilder.toString(), 16);
						if (intValue > 0) {
							copyFromClient(intValue, outputStream, byteArrayOutputStream);
						}

						// Every chunk must be followed by CR LF; any other pair raises the
						// exception below.
						int lastNextByte = clientIn.read();
						int ch2 = clientIn.read();
						byteArrayOutputStream.write(lastNextByte);
						byteArrayOutputStream.write(ch2);
						if (lastNextByte == 13 && ch2 == 10) {
							// After a positive chunk the line is emptied, so the test below
							// returns false to the caller. After a zero-size chunk the CR LF pair
							// stays on the line, the digits are cleared and reading goes on.
							if (intValue > 0) {
								carriageReturnBuilder = new StringBuilder("");
							} else {
								carriageReturnBuilder.append((char) lastNextByte);
								carriageReturnBuilder.append((char) ch2);
							}

							if (!carriageReturnBuilder.toString().equals("")) {
								stringBuilder = new StringBuilder("");

							} else {
								return false;
							}

						} else {
							throw new Exception(StringDecoder.decode(""));
						}

					}
				}
			} else {
				// Any other byte, including an LF not preceded by CR, is taken as a size digit.
				stringBuilder.append((char) nextByte);
			}
		}

		return true;
	}

	/**
	 * With a parsable content-length header a first pass runs; if it returns false, a line is
	 * written and a second pass continues reading. Without the header only one pass runs.
	 */
	private void copyChunkedBody(OutputStream outputStream) throws Exception {
		boolean result = false;
		if (contentLengthHeader != null) {
			result = readChunks(outputStream, Integer.parseInt(contentLengthHeader));
			if (!result) {
				writeLine();
			}
		}
		if (!result) {
			readChunks(outputStream, -1);
		}
	}

	/**
	 * Turns the encapsulated header into byte counts and reads the sections in stream order:
	 * request headers, then response headers, then chunked body data for the last named section.
	 * processRequest only reaches this after handleRequest has seen the header, so the value is
	 * non-null here.
	 */
	private void computeOffsets() throws Exception {
		int requestHeaderLength = 0;
		int responseHeaderLength = 0;
		String previousSection = "";
		int previousOffset = 0;
		String separator = StringDecoder.decode("");
		String[] sections;
		int sectionCount = (sections = this.encapsulatedHeader.split(separator)).length;

		// a section's length is the distance from its offset to the next section's offset
		for (int index = 0; index < sectionCount; ++index) {
			// Each entry must be a name and an integer offset split by the decoded separator; a
			// missing offset or non-numeric text throws, and serveRequests reports the exception.
			String section = sections[index];
			String[] parts = section.split(StringDecoder.decode(""));
			String sectionName = parts[0].trim();
			int offset = Integer.parseInt(parts[1].trim());
			// A length belongs to the previous entry. For example, with entries at offsets 0, 120
			// and 300, the first entry's length is 120 and the second's is 180.
			if (previousSection.equals(StringDecoder.decode(""))) {
				requestHeaderLength = offset - previousOffset;
			} else if (previousSection.equals(StringDecoder.decode(""))) {
				responseHeaderLength = offset - previousOffset;
			}

			previousSection = sectionName;
			previousOffset = offset;
		}

		// Request headers are read before response headers because they come first on the wire,
		// and both must be consumed before any body chunks.
		if (requestHeaderLength > 0) {
			this.copyFromClient(requestHeaderLength, this.requestHeaders);
		}

		if (responseHeaderLength > 0) {
			this.copyFromClient(responseHeaderLength, this.responseHeaders);
		}

		// The last entry has no following offset, so it gets no length and instead names the body
		// to read as chunks.
		String lastSection = previousSection;
		if (StringDecoder.decode("").equals(previousSection)) {
			this.copyChunkedBody(this.requestBody);
		}

		if (StringDecoder.decode("").equals(lastSection)) {
			this.copyChunkedBody(this.responseBody);
		}

	}

	/**
	 * Reads exactly length bytes in slices of up to 8192 and writes each slice to every target.
	 * For example, 20000 bytes arrive as 8192, 8192 and 3616 at most per read. A zero length reads
	 * nothing; a negative length fails when the buffer is allocated.
	 */
	private void copyFromClient(int length, OutputStream... targets) throws IOException {
		byte[] buffer = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int count = clientIn.read(buffer, 0, Math.min(remaining, buffer.length));
			// An early end of stream raises EOFException, an IOException, which makes
			// serveRequests close the connection.
			if (count == -1) {
				throw new EOFException();
			}
			for (OutputStream target : targets) {
				target.write(buffer, 0, count);
			}
			remaining -= count;
		}
	}

	/**
	 * Gathers up to aByteArray.length bytes in passes sized by available(), then copies the
	 * collected bytes into aByteArray through a ByteArrayInputStream.
	 */
	private void readFully(byte[] aByteArray) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int remaining = aByteArray.length;

		for (int pending = remaining; pending > 0; pending = remaining) {
			int count = clientIn.available();
			if (pending <= count) {
				count = pending;
			}

			byte[] part = new byte[count];
			clientIn.read(part);
			byteArrayOutputStream.write(part);
			remaining -= count;
		}

		new ByteArrayInputStream(byteArrayOutputStream.toByteArray()).read(aByteArray);
	}

	/**
	 * Writes a reply whose body is a single chunk made of eight fixed fragments around localHost.
	 * A headers part carries the given timestamp, the host and the body's char length, and the
	 * leading section line gives the headers part's length as the body offset.
	 */
	private void writeEncapsulatedReply(String string) throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append(StringDecoder.decode("")).toString())
				.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append(StringDecoder.decode("")).toString())
				.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append(StringDecoder.decode("")).toString())
				.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append(StringDecoder.decode("")).toString())
				.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append(StringDecoder.decode("")).toString())
				.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append(StringDecoder.decode("")).toString())
				.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append(StringDecoder.decode("")).toString())
				.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append(StringDecoder.decode("")).toString())
				.append("\r\n");
		// Chunk framing: the hex size of the body, CR LF, then the body. For example, a 200-char
		// body gets the size line "c8".
		StringBuilder stringBuilder2 = new StringBuilder()
				.insert(0, Integer.toHexString(stringBuilder.length())).append("\r\n")
				.append(stringBuilder);

		StringBuilder stringBuilder3 = new StringBuilder();
		stringBuilder3.append(StringDecoder.decode(""));
		stringBuilder3.append(new StringBuilder(StringDecoder.decode("")).append(string)
				.append("\r\n").toString());
		stringBuilder3.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append("\r\n").toString());
		stringBuilder3.append(StringDecoder.decode(""));
		stringBuilder3.append(new StringBuilder(StringDecoder.decode("")).append(stringBuilder.length())
				.append("\r\n").toString());
		stringBuilder3.append(new StringBuilder(StringDecoder.decode("")).append(localHost)
				.append("\r\n").toString());
		stringBuilder3.append("\r\n");

		clientOut.write(new StringBuilder(StringDecoder.decode(""))
				.append(stringBuilder3.length()).append("\r\n").toString().getBytes());
		clientOut.write("\r\n".getBytes());
		clientOut.write(stringBuilder3.toString().getBytes());
		clientOut.write(stringBuilder2.toString().getBytes());
	}

	/**
	 * Echoes the sections read by computeOffsets, with offsets computed in the same order the
	 * parts are written afterwards. Each non-empty body is rewrapped as one chunk.
	 */
	private void sendModifiedSections() throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		int position = 0;

		if (requestHeaders.size() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
			position += requestHeaders.size();
		}

		// A body's offset advance counts the chunk framing. For example, a 300-byte body becomes
		// "12c" plus CR LF, the data and CR LF, which is 5 + 300 + 2 = 307 bytes.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		if (requestBody.size() > 0) {
			byteArrayOutputStream.write(
					new StringBuilder(String.valueOf(Integer.toHexString(requestBody.size()))).append("\r\n").toString().getBytes());
			byteArrayOutputStream.write(requestBody.toByteArray());
			byteArrayOutputStream.write("\r\n".getBytes());

			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
			position += byteArrayOutputStream.size();
		}

		if (responseHeaders.size() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
			position += responseHeaders.size();
		}

		ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
		if (responseBody.size() > 0) {
			byteArrayOutputStream2.write(
					new StringBuilder(String.valueOf(Integer.toHexString(responseBody.size()))).append("\r\n").toString().getBytes());
			byteArrayOutputStream2.write(responseBody.toByteArray());
			byteArrayOutputStream2.write("\r\n".getBytes());

			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
			position += byteArrayOutputStream2.size();
		}

		// With neither body present, a closing entry at the end offset marks that no body follows
		// the headers.
		if (requestBody.size() == 0 && responseBody.size() == 0) {

			if (stringBuilder.length() > 0) {
				stringBuilder.append("");
			}
			stringBuilder.append(StringDecoder.decode("")).append(position);
		}

		clientOut.write(new StringBuilder(StringDecoder.decode("")).append(stringBuilder).append("\r\n")
				.toString().getBytes());

		clientOut.write("\r\n".getBytes());

		boolean foundModifiedSet = false;

		if (requestHeaders.size() > 0) {
			foundModifiedSet = true;
			clientOut.write(requestHeaders.toByteArray());
		}

		if (byteArrayOutputStream.size() > 0) {
			foundModifiedSet = true;
			clientOut.write(byteArrayOutputStream.toByteArray());
		}

		if (responseHeaders.size() > 0) {
			foundModifiedSet = true;
			clientOut.write(responseHeaders.toByteArray());
		}

		if (byteArrayOutputStream2.size() > 0) {
			foundModifiedSet = true;
			clientOut.write(byteArrayOutputStream2.toByteArray());
		}

		// The terminator is written only if at least one part was sent.
		if (foundModifiedSet) {
			sendTerminator();
		}
	}

	/**
	 * Picks the scanner from a system property. If the property is missing, toLowerCase throws
	 * NullPointerException, which serveRequests reports through sendPlainBody.
	 */
	private void dispatchScan() throws Exception {
		if (System.getProperty(StringDecoder.decode("")).toLowerCase().contains("")) {
			scanWithDefender();
		} else {
			scanWithClamAv();
		}
	}

	/**
	 * Scans the request body if it has bytes, otherwise the response body. When both are empty
	 * nothing is scanned and no report is written.
	 */
	private void scanWithDefender() throws Exception {
		net.galvivio.av.windowsdefender.WindowsDefenderScanner av = new net.galvivio.av.windowsdefender.WindowsDefenderScanner();
		WindowsDefenderResponse result = null;
		if (requestBody.size() > 0) {
			result = av.scan(requestBody.toByteArray());
		} else if (responseBody.size() > 0) {
			result = av.scan(responseBody.toByteArray());
		}
		if (result == null) {
			return;
		}
		Iterator<String> iter = result.getThreatList().iterator();
		// Only the first listed threat is recorded; its name goes to threatName and three report
		// lines go to threatReport for sendThreatReport.
		if (iter.hasNext()) {
			threatName = iter.next();
			threatReport.write(new StringBuilder(StringDecoder.decode("")).append(threatName)
					.append("\r\n").toString().getBytes());
			threatReport.write(StringDecoder.decode("").getBytes());
			threatReport.write(StringDecoder.decode("").getBytes());
		}
	}

	/**
	 * Same choice of body as scanWithDefender; a result without a threat name leaves threatName
	 * null and threatReport empty.
	 */
	private void scanWithClamAv() throws Exception {
		net.galvivio.av.clamav.ClamAvScanner av = new net.galvivio.av.clamav.ClamAvScanner();
		net.galvivio.av.clamav.ClamAvResult result = null;
		if (requestBody.size() > 0) {
			result = av.scan(requestBody.toByteArray());
		} else if (responseBody.size() > 0) {
			result = av.scan(responseBody.toByteArray());
		}
		if (result != null && result.getThreatName() != null) {
			threatName = result.getThreatName();
			threatReport.write(new StringBuilder(StringDecoder.decode("")).append(threatName)
					.append("\r\n").toString().getBytes());
			threatReport.write(StringDecoder.decode("").getBytes());
			threatReport.write(StringDecoder.decode("").getBytes());
		}
	}

	/**
	 * Scans first when the service prefix asks for it, so threatName and threatReport are ready
	 * before the status line and the reply sections are written.
	 */
	private void handleReqMod() throws Exception {
		if (serviceType.startsWith(StringDecoder.decode(""))) {
			dispatchScan();
		}

		String requestTimestamp = new SimpleDateFormat(StringDecoder.decode(""),
				Locale.US).format(new Date());

		// The status line is chosen by the service and whether a request body was read; the date,
		// host and two fixed lines follow for every service.
		if (serviceType.startsWith(StringDecoder.decode("")) && requestBody.size() == 0) {
			clientOut.write(StringDecoder.decode("").getBytes());
		} else {
			clientOut.write(StringDecoder.decode("").getBytes());
		}

		clientOut.write(new StringBuilder(StringDecoder.decode("")).append(requestTimestamp).append("\r\n")
				.toString().getBytes());
		clientOut.write(new StringBuilder(StringDecoder.decode("")).append(localHost).append("\r\n")
				.toString().getBytes());
		clientOut.write(StringDecoder.decode("").getBytes());
		clientOut.write(StringDecoder.decode("").getBytes());

		if (serviceType.startsWith(StringDecoder.decode(""))) {
			sendModifiedSections();
		} else if (serviceType.startsWith(StringDecoder.decode(""))) {
			sendThreatReport();
		}
	}

	/**
	 * Like handleReqMod but keyed on the response body, with a third reply form: the fixed body
	 * from writeEncapsulatedReply, which reuses the same timestamp.
	 */
	private void handleRespMod() throws Exception {
		if (serviceType.startsWith(StringDecoder.decode(""))) {
			dispatchScan();
		}

		String requestTimestamp = new SimpleDateFormat(StringDecoder.decode(""),
				Locale.US).format(new Date());

		if (serviceType.startsWith(StringDecoder.decode("")) && responseBody.size() == 0) {
			clientOut.write(StringDecoder.decode("").getBytes());
		} else {
			clientOut.write(StringDecoder.decode("").getBytes());
		}

		clientOut.write(new StringBuilder(StringDecoder.decode("")).append(requestTimestamp).append("\r\n")
				.toString().getBytes());
		clientOut.write(new StringBuilder(StringDecoder.decode("")).append(localHost).append("\r\n")
				.toString().getBytes());
		clientOut.write(StringDecoder.decode("")
				.getBytes());
		clientOut.write(StringDecoder.decode("").getBytes());

		if (serviceType.startsWith(StringDecoder.decode(""))) {
			writeEncapsulatedReply(requestTimestamp);
		} else if (serviceType.startsWith(StringDecoder.decode(""))) {
			sendModifiedSections();
		} else if (serviceType.startsWith(StringDecoder.decode(""))) {
			sendThreatReport();
		}
	}

	/**
	 * Validates a complete header block and, if it is valid, selects the service. Rejections write
	 * a reply and leave connectionState null, so serveRequests ends the connection after them.
	 */
	private void handleRequest(byte[] buffer) throws Exception {
		String[] stringArray;
		if ((stringArray = new String(buffer).split(StringDecoder.decode(""))).length == 0) {
			sendBody(StringDecoder.decode(""));
		} else {
			String requestLine;
			String string2;

			if (!(string2 = (requestLine = stringArray[0]).toUpperCase()).startsWith("")
					&& !string2.startsWith("") && !string2.startsWith("")) {
				sendServiceError();
			} else {
				String[] requestLineParts;
				String[] requestLineDetails;
				// A request line must have a known method, exactly three space-split fields and a
				// path that parseRequestLine accepts; each failure gets its own body.
				if (!string2.startsWith(StringDecoder.decode("")) && !string2.startsWith(StringDecoder.decode(""))
						&& !string2.startsWith(StringDecoder.decode(""))) {
					sendBody(StringDecoder.decode(""));
				} else if ((requestLineParts = requestLine.split(StringDecoder.decode(""))).length != 3) {
					sendBody(StringDecoder.decode(""));
				} else if ((requestLineDetails = parseRequestLine(requestLineParts[1])) == null) {
					sendBody(StringDecoder.decode(""));
				} else {
					for (int i = 1; i < stringArray.length; ++i) {
						String header = stringArray[i];
						// Header values are everything after the first character with code 58,
						// trimmed. A later matching line overrides an earlier one.
						if (header.toLowerCase().startsWith(StringDecoder.decode(""))) {
							encapsulatedHeader = header.substring(header.indexOf(58) + 1).trim();
						} else if (header.toLowerCase().startsWith(StringDecoder.decode(""))) {
							contentLengthHeader = header.substring(header.indexOf(58) + 1).trim();
						}
					}

					if (encapsulatedHeader == null) {
						sendBody(StringDecoder.decode(""));
					} else {
						// The content length is checked here so that copyChunkedBody can parse it
						// later without failing.
						if (contentLengthHeader != null) {
							try {
								Integer.parseInt(contentLengthHeader);
							} catch (NumberFormatException e) {
								sendBody(StringDecoder.decode(""));
								return;
							}
						}

						// The capability query is answered at once; the other two methods only
						// record the service for processRequest.
						if (string2.startsWith("")) {
							handleOptions(stringArray, requestLineDetails);
						} else if (string2.startsWith("")) {
							selectRespModService(stringArray, requestLineDetails);
						} else if (string2.startsWith("")) {
							selectReqModService(stringArray, requestLineDetails);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads byte by byte until the block ends with CR LF CR LF, then hands the whole block to
	 * handleRequest. An end of stream before that returns with connectionState still null, which
	 * closes the connection.
	 */
	private void readHeaderBlock() throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		while (true) {
			int nextByte = clientIn.read();
			if (nextByte == -1) {
				return;
			}

			byteArrayOutputStream.write(nextByte);
			byte[] buffer = byteArrayOutputStream.toByteArray();
			// Only the last four bytes are compared, so the block is cut at the first blank line
			// and the sections after it stay unread for computeOffsets.
			if (buffer.length >= 4 && buffer[buffer.length - 4] == 13 && buffer[buffer.length - 3] == 10
					&& buffer[buffer.length - 2] == 13 && buffer[buffer.length - 1] == 10) {

				handleRequest(buffer);
				return;
			}
		}
	}

	/**
	 * The sections must be read before either handler runs, because the handlers and the scanners
	 * read the filled buffers.
	 */
	private void processRequest() throws Exception {
		computeOffsets();

		if ("".equals(connectionState)) {
			handleReqMod();
		} else if ("".equals(connectionState)) {
			handleRespMod();
		}

	}

	/**
	 * Serves requests on one connection until an IOException occurs or a request leaves
	 * connectionState different from the tested literal. The buffers, threat data and state are
	 * rebuilt each pass so that nothing leaks between requests.
	 */
	private void serveRequests() throws IOException {
		while (true) {
			requestHeaders = new ByteArrayOutputStream();
			requestBody = new ByteArrayOutputStream();
			responseHeaders = new ByteArrayOutputStream();
			responseBody = new ByteArrayOutputStream();
			threatReport = new ByteArrayOutputStream();
			threatName = null;
			connectionState = null;

			try {
				readHeaderBlock();

				if (connectionState != null) {
					processRequest();
				}

				clientOut.flush();
			} catch (IOException ex) {
				// A stream failure ends the loop, because nothing more can be read or written on
				// this connection.
				ex.printStackTrace();
				break;
			} catch (Exception ex) {
				// Any other failure is reported to the client with the exception message; a null
				// message produces the empty-body reply.
				sendPlainBody(ex.getMessage());
			}

			if (!"".equals(connectionState)) {
				break;
			}
		}

	}

	/**
	 * Matches the request path against the decoded pattern and returns its first group plus the
	 * second group without its first character, or an empty second value when the pattern has one
	 * group. A non-matching path gives null.
	 */
	private String[] parseRequestLine(String requestLine) {
		Pattern pattern = Pattern.compile(StringDecoder.decode(""));
		Matcher matcher;
		if (!(matcher = pattern.matcher(requestLine)).matches()) {
			return null;
		} else if (matcher.groupCount() > 1) {
			return new String[] { matcher.group(1), matcher.group(2).substring(1) };
		} else {
			return new String[] { matcher.group(1), "" };
		}
	}

	private void logWarning(String message) {
		Logger.getGlobal().warning(message);
	}

	/**
	 * Resolves the local host name once; the reply writers put it in their host lines. If the
	 * lookup fails, a warning is logged and a fixed fallback is used.
	 */
	public IcapHandler(Socket clientSocket) {
		this.clientSocket = clientSocket;
		try {
			localHost = Inet4Address.getLocalHost().getHostName();
		} catch (IOException e) {
			logWarning(
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			localHost = "";
		}
	}

	/**
	 * Closes the streams after serveRequests returns. The socket close runs in its own try, so it
	 * still happens when opening or serving the streams failed.
	 */
	@Override
	public void run() {
		try {
			clientIn = clientSocket.getInputStream();
			clientOut = clientSocket.getOutputStream();
			serveRequests();

			clientOut.close();
			clientIn.close();
		} catch (IOException e) {
			logWarning(
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		try {
			clientSocket.close();
		} catch (IOException e) {
			logWarning(
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
}
