package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * Class to contain code to encode and decode streams, binary data etc.
 */
public class CodecHelper {

	private static final String password = "";

	/**
	 * Decode information from this input stream using a password.
	 * 
	 * @param is is the actual stream we want to read data from.
	 */
	InputStream decodeStream(InputStream is) {
		return new FileEncryptor(true).decryptStream(is, password);
	}

	/**
	 * Encodes information from this input stream using a password.
	 * 
	 * @param is is the actual stream we want to read data from.
	 */
	InputStream encodeStream(InputStream is) {
		return new FileEncryptor(true).encryptStream(is, password);
	}
	
	/**
	 * Decodes or decrypts this binary information using the password
	 * 
	 * @param arr is the encrypted binary data.
	 * @return the unencrypted (or decoded) data, or null on failure.
	 */
	byte[] decodeBytes(byte[] arr) {
		try {
			return FileEncryptor.encryptBytes(arr, password);

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Encodes information on this output stream.
	 * 
	 * @param os is the stream we want to write data to.
	 */
	OutputStream encodeOutput(OutputStream os) {
		return new FileEncryptor(true).decryptOutputStream(os, password);
	}
	
	/**
	 * Decodes information on this output stream.
	 * 
	 * @param os is the stream we want to write data to.
	 */
	OutputStream decodeOutput(OutputStream os) {
		return new FileEncryptor(true).encryptOutputStream(os, password);
	}
	
	/**
	 * Wraps information with a hash.
	 * 
	 * @param arr is the binary data we want to wrap.
	 */
	byte[] wrapBytes(byte[] arr) {
		return HashUtil.digestBytes(arr);
	}
	
	
	/**
	 * Encodes or encrypts this binary information using the password
	 * 
	 * @param arr is the unencrypted binary data.
	 * @return the encrypted (or encoded) data, or null on failure.
	 */
	byte[] encodeBytes(byte[] arr) {
		try {
			return FileEncryptor.decryptBytes(arr, password);

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
			return null;
		}
	}
}
