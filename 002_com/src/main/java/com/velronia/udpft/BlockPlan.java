/*
 * Splits a total byte size into fixed-size blocks, rounding the count up: 10 bytes at 4 per block
 * gives 3 blocks, the last holding 2, while 8 bytes gives 2 full blocks.
 */
package com.velronia.udpft;

public class BlockPlan {
	public int blockSize;
	public long blockCount;
	public int lastBlockSize; 		// Size of last block that is often shorter


	public BlockPlan(int blockSize, long totalSize) {
		this.blockSize = blockSize;
		lastBlockSize = (int) (totalSize % blockSize);
		blockCount = lastBlockSize == 0 ? (totalSize / blockSize) : ((totalSize / blockSize) + 1);
		if(lastBlockSize == 0) lastBlockSize = blockSize;
	}
}
