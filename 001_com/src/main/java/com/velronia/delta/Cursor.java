package com.velronia.delta;

import java.io.File;

public interface Cursor {

	void seek(long offset);
	
	void seek(int offset);

	void open(File file);

	void reset();

	/**
	 * Advances the cursor by the specified number of bytes
	 */
	void advance(int offset);

	/**
	 * Retreats the cursor by the specified number of bytes
	 */
	void retreat(int offset);

	void advanceBy(long offset);

	void retreatBy(long offset);

}
