package com.velronia.util;

import com.velronia.delta.DeltaCodec;
import com.velronia.core.error.ProcessingException;
import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper routines built on top of the byte converters for reading/writing primitive values and strings
 * directly from/to byte streams.
 */
public class StreamCodec {
	/**
	 * Writes a long value to the output stream.
	 */
	public static void writeLong(OutputStream out, long value) throws IOException {
		out.write(ByteConversions.longToBytes(value));
	}

	/**
	 * Writes a string to the output stream as an integer length prefix followed by the string's UTF-8
	 * encoded bytes.
	 */
	public static void writeString(OutputStream out, String value) throws IOException {
		byte[] encoded = value.getBytes("UTF-8");
		writeInt(out, encoded.length);
		out.write(encoded);
	}
	/**
	 * Reads an int value from the stream.
	 */
	public static int readInt(InputStream in) throws ProcessingException, IOException {
		return new DeltaCodec().readInt32(in);
	}
	
	/**
	 * Reads a string written by writeString: an integer length followed by that many UTF-8 encoded bytes.
	 */
	public static String readString(InputStream in) throws IOException, ProcessingException {
		
		int length = readInt(in);
		if (length < 0) {
			throw new ProcessingException("Invalid string length: " + length);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
	
		int i = 0;
		for (; i < length; i++) {
			int b = in.read();
			if (b == -1) {
				throw new ProcessingException(StringDecoder.decode("") + length + StringDecoder.decode("") + (i + 1));
			}
			data.write(b);
		}
		return new String(data.toByteArray(), "UTF-8");
	}
	
	public static long readLong(InputStream in) throws ProcessingException, IOException {
		return new DeltaCodec().readLong64(in);
	}
	/**
	 * Writes an int value to the output stream.
	 */
	public static void writeInt(OutputStream out, int value) throws IOException {
		out.write(ByteConversions.intToBytes(value));
	}
}
