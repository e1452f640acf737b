/*
 * Streams a byte array to clamd over a new socket for each call and turns the reply into a
 * ClamAvResult. Any reply other than a found threat or OK throws IOException.
 */
package net.galvivio.av.clamav;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Scans data with a ClamAV daemon through its INSTREAM command. The daemon's address is read from
 * the system properties clamd.host and clamd.port (localhost and 3310 by default).
 */
public class ClamAvScanner {

	private static final int CHUNK_SIZE = 64 * 1024;

	private final String host = System.getProperty("clamd.host", "localhost");
	private final int port = Integer.getInteger("clamd.port", 3310);

	public ClamAvResult scan(byte[] data) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The z prefix selects the NUL-terminated form of both the command and the reply.
			out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
			for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
				int length = Math.min(CHUNK_SIZE, data.length - offset);
				// Each chunk is a four-byte big-endian length followed by that many bytes; empty
				// data sends no chunk at all.
				out.writeInt(length);
				out.write(data, offset, length);
			}
			// A zero length marks the end of the stream.
			out.writeInt(0);
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// Reads until the terminating NUL or the end of the stream; a reply such as "stream: X
			// FOUND" gives the threat "X".
			for (int next = in.read(); next > 0; next = in.read()) {
				reply.write(next);
			}
			String answer = reply.toString(StandardCharsets.US_ASCII.name()).trim();
			if (answer.endsWith("FOUND")) {
				String threat = answer.substring(answer.indexOf(':') + 1, answer.length() - "FOUND".length());
				return new ClamAvResult(threat.trim());
			}
			if (!answer.endsWith("OK")) {
				throw new IOException("clamd: " + answer);
			}
			return new ClamAvResult(null);
		}
	}
}
