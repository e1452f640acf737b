package com.velronia.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.Digests;
import com.velronia.util.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

public class StreamCodec
{
	private static final String EMPTY = "";
	
	/**
	 * Runs the bytes through Digests.digest2 and returns the result.
	 */
	byte[] copyBytes(byte[] aBytes) {
		return Digests.digest2( aBytes );
	}

	/**
     * Given a set of bytes, it encodes them and returns the encoded bytes;
     * null if the conversion fails.
     */
	byte[] decodeBytes(byte[] aBytes) {
		try {
			return FileEncryptor.encryptBytes(aBytes, EMPTY);
        } catch (VelroniaException e) {
	        LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
        }
	    return null;
    }

	/**
     * Given a set of bytes, it decodes them and returns the decoded bytes;
     * null if the conversion fails.
     */
	byte[] encodeBytes(byte[] aBytes) {
		try {
			return FileEncryptor.decryptBytes(aBytes, EMPTY);
        } catch (VelroniaException e) {
	        LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
        }
	    return null;
    }

	/**
     * Returns a streaming channel that can encode the file and write it to the output stream at once.
     * The data is output as and when it is written to this file streaming Buffer Filter.
     */
	OutputStream encodingOutput(OutputStream outStream) {
		return new FileEncryptor(true).getEncryptingOutputStream(outStream, EMPTY);
	}

	/**
	 * Returns a streaming channel that can decode the file and write it to the output stream at once.
     * The data is output as and when it is written to this file streaming Filter.
	 */
	OutputStream decodingOutput(OutputStream outStream) {
		return new FileEncryptor(true).getDecryptingOutputStream(outStream, EMPTY);
	}

	/**
	 * Returns a streaming channel that encodes the data
     * as and when it is read from the input stream.
	 */
	InputStream encodingInput(InputStream input) {
		return new FileEncryptor(true).getEncryptingInputStream(input, EMPTY);
	}

	/**
	 * Returns a streaming channel that decodes the data
     * as and when it is read from the input stream.
	 */
	InputStream decodingInput(InputStream inStream) {
		return new FileEncryptor(true).getDecryptingInputStream(inStream, EMPTY);
	}
}
