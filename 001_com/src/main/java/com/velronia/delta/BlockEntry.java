/*
 * Describes one block of a file by index, byte offset, size, chunk size and digest, plus a done
 * flag and a mark. Entries sort by index and can be reset for reuse.
 */
package com.velronia.delta;

import com.velronia.util.Digests;

import unnamed.StringDecoder;

public class BlockEntry implements Comparable<BlockEntry> {
	int index;

	long offset;
	long size;
	int chunkSize;

	byte digest[];
	
	boolean done;
	int mark;

	public int getChunkCount()
	{
		// Returns -1 while size is unset and -2 before a chunk size is set. Otherwise it counts
		// whole chunks only, e.g. size 10000 with chunkSize 4096 gives 2.
		if (size < 0)
			return -1;
		
		if (chunkSize == 0)
			return -2;
		
		return (int)(size/chunkSize);
	}
	
	public boolean isDone()
	{
		return done;
	}
	
	public BlockEntry()
	{
		index = -1;
		done = false;
		mark = -2;
		size = -1;
		offset = 0;
		chunkSize = 0;
	}

	@Override
	public int compareTo(BlockEntry anObject) {
		if (anObject.index==this.index)
			return 0;
		if (this.index>anObject.index)
			return 1;
		else
			return -1;
	}
	
	// cleans up an entry so that it can be reused
	public void reset()
	{
		// Index, offset and digest are kept; only the progress and size fields go back to their
		// constructor values.
		done = false;
		size = -1;
		chunkSize = 0;
		mark = -2;
	}
	
	public boolean isComplete()
	{
		// The constructor sets mark to -2 and index to -1, so a fresh entry never counts as
		// complete until mark is assigned to match index.
		if (done && (index == mark))
			return true;
		else
			return false;
	}

	@Override
	public String toString()
	{
		return StringDecoder.decode("")+index+
				StringDecoder.decode("")+mark+
				StringDecoder.decode("")+size+
				StringDecoder.decode("")+chunkSize+
				StringDecoder.decode("")+(done?StringDecoder.decode(""):StringDecoder.decode(""))+
				StringDecoder.decode("")+Digests.toHex(digest);
	}
	
}
