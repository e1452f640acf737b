package com.velronia.util;

import java.io.File;

/**
 * This class stores a reference to the filename and includes a key for sorting the file names according to a certain criteria.
 * */
public class FileSortKey implements Comparable<FileSortKey> {
	
	/**
	 * Sort key for sorting the files by date/time stamp.
	 * */
	public static final int BY_MODIFIED = 1;
	
	/**
	 * Sort key for sorting the files by size of the file.
	 * */
	public static final int BY_SIZE = 2;
	
	/**
	 * Sort key for sorting the files by their names, case sensitive. 
	 * */
	public static final int BY_NAME = 3;
	
	
	public int compareTo(FileSortKey other) {
		int x = 0;
		switch(this.sortMode) {
			case BY_MODIFIED:
				x = Long.compare(this.file.lastModified(), other.file.lastModified());
				break;
				
			case BY_SIZE:
				x = Long.compare(this.file.length(), other.file.length());
				break;
				
			case BY_NAME:
				x = this.file.getName().compareTo(other.file.getName());
				break;
		}
		if (this.descending) {
			x = x * -1;
		}
		return x;
	}
	
	public File getFile() {
		return file;
	}

	private boolean descending;
	
	private File file;



	private int sortMode;
	
	
	public FileSortKey(File f, int sm, boolean dcdng) {
		file = f;
		sortMode = sm;
		descending = dcdng;
	}

}
