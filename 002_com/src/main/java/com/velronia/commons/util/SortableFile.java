/*
 * Wraps a File so that sorting orders files by modification time, size or name, as chosen by
 * sortField, optionally reversed.
 */
package com.velronia.commons.util;

import java.io.File;

public class SortableFile implements Comparable<SortableFile>{
	
	private int sortField;
	public static final int SORT_BY_SIZE = 2;
	public static final int SORT_BY_TIME = 1;
	public static final int SORT_BY_NAME = 3;
	private File file;
	private boolean reversed;
	
	public SortableFile(File file, int sortField, boolean reversed){
		this.file = file;
		this.sortField = sortField;
		this.reversed = reversed;
	}
	
	public File getFile(){
		return file;
	}
	
	/**
	 * An unrecognised sortField leaves ret at 0, so every pair compares equal. Setting reversed
	 * negates the result.
	 */
	@Override
	public int compareTo(SortableFile with) {
		int ret=0;
		switch(sortField){
		case SORT_BY_TIME:{
			ret = Long.compare(this.file.lastModified(), with.file.lastModified());
			break;
		}
		case SORT_BY_SIZE:{
			ret = Long.compare(this.file.length(), with.file.length());
			break;
		}
		case SORT_BY_NAME:{
			ret = this.file.getName().compareTo(with.file.getName());
		}
		}
		
		if(this.reversed){
			return ret * -1;
		}
		else{
			return ret;
		}
	}
}
