package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Utilities class for working with arrays of bytes.
 */
public class ByteUtils {
	
	private static final String EMPTY_TEXT = "";

	/**
	 * Returns a range of data from the array, but does not throw index out of bounds issues.
	 */
	public static byte[] copyRange(byte[] data, int segment, int blockDimension){
		int start = blockDimension*segment;
		int endPosition = blockDimension*segment+blockDimension;
		
		if(start >= data.length){
			// Asking us to copy beyond the data, so return 0 length byte array
			return new byte[0];
		}
		
		if(endPosition > data.length){
			// We're going past the end, limit to the end of data
			endPosition = data.length;
		}
		
		try{
			return Arrays.copyOfRange (data, start, endPosition);
		} catch (Throwable e) {
			System.out.println(unnamed.StringDecoder.decode("")+start+unnamed.StringDecoder.decode("")+endPosition+unnamed.StringDecoder.decode("")+data.length);
			return null;
			
		}
	}
	
	public static byte[] concat(byte[][] data) throws InvalidInputException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for(int i=0;i<data.length;i++){
	
			byte segment[] = data[i];
			if(segment == null){
				throw new InvalidInputException(unnamed.StringDecoder.decode(EMPTY_TEXT)+i);
			}
			try {
				buffer.write(segment);
			} catch (IOException e) {
				LoggingFW.log(40000, EMPTY_TEXT, unnamed.StringDecoder.decode("") );
			}
			data[i]=null; // Dereference so we can get garbage collected
		}	
		return buffer.toByteArray();
	}
}
