package com.velronia.commons.util.pool;

public class PoolEntry implements Comparable<PoolEntry> {
	public long lastUsed;
	// true while the entry can be acquired from the pool
	public boolean inUse;
	public Object value;

	@Override
	public int compareTo(PoolEntry e) {
		return (int) (this.lastUsed - e.lastUsed);
	}

	public void assign(Object value) {
		this.value = value;
		this.lastUsed = System.currentTimeMillis();
	}
}
