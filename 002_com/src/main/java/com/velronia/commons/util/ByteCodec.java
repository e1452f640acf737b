/*
 * Converts between raw bytes and a six-bit character alphabet, and rewrites a file in place in
 * either direction from the command line. The static block fills DECODE_TABLE once, so decode can
 * map each alphabet character to its 6-bit value and skip every other character. Encode looks its
 * characters up in ENCODE_TABLE. main reads the whole file through readChars or readBytes,
 * converts it, and writes the result back over the same file. encodeToFile, encodeFile and
 * splitFile pass file bytes to Base64Codec and FileUtil2 instead.
 */
package com.velronia.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import com.velronia.commons.util.net.util.Base64Codec;

import unnamed.StringDecoder;

public class ByteCodec {
	/**
	 * Indexed by character code 0 to 255. A value of -1 marks a character outside the alphabet,
	 * which decode ignores.
	 */
	private static byte[] DECODE_TABLE = new byte[256];
	private static char[] ENCODE_TABLE = StringDecoder.B("").toCharArray();

	static {
	    // Every slot starts at -1, so any character not assigned below is rejected.
	    for (int i = 0; i < DECODE_TABLE.length; i++) {
	      DECODE_TABLE[i] = -1;
	    }
	    for (int i = 'A'; i <= 'Z'; i++) {
	      // Upper case maps to 0 to 25, lower case to 26 to 51 and digits to 52 to 61. For
	      // example, 'c' gives 26 + 2 = 28.
	      DECODE_TABLE[i] = (byte) (0 + (i - 'A'));
	    }
	    for (int i = 'a'; i <= 'z'; i++) {
	      DECODE_TABLE[i] = (byte) (26 + (i - 'a'));
	    }
	    for (int i = '0'; i <= '9'; i++) {
	      DECODE_TABLE[i] = (byte) (52 + (i - '0'));
	    }
	    DECODE_TABLE['+'] = 62;
	    DECODE_TABLE['/'] = 63;
	}

	/**
	 * Works in two passes: the first counts valid characters to size the output exactly, and the
	 * second packs 6 bits per valid character into bytes.
	 */
	public static byte[] decode(char[] base64Data) {
		// Count the characters that belong to the alphabet
		int n = base64Data.length;
		for (int i = 0; i < base64Data.length; i++) {
			if (base64Data[i] > 255 || DECODE_TABLE[base64Data[i]] < 0) {
				--n;
			}
		}
		// Compute the byte length
		int byteLength = (n / 4) * 3;
		// Leftover characters hold partial groups: 3 of them carry 18 bits, which is two whole
		// bytes, and 2 carry one byte. For example, n = 10 gives 2*3 + 1 = 7 bytes.
		if (n % 4 == 3) {
			byteLength += 2;
		}
		if (n % 4 == 2) {
			byteLength += 1;
		}
		byte[] out = new byte[byteLength];
		// Begin decoding
		int outCount = 0;
		int cache = 0;
		int nbits = 0;
		for (int i = 0; i < base64Data.length; i++) {
			byte b = base64Data[i] > 255 ? -1 : DECODE_TABLE[base64Data[i]];
			if (b < 0) {
				continue; // skip non-valids
			}
			// Bits collect at the low end of cache. Once 8 or more are pending, the top 8 are
			// emitted and nbits keeps the count still pending; older bits shift out harmlessly
			// because only the low 14 bits are ever read.
			cache = (cache << 6) | b;
			nbits += 6;
			if (nbits >= 8) {
				nbits -= 8;
				out[outCount++] = (byte) ((cache >> nbits) & 0xff);
			}
		}
		// Checks the size computed from n against the bytes actually produced. It is raised as an
		// Error, which the catch (Exception) blocks in this class do not intercept.
		if (outCount != out.length) {
			throw new Error(new StringBuilder(StringDecoder.B("")).append(outCount)
					.append(StringDecoder.B("")).append(out.length).append(StringDecoder.B("")).toString());
		}
		return out;
	}
	
	/**
	 * Overwrites the file using FileWriter's default character encoding. Failures are printed and
	 * swallowed, so the caller cannot tell whether anything was written.
	 */
	private static void writeChars(File outputFile, char[] targetByteArray)
	{
		try
		{
			FileWriter fw = new FileWriter(outputFile);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(targetByteArray);
			bw.close();
		}
		catch (Exception e) { e.printStackTrace();}
	}	

	/**
	 * Returns whatever was read before any failure, so a missing file yields an empty array rather
	 * than an exception.
	 */
	private static char[] readChars(File fromThisFile)
	{
		CharArrayWriter outStream = new CharArrayWriter();
		char[] buf = new char[8*2048];
		int len;
		try
		{
			FileReader fr = new FileReader(fromThisFile);
			BufferedReader in = new BufferedReader(fr);
			while ((len = in.read(buf)) != -1)
			{
				if (len>0)
					outStream.write(buf, 0, len);
			}
			in.close();
		}
		catch (Exception e) { e.printStackTrace();}
		return outStream.toCharArray();
	}
	
	/**
	 * Either of two flags, matched without regard to case, selects decoding. The last argument is
	 * always the file path, and that file is overwritten with the converted content.
	 */
	public static void main(String[] args)
	{
		boolean decoding		= false;
		
		if (args.length == 0)
		{
			System.out.println(StringDecoder.B(""));
			System.exit(0);
		}
				
		for (int i=0; i<args.length; i++)
		{
			if (StringDecoder.B("").equalsIgnoreCase(args[i]))
				decoding = true;
			else if (StringDecoder.B("").equalsIgnoreCase(args[i]))
				decoding = true;
		}
		
		String filePath = args[args.length - 1];
		
		File targetFile = new File(filePath);
		if (!targetFile.exists())
		{
			System.out.println(new StringBuilder(StringDecoder.B("")).append(filePath).append(StringDecoder.B("")).toString());
			System.exit(0);
		}

		if (decoding)
			writeBytes(targetFile, decode(readChars(targetFile)));
		else
			writeChars(targetFile, encode(readBytes(targetFile)));		
	}

	public static char[] encode(byte[] data) {
		// Every 3 input bytes become 4 chars, rounding up: 4 bytes give ((4+2)/3)*4 = 8 chars.
		char[] out = new char[((data.length + 2) / 3) * 4];
		for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
  		        boolean quad = false;
			boolean trip = false;
			int val = (0xFF & (int) data[i]);
			val <<= 8;
			if ((i + 1) < data.length) {
				val |= (0xFF & (int) data[i + 1]);
				trip = true;
			}
			val <<= 8;
			if ((i + 2) < data.length) {
				val |= (0xFF & (int) data[i + 2]);
				quad = true;
			}
			// Index 64 fills positions past the end of the data, so ENCODE_TABLE needs at least 65
			// entries. For example, a final lone byte fills two chars from its bits and two with
			// entry 64.
			out[index+3] = ENCODE_TABLE[(quad? (val & 0x3F): 64)];
			val >>= 6;
			out[index+2] = ENCODE_TABLE[(trip? (val & 0x3F): 64)];
			val >>= 6;
			out[index+1] = ENCODE_TABLE[val & 0x3F];
			val >>= 6;
			out[index+0] = ENCODE_TABLE[val & 0x3F];
		}
		return out;
	}
	
	public static void encodeToFile(File inputFile, File outputFile)
	{
		FileUtil2.writeFile(outputFile, Base64Codec.encodeBytes(readBytes(inputFile)));
	}

	/**
	 * A missing file gives an empty string; otherwise the whole file is held in memory and encoded
	 * with this class's own table.
	 */
	public static String readFileAsBase64(File fileToRead) {
		if (!fileToRead.exists())
			return "";
		char[] tempArr = encode(readBytes(fileToRead));

		return new String(tempArr);
	}	
	
	/**
	 *  Splits a file into several files, each will be 'sizeOfSegmentInBytes' long
	 *  the suffix of each file will be a number starting with 1.
	 *  Each piece is encoded before it is written.
	 *  
	 * @param targetFile			must be prefix
	 * @return							The number of files created
	 * @throws IOException
	 */
	public static long splitFile(File sourceFile, File targetFile, int sizeOfSegmentInBytes) throws IOException
	{
		// Determine how many files will be created
		long numFilesCreated = sourceFile.length() / sizeOfSegmentInBytes; // division without remainder
		// The remainder sizes the last piece: 10 bytes with segment size 4 give 2 full pieces plus
		// one of 2 bytes, so 3 files.
		int nextChunkLength = (int) (sourceFile.length() % sizeOfSegmentInBytes);
		
		if (nextChunkLength > 0)
			numFilesCreated += 1; // this will be the next remainder
		
		// Now read the file
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile));
		
		// i is incremented before the name is built, so pieces are numbered from 1. offset stays 0
		// because each piece reads into a fresh array.
		for (int i=0, offset = 0, numBytesToWrite = sizeOfSegmentInBytes; i<numFilesCreated; )
		{
			if ((i+1) == numFilesCreated && nextChunkLength > 0)
				numBytesToWrite = nextChunkLength;
			
			byte[] bytes = new byte[numBytesToWrite];

			bis.read(bytes, offset, numBytesToWrite);
			byte[] targetByteArray_64 = Base64Codec.encode(bytes, true);
			++i;
			String nextFileName = new StringBuilder(String.valueOf(targetFile.getAbsolutePath())).append(StringDecoder.B("")).append(i).toString();
			FileUtil2.writeFile(new File(nextFileName), targetByteArray_64);
		}
		bis.close();
		return numFilesCreated;
	}
	
	/**
	 * Fails silently in the same way as writeChars.
	 */
	private static void writeBytes(File outputFile, byte[] targetByteArray)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(outputFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(targetByteArray);
			bos.close();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public static void encodeFile(File inputFile, File outputFile)
	{
		FileUtil2.writeFile(outputFile, Base64Codec.encode(readBytes(inputFile), true));
	}

	/**
	 * Reads in 16 KB chunks. On failure it returns the bytes read so far.
	 */
	private static byte[] readBytes(File fromThisFile)
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buf = new byte[8*2048];
		int len;
		try
		{
			FileInputStream fis = new FileInputStream(fromThisFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			while ((len = bis.read(buf)) != -1)
			{
				if (len>0)
					outStream.write(buf, 0, len);
			}
			bis.close();
		}
		catch (Exception e) { e.printStackTrace();}
		return outStream.toByteArray();
	}

}
