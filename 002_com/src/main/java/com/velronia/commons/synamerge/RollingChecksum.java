package com.velronia.commons.synamerge;

import java.io.Serializable;

public interface RollingChecksum extends Cloneable, Serializable {
	public void roll(byte c);
	public void reset();
	public void check(byte buf[], int off, int len);
	public boolean equals(Object c);
	// Removes the effect of the first/head element (i.e., performs the inverse function of roll)
	public void trim();
	public Object clone();
	// Returns a value associated with the checksum...
	public int getValue();

}
