package com.velronia.udpft;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * This class reads a large file in chunks of a given size (20 MB by default).
 * 
 * 
 */
public class ChunkedFileReader {
	private BlockPlan layout;
	private BufferedInputStream input;
	private int chunkIndex;
	
	/**
	 * Returns the total number of chunks.
	 * 
	 * @return the total number of chunks.
	 */
	public long getChunkCount() {
		return layout.blockCount;
	}

	/**
	 * Constructs a new object with the given file reference with the specified chunk size.
	 * 
	 * @param file
	 * @throws FileNotFoundException
	 */
	public ChunkedFileReader(File file, int chunkSize) throws FileNotFoundException {
		this.chunkIndex = 1;
		layout = new BlockPlan(chunkSize, file.length());
		input = new BufferedInputStream (new FileInputStream(file));
	}

	/**
	 * Constructs a new object with the given file reference. Uses the default chunk size.
	 * 
	 * @param file
	 * @throws FileNotFoundException
	 */
	public ChunkedFileReader(File file) throws FileNotFoundException {
		this(file, 20971520);
	}
	
	
	/**
	 * Reads the next chunk and returns. This method must be repetitively called to read all chunks
	 * in the file. The number of total chunks to read are identified as
	 * 
	 * <code><p style=color:darkred>
	 * ChunkedFileReader reader = new ChunkedFileReader(file);<br>
	 * long totalChunkCount = reader.getChunkCount();
	 * </code>
	 * 
	 * @return a byte array containing the current set of bytes.
	 * @throws IOException
	 */
	public byte[] readChunk() throws IOException {
		if (chunkIndex > layout.blockCount) {
			return null;
		}
		
		int readLength = (chunkIndex < layout.blockCount) ? layout.blockSize : layout.lastBlockSize;
		byte[] arr = new byte[readLength];
		int bytesRead;
		if ((bytesRead = input.read(arr, 0, readLength)) != readLength) {
			input.close();
			throw new IOException(StringDecoder.decode("")+readLength+StringDecoder.decode("")+bytesRead);
		}
		
		chunkIndex++;
		
		// If we just read the last block, we can close the stream
		if (chunkIndex > layout.blockCount) {
			input.close();
		}

		return arr;
	}
	
	public int getChunkIndex() {
		return this.chunkIndex;
	}

	public int getChunkSize() {
		return this.layout.blockSize;
	}


}
