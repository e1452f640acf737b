package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * Stream Input Output Routines
 */
public class StreamIo {
	/**
	 * Read Integer from InputStream
	 * @param is Input stream
	 * @return integer
	 * @throws VelroniaException 
	 */
	public static int readInt(InputStream is) throws VelroniaException, IOException {
		DeltaEncoder enc = new DeltaEncoder();
		return enc.readInt(is);
	}

	/**
	 * Read long from InputStream
	 * @param is Input stream
	 * @return long
	 * @throws VelroniaException 
	 */
	public static long readLong(InputStream is) throws VelroniaException, IOException {
		DeltaEncoder enc = new DeltaEncoder();
		return enc.readLong(is);
	}
	
	/**
	 * Write an Integer to an OutputStream
	 * @param os OutputStream
	 * @param i Integer to write
	 */
	public static void writeInt(OutputStream os, int i) throws IOException {
		byte b[] = ByteConverter.toBytes(i);
		os.write(b);
	}
	
	/**
	 * Write a Long to an OutputStream
	 * @param os OutputStream
	 * @param l Long to write
	 */
	public static void writeLong(OutputStream os, long l) throws IOException {
		byte b[] = ByteConverter.toBytes(l);
		os.write(b);
	}
	
	/**
	 * Write a String to an OutputStream
	 * @param os OutputStream
	 * @param s String to write
	 */
	public static void writeString(OutputStream os, String s) throws IOException {
		byte b[] = s.getBytes("UTF-8");
		writeInt(os, b.length);
		os.write(b);
	}
	
	/**
	 * Read a String from an InputStream
	 * @param is InputStream
	 * @return String
	 */
	public static String readString(InputStream is) throws IOException, VelroniaException {
		int len = readInt(is);
		if (len < 0) {
			throw new VelroniaException("Invalid string length: " + len);
		}
		// Grow the buffer as bytes arrive instead of allocating the declared length up front
		ByteArrayOutputStream b = new ByteArrayOutputStream(Math.min(len, 8192));
		int bytesRead = 0;
		int b1 ;
		while ( bytesRead < len) {
			if ( (b1 = is.read()) == -1) {
				throw new VelroniaException(StringDecoder.decode("") + len + StringDecoder.decode("") + ( bytesRead + 1));
			}
			b.write(b1);
			bytesRead++;
		}
		return new String(b.toByteArray(), "UTF-8");
	}
}
