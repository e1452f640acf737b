package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
	private static final String EMPTY = "";
	/**
	 * Converts a signed byte into an unsigned int
	 * @param b
	 * @return
	 */
	public static int toUnsigned(byte b) {
		return (b & 0xff);
	}	
	/**
	 * Returns the hash, as byte array, of the data
	 * @param data
	 * @return
	 */
	public static byte[] digestBytes(byte[] data) {
		MessageDigest digest = newDefaultDigest();
		return digest.digest(data);
	}	
		
	/**
	 * Returns the MessageDigest, based on the name supplied 
	 * @param algorithm
	 * @return
	 */
	static MessageDigest getDigest (final String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	/**
	 * Returns the hash, as byte array, of the text
	 * @param text
	 * @return
	 */
	public static byte[] digestText(String text) {
		return digestBytes(text.getBytes());  
	}	
	public static String hashExistingFile (final String filePath) throws VelroniaException {
		byte[] data = null;
		try {
			final File file = new File(filePath);
			if (!file.exists()) {
				throw new VelroniaException(unnamed.M.B("") + filePath);
			}	
			data = FileUtil2.readFileBytes(file);
			return toHex(digestBytes(data));			
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}		
	}
	private static MessageDigest defaultDigest() {
		return getDigest(unnamed.M.B(""));
	}
	public static byte[] digest2(byte[] data) {
		MessageDigest digest = defaultDigest();
		return digest.digest(data);
	}
	
	/**
	 * Returns a byte array containing the hash of the string's bytes
	 * @param s
	 * @return
	 */
	public static byte[] digestStringBytes(String s) {
		return digest2(s.getBytes());
	}
	
	public static String hashFile (final File file) throws VelroniaException {
		long t = System.currentTimeMillis();

		final String hashValue = hashFilePrefix(file, file.length());
		final long d = System.currentTimeMillis() - t;
		LoggingFW.log(10000, unnamed.M.B(""), d + unnamed.M.B("") + file.getAbsolutePath() + unnamed.M.B("") + (hashValue == null ? unnamed.M.B("") : hashValue) + unnamed.M.B(""));
		return hashValue;
	}
	
	/**
	 * Returns the hex hash for the input string, based on UTF-8 encoding 
	 * @param message
	 * @return
	 */
	public static String hashUtf8 (final String message) {
		return hashString(message, StandardCharsets.UTF_8);
	}
	/**
	 * Returns the hex hash for the input string, based on the input charset
	 * @param message
	 * @param cs
	 * @return
	 */
	public static String hashString (final String message, final Charset cs) {
		return toHex(digestBytes(message.getBytes(cs)));
	}
	
	/**
	 * Returns the hash for a file located at 'filePath'
	 * @param filePath
	 * @return
	 */
	public static String hashFilePath (final String filePath) throws VelroniaException {
		return hashFile(new File(filePath));	
	}
	private static MessageDigest newDefaultDigest() {
		return getDigest(unnamed.M.B(""));
	}
	/**
	 * Returns a hex string of the input bytes as a string
	 * @param bytes
	 * @return
	 */
	public static String toHex (byte[] bytes) {
 		if ((bytes == null) || (bytes.length == 0)) {
			return EMPTY;
		} 
	    StringBuffer sb = new StringBuffer(bytes.length * 2); 
	    for (int i = 0; i < bytes.length; i++) {
	    	String s = Integer.toHexString(toUnsigned(bytes[i]));
	    	if (s.length() == 1) {
	    		sb.append("" + s);
	    	} else {
	    		sb.append(s);
	    	}
		}
	    return sb.toString();
	}
	/**
	 * Returns the hash value for the first 'length' bytes of this file. In case 'length' is greater than 
	 * length of the file, the return value is same as that for complete file.
	 * @param fileToHash
	 * @param length
	 * @return
	 */
	public static String hashFilePrefix (final File fileToHash, final long length) throws VelroniaException {
		int readSize = 4096;
		MessageDigest digest = newDefaultDigest(); 
		try{			
			InputStream input = new BufferedInputStream(new FileInputStream(fileToHash));
			final byte[] buffer = new byte[readSize];
			long numRead = 0;
			while (true) {
				// Shrink the read so that no more than 'length' bytes are hashed
				if (length < numRead + readSize) {
					readSize = (int) (length - numRead);
					if (readSize == 0) {
						break;
					}
				}
				int numOfBytesRead = input.read(buffer, 0, readSize);		// -1 when all done
				if (numOfBytesRead == -1) {
					break;								
				}
				digest.update(buffer, 0, numOfBytesRead);
				numRead += numOfBytesRead;
			}
			input.close();
			if (fileToHash.length() == length) {
				if (numRead != length) {
					LoggingFW.log(30000, "", unnamed.M.B("") + fileToHash + unnamed.M.B("") + numRead + unnamed.M.B("") + length + unnamed.M.B(""));
				}
			
			}
		} catch (FileNotFoundException fnf) {
			throw new VelroniaException(unnamed.M.B("") + fileToHash + unnamed.M.B("") + fnf.getMessage());
		} catch (IOException ioe) {
			throw new VelroniaException(unnamed.M.B("") + fileToHash.getAbsolutePath() + unnamed.M.B("") + length + unnamed.M.B("") + ioe.getMessage(), ioe);
		}
 		 
		byte[] hashValue = digest.digest(); 
		return toHex(hashValue);
	}
}
