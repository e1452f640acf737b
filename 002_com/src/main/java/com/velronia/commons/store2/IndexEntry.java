/*
 * Pairs an int key with an int offset; entries compare by the sign of their key difference, as -1,
 * 0 or 1.
 */
package com.velronia.commons.store2;

public class IndexEntry implements Comparable<IndexEntry>
{
	private int key;
	private int offset;
	
	public int getKey() {
		return key;
	}
	public void setOffset (int i) {
		offset = i;
	}
	@Override
	public int compareTo (IndexEntry other){
		return key-other.key<0?-1:(key-other.key>0?1:0);
	}

	public int getOffset() {
		return offset;
	}
	public void setKey (int i) {
		key = i;
	}
}
