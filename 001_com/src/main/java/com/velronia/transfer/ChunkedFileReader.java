package com.velronia.transfer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.TwoWayCrypt;

/**
 * Facilitates reading a file stream one by one based on a specified chunk size.
 * 
 *
 */
public class ChunkedFileReader
{

	/**
	 * Current chunk index
	 */
	private int chunkIndex;

	private BufferedInputStream input;
	
	private ChunkPlan plan;

	/** 
	 * 
	 * @return Returns the current chunk index.
	 */
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Constructs a reader for the specified file.
	 * 
	 * @param f
	 *            File
	 * @param chunkSize
	 *            int - numb of bytes in each chunk
	 * @throws FileNotFoundException 
	 */
	public ChunkedFileReader(File f, int chunkSize) throws FileNotFoundException
	{
		// Chunks are numbered starting from one.
		this.chunkIndex = 1;  

		plan = new ChunkPlan( chunkSize, f.length() );
		
		this.input = new BufferedInputStream(new FileInputStream(f));

	}
	
	public int getChunkSize()
	{
		return plan.chunkSize;
	}

	private static final int CHUNK_SIZE = 20971520;
	

	public ChunkedFileReader(File zipFile) throws FileNotFoundException
	{
		this( zipFile, CHUNK_SIZE );
	}
	
	/**
	 * 
	 * @return Returns number of chunks
	 */
	public long getChunkCount()
	{
		return plan.chunkCount;
	}

    /**
     * Method returns the next chunk as an array. After the last chunk has been read
     * the method returns null. If fewer bytes than expected could be read,
     * the stream is closed and an exception is thrown.
     * After reading all chunks the FileInputStream is closed automatically, 
     * otherwise it is user's responsibility to close it. 
     * 
     * @return byte array - when available.
     * @throws IOException
     */
    public byte[] readNextChunk() throws IOException
    {
    	int bytesRead = 0;
    	byte byteArray[] = null;
    	int amountToRead = 0;
    	
    	if (chunkIndex > this.plan.chunkCount) return null;
       
    	if (chunkIndex < this.plan.chunkCount)
    		amountToRead = this.plan.chunkSize;
    	else
    		amountToRead = this.plan.lastChunkSize;
    		
		byteArray = new byte[amountToRead];

		if((bytesRead = input.read(byteArray, 0, amountToRead)) != amountToRead)
	    {
			input.close();
			throw new IOException( TwoWayCrypt.decrypt("") + amountToRead + TwoWayCrypt.decrypt("") + bytesRead);
	    }
		chunkIndex++;
		
		if (chunkIndex > this.plan.chunkCount) input.close();
		
    	return byteArray;
    }
}
