package com.velronia.commons.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * Encodes and decodes quoted-printable content.
 */
public class QuotedPrintable {

	static final String EMPTY = "";

	/**
	 * Encodes the given content line by line, keeping the CRLF line breaks
	 * and inserting soft line breaks into lines longer than 76 characters.
	 */
	public static String encode(String content) {
		StringBuffer sb = new StringBuffer();
		StringBuffer line = null;
		int start = 0, end = 0;
		boolean crlfFound = false;
		
		while (start < content.length()) {
			if ((end = content.substring(start).indexOf("\r\n")) != -1) {
				line = new StringBuffer(content.substring(start, start + end));
				start += end + 2;
				crlfFound = true;
			} else {
				line = new StringBuffer(content.substring(start));
				start = content.length();
				crlfFound = false;
			}
			
			// Convert characters that need to be escaped
			for (int i = 0; i < line.length(); i++) {
				int ch = line.charAt(i);
				if (ch < 0) ch = (256 - ch);    // Make sure this is an unsigned char
				
				if ((ch < 32 || ch > 60) 
				 && (ch < 62 || ch > 126) && ch != 9) {
					line.setCharAt(i, '=');
					line.insert(i + 1, toHex(ch));
					i += 2;
				}
			}

			// If the last character is a space or a tab then it needs to be escaped
			int lineLength = 0;
			int lastChar = line.length() - 1; 
			boolean spaceOrTabAtLastChar = false;
			if (lastChar > 0 && isTabOrSpace(line.charAt(lastChar))) {
				spaceOrTabAtLastChar = true;
				lineLength = line.length() + 2;  // space or tab will be escaped which adds two to the line length
				escapeCharAt(line, lastChar);
			} else {
				lineLength = line.length();
			}
			int chunkE = 0;
			while (chunkE >= 0) {
				if (lineLength > 76) {

					if (isTabOrSpace(line.charAt(72))) {
						escapeCharAt(line, 72);
						line.insert(75, unnamed.M.B(""));
						sb.append (line.toString().substring(0, 78));
						line = new StringBuffer(line.toString().substring(78));
						lineLength = line.length();
						spaceOrTabAtLastChar = true;
					} else if (isTabOrSpace(line.charAt(73)) || line.charAt(73) == '=') {
						line.insert(73, unnamed.M.B(""));
						sb.append (line.toString().substring(0, 76));
						line = new StringBuffer(line.toString().substring(76));
						lineLength = line.length();
						spaceOrTabAtLastChar = true;
					} else if (isTabOrSpace(line.charAt(74)) || line.charAt(74) == '=') {
						line.insert(74, unnamed.M.B(""));
						sb.append (line.toString().substring(0, 77));
						line = new StringBuffer(line.toString().substring(77));
						lineLength = line.length();
						spaceOrTabAtLastChar = true;
					} else {
						line.insert(75, unnamed.M.B(""));
						sb.append (line.toString().substring(0, 78));
						line = new StringBuffer(line.toString().substring(78));
						lineLength = line.length();
						spaceOrTabAtLastChar = false;
					}

				} else {

				    // Add the rest of the line, followed by the CRLF if the line had one
					sb.append(line.toString());
					
					if (crlfFound) {
						sb.append("\r\n");
						break;
					} else {
						break;
					}
				}
			}
		}
		
		return sb.toString();
	}

	protected static boolean isTabOrSpace(int ch) {
		if (ch == 9 || ch == 32) return true;
		return false;
	}	
	private static int writeChunk(Writer fw, String lineChunk, int chunkC) throws IOException {
		if (chunkC >= 74) {
			fw.write(unnamed.M.B(""));
			chunkC = 0;
		}
		fw.write(lineChunk);
		chunkC += lineChunk.length();
	    return chunkC;
	}

	public static void main(String args[]) {
		if (args.length != 2) {
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B(""));
			System.exit(0);
		}
		
		boolean decode = args[0].equals(unnamed.M.B(""));
		boolean encode = args[0].equals(unnamed.M.B(""));

		FileInputStream fis = null;
		FileOutputStream fos = null;

		File targetFile = new File(args[1]);
		File encodedTargetFile = new File (args[1] + unnamed.M.B(""));
		
		if (decode) {
			try {
				System.out.println(unnamed.M.B("") + args[1] + unnamed.M.B(""));
				fis = new FileInputStream(encodedTargetFile);
			} catch (FileNotFoundException nfe) {
				System.err.println(unnamed.M.B("") + nfe);
			}
			byte b[] = new byte[(int)encodedTargetFile.length()];
			try {
				fis.read(b, 0, (int)encodedTargetFile.length());
			} catch (IOException e) {
				System.err.println(unnamed.M.B("") + e);
			}
			// decode the file
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				decodeStream(new FileReader(encodedTargetFile), encodedTargetFile.length(), baos);
			} catch (IOException e) {
				System.err.println(unnamed.M.B("") + e);
			}
			byte c[] = baos.toByteArray();
			try {
				System.out.println(unnamed.M.B("") + args[1]);
				fos = new FileOutputStream(targetFile);
			} catch (IOException e) {
				System.err.println(unnamed.M.B("") + e);
			}
			try {
				fos.write(c, 0, c.length);	
			} catch (IOException e) {
				System.err.println(unnamed.M.B("") + e);
			}
		} else if (encode) {
			try {
				System.out.println(unnamed.M.B("") + args[1]);
				fis = new FileInputStream(targetFile);
			} catch (FileNotFoundException nfe) {
				System.err.println(unnamed.M.B("") + nfe);
			}
			byte b[] = new byte[(int)targetFile.length()];
			try {
				fis.read(b, 0, (int)targetFile.length());
			} catch (IOException e) {
				System.err.println(unnamed.M.B("") + e);
			}
			try {
				System.out.println(unnamed.M.B("") + args[1] + unnamed.M.B(""));
				Writer writer = new FileWriter(new File(args[1] + unnamed.M.B("")));
				encodeStream(writer, b.length, new ByteArrayInputStream(b));
				writer.close();
			} catch (IOException e) {
				System.err.println(unnamed.M.B("") + e);
			}
		}
	}
	
	/**
	 * Reads encodedLength characters of quoted-printable content from the
	 * reader and writes the decoded bytes to the output stream.
	 */
	public static void decodeStream (Reader r, long encodedLength, OutputStream os) throws IOException {
		int processedC = 0;
		char f[] = new char[2];
		
		while (processedC < encodedLength) {
			processedC++;
			int x = r.read();
			if (x == -1) {
				throw new IOException(unnamed.M.B(""));
			} else if (x == 61) { // 61 == =
				f[0] = (char)r.read();
				processedC++;
				
				if (Character.isLetterOrDigit(f[0])) {  // Found two hex digits, for example =99
					f[1] = (char)r.read();
					processedC++;
					try {
						os.write((char)(Integer.parseInt(new String(f), 16)));
					} catch (NumberFormatException ne) {
						throw new IOException (unnamed.M.B("") + new String(f) + "");
					}
				} else {
					// Soft line break: skip trailing whitespace up to the line end
					while (isTabOrSpace(f[0])) {
						f[0] = (char)r.read();
						processedC++;
					}
					if (f[0] == '\r') {
						f[0] = (char)r.read();
						if (f[0] == '\n') {
							// got CRLF
							processedC++;
						} else {
							throw new IOException(unnamed.M.B(""));							
						}
					} else if (f[0] == '\n') {
						// got LF
						processedC++;
					} else {
						throw new IOException(unnamed.M.B(""));						
					}
				}
			} else {
				if (x == 13) {  // carriage return must be followed by a line feed
					if ((char)r.read() != '\n') {
						throw new IOException(unnamed.M.B(""));
					}
					x = 10;
				}
				if (x == 10) {  // line feed
					os.write(13);
					processedC++;
				}
				os.write(x);
			}
		}
		if (processedC > encodedLength) {
			throw new IOException(unnamed.M.B(""));
		} 
	}

	/**
	 * Returns the length the quoted-printable encoding of the stream would have.
	 */
	public static long encodedLength(InputStream in) throws IOException {

		long encodedLength = encodeStream(null, -1, in);
		
		return encodedLength;
	}
	
	/**
	 * Advances the length counters. The arguments are passed by value, so the
	 * caller does not see the change.
	 */
	private static void advanceLength(int lengthCalculatorLineC, long lengthCalculatorEncodedLength) {
		if (lengthCalculatorLineC >= 74) {
			lengthCalculatorLineC = 0;
			lengthCalculatorEncodedLength += 3;
		}
		lengthCalculatorLineC += 3;
		lengthCalculatorEncodedLength += 3;
	}

	protected static void escapeCharAt(StringBuffer line, int i) {
		int ch = line.charAt(i);
		if (ch < 0) ch = (256 - ch);    // Make sure this is an unsigned char
		line.setCharAt(i, '=');
		line.insert(i + 1, toHex(ch));
	}

	protected static String toHex(int ch) {
		String s = Integer.toString(ch, 16).toUpperCase();
		if (s.length() == 1) s = "0" + s;
		return s;
	}

	/**
	 * Decodes the given quoted-printable string, using its length as the
	 * length of the encoded content.
	 */
	public static String decode (String s) throws IOException {
		int expectedLength = s.length();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(expectedLength);
		QuotedPrintable.decodeStream(new StringReader(s), expectedLength, baos);
		return (baos.toString());
	}
		
	/**
	 * Encodes at most maxSize bytes of the stream into the writer, if one is
	 * given, and returns the length of the encoded content.
	 */
	public static long encodeStream(Writer fw, long maxSize, InputStream in) throws IOException {
		final int maxChunkLength = 76;
		int endPoint = 0;
		
		long encodedLength = 0;
		
		byte b[] = new byte[1];
		StringBuffer sb = new StringBuffer();
		BufferedInputStream  bis = new BufferedInputStream(in);
		while (((bis.available() > 0) && maxSize != 0) || sb.length() != 0) {

			while (sb.length() < 78 
					&& bis.available() > 0 
					&& maxSize != 0) {
				bis.read(b, 0, 1);
				maxSize--;
				int v = b[0] ;  
				if (v < 0) v = (256 + v);
				if ((v >= 32 && v <=60) || (v >= 62 && v <= 126) || v == 9 || v == 13 || v == 10) {
					sb.append(new Character((char)b[0]).toString());
				} else {
					sb.append (unnamed.M.B("") + toHex(v));
				}
			}

			// Without a line break and with no more input, take what we have
			int eolIndex = sb.toString().indexOf("\r\n");
			if (eolIndex == -1 && (bis.available() == 0 || maxSize == 0)) {
				eolIndex = sb.length();
			}
			
			// Convert the space or tab to an "=20" or "=09" if it is at the 
			// end of a line
			if (eolIndex > 0) {
				char lastChar = sb.charAt(eolIndex - 1);
				if (isTabOrSpace(lastChar)) {
					sb.setCharAt(eolIndex - 1, '=');
					sb.insert(eolIndex, toHex(lastChar));
					eolIndex += 2;
				}
			}
			
			int lineLength = eolIndex;
			
			if (eolIndex == -1) lineLength = sb.length() - 1;
			
			// Escape CRs within the line
			int tokenIndex = 0;
			
			tokenIndex = sb.toString().indexOf(unnamed.M.B(""));
			while (tokenIndex >= 0 && tokenIndex < (lineLength - (((bis.available() != 0) && maxSize != 0) ? 1 : 0) )) {
				sb.setCharAt(tokenIndex, '=');
				lineLength += 2;
				sb.insert(tokenIndex + 1, toHex(13));
				tokenIndex = sb.toString().indexOf(unnamed.M.B(""));
			}

			// Escape LFs within the line
			tokenIndex = sb.toString().indexOf("\n");
			while (tokenIndex >= 0 && tokenIndex < lineLength) {
				sb.setCharAt(tokenIndex, '=');
				lineLength += 2;
				sb.insert(tokenIndex + 1, toHex(10));
				tokenIndex = sb.toString().indexOf("\n");
			}

			// Cut the buffer at a line break, or else insert a soft line break
			endPoint = sb.toString().indexOf("\r\n") + 2;
			if (endPoint <= maxChunkLength+2 && endPoint >= 2) {
				encodedLength += endPoint;
				if (fw != null) fw.write(sb.toString().substring(0, endPoint));
				sb = sb.delete(0, endPoint);
			} else {
				int extractLength = 0;
				if (maxChunkLength <= sb.length()) {
					extractLength = maxChunkLength;
				} else {
					extractLength = sb.length();
				}
				endPoint = sb.substring(0, extractLength).lastIndexOf(unnamed.M.B(""));
				if (endPoint > 72) {
					sb.insert(endPoint, unnamed.M.B(""));
					encodedLength += endPoint + 3;
					if (fw != null) fw.write(sb.toString().substring(0, endPoint + 3));
					sb = sb.delete(0, endPoint + 3);
				} else {
					if (maxChunkLength <= sb.length()) {
						extractLength = maxChunkLength;
					} else {
						extractLength = sb.length();
					}
					if (extractLength > 75) {
						sb.insert(75, unnamed.M.B(""));
						encodedLength += 78;
						if (fw != null) fw.write(sb.toString().substring(0, 78));
						sb = sb.delete(0, 78);
					} else {
						encodedLength += sb.length(); 
						if (fw != null) fw.write(sb.toString());
						sb = sb.delete(0, extractLength);
					}
				}
			}
		}
	    return encodedLength;
	}
	
	public static String mimeDecode(String s) {
		try {
			byte b[] = FileUtil2.readAllBytes(MimeUtility.decode(FileUtil2.stringToStream(s), ""));
			
			if (System.getProperty("") != null) {
				FileUtil2.writeFile(System.getProperty(""), b);
			}			
			
			return new String(b, "");
		} catch (MessagingException me) {
			return (unnamed.M.B("") + me.getMessage());
		} catch (Exception e) {
			return (unnamed.M.B("") + e.getMessage());
		}
	}

	
}
