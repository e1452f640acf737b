package com.velronia.transfer;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import unnamed.StringDecoder;

public class ChunkUtils
{
	private static final String EMPTY = "";
	
	/**
	 * chunk splits a byte array into chunks at a position, nChunkIndex. The size of the chunk is given by, nChunkSize.
	 * This function helps in breaking a large file into chunks for uploads.
	 * 
	 * @param aBuffer The original buffer. Can be a file that we want to chunk.
	 * @param nChunkIndex The element that needs to be targeted from the newly broken array of chunks.
	 * @param nChunkSize The size of each chunk.
	 * @return an array containing the nChunkIndex element's chunk.
	 */
	public static byte[] chunk(byte[] aBuffer, int nChunkIndex, int nChunkSize)
	{
		int start = nChunkIndex*nChunkSize;
		int end = start + nChunkSize;
		int max = aBuffer.length;
		
		if ( start >= max )
			return new byte[0];
		if ( end > max )
			end = max;
		
		try
        {
			return Arrays.copyOfRange(aBuffer, start, end);
        }
        catch ( Throwable e )
        {
	        System.out.println(StringDecoder.decode("") + start + StringDecoder.decode("") + end + StringDecoder.decode("") + aBuffer.length );
	        return null;
        }
	}
	
	/**
	 * Reverses the chunk operation and builds the original buffer. 
	 * 
	 * @param buffers the chunks in order; each entry is set to null once written
	 * @return the joined bytes
	 * @throws InvalidInputException if a chunk is null
	 */
	public static byte[] join(byte[][] buffers) throws InvalidInputException{
		ByteArrayOutputStream buff = new ByteArrayOutputStream(); 
		for ( int i=0; i<buffers.length; i++ )
		{
			byte[] b = buffers[i];
			if ( b == null )
			{
				throw new InvalidInputException(StringDecoder.decode("") + i);
			}
			try {
				buff.write( b );
			} catch ( IOException e )
			{
				LoggingFW.log(40000,  EMPTY, StringDecoder.decode(""));
			}
			
			// allow garbage collection to reclaim memory
			buffers[i] = null;
		}
		return buff.toByteArray();
	}
}
