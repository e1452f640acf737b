/*
 * Records the match state of one block: its index and matched index, a digest, a running total and
 * count that average() divides, a cost, and a found flag. Instances sort by index alone. reset
 * clears the match state but keeps index, digest and cost.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.util.HashUtil;

import unnamed.Messages;

/**
 * Keeps track of one block that is being matched.
 *
 */
public class BlockMatch implements Comparable<BlockMatch> {

	byte digest[];
	int matchIndex;
	long total = -1;
	long cost;
	int index = -1;
	int count;
	boolean found;

	/**
	 * Returns total / count, -1 if total is negative, or -2 if count is 0 to avoid dividing by 0.
	 */
	public int average() {
		if(total < 0)
			return -1;
		if(count == 0)
			return -2;
		else return (int) (total/count);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.decode(""));
		sb.append(index);
		sb.append(Messages.decode(""));
		sb.append(matchIndex);
		sb.append(Messages.decode(""));
		sb.append(total);
		sb.append(Messages.decode(""));
		sb.append(count);
		sb.append("");
		sb.append(found ? Messages.decode("") : Messages.decode(""));
		sb.append("");
		sb.append(HashUtil.toHex(digest));

		return sb.toString();
	}
	public BlockMatch() {
		// -2 means no match index yet, and reset restores it.
		matchIndex = -2;
		found = false;
		total = -1;
		cost = 0;
		count = 0;
	}

	public boolean getFound(){
		return found;
	}

	public int compareTo(BlockMatch o) {
		// Only index is compared, so two matches with the same index sort as equal even if their
		// other fields differ.
		if(o.index == index)
			return 0;

		if(index > o.index)
			return 1;
		return -1;
	}
	public boolean isExactMatch() {
		// A match is exact only when it was found at the block's own index.
		if (found && index == matchIndex)
			return true;
		return false;
	}
	public void reset() {
		found = false;
		total = -1;
		count = 0;
		matchIndex = -2;
	}

}
