package com.velronia.transfer;

public class ChunkPlan {
	public int chunkSize;
	public int  lastChunkSize;
	public long chunkCount;

	public ChunkPlan(int chunkSize, long totalSize) {
		this.chunkSize = chunkSize;

		lastChunkSize = (int) (totalSize % chunkSize);

		// If file size is perfectly divisible by chunk size, then set chunk
		// count at the result of the division,
		// Otherwise add 1 to deal with the last chunk.
		chunkCount = lastChunkSize == 0 ? totalSize / chunkSize
				: (totalSize / chunkSize) + 1;
		
		// If the last chunk is perfectly divisible, then set the last chunk
		// size to the chunk size
		if (lastChunkSize == 0) {
			lastChunkSize = chunkSize;
		}
	}

}
