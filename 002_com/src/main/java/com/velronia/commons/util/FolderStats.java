package com.velronia.commons.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

public class FolderStats {
	
	protected Map<File, FolderStats> children;
	protected long totalSize;
	protected int dirCount;
	protected int fileCount;
	
	public int getDirCount() {
		return dirCount;
	}
	
	public void addDirCount(int a) {
		dirCount += a;
	}
	
	public void incrementDirCount() {
		++dirCount;
	}
	
	public String[] toRecord(File folder) {
		String [] ret = new String[5];
		ret[0] = folder.getAbsolutePath();
		ret[1] = dirCount+""; //   Dir Count//$NON-NLS-1$
		ret[2] = fileCount+""; //  File Count//$NON-NLS-1$
		ret[3] = FileUtil2.formatSize(this.totalSize); //  Total Size//$NON-NLS-1$
		ret[4] = this.totalSize+""; // For export//$NON-NLS-1$
		return ret;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public FolderStats(int dirCount, long totalSize) {
		super();
		this.setTotalSize(totalSize);
		this.setDirCount(dirCount);
	}
	
	/**
	 * Adds to instance total size the amount <code>i</code>. If <code>i</code> is less than, or equals
	 * 0, then this method is a No-op.
	 * @param i long
	 */
	public void addSize(long i) {
		if(i > 0) {
			totalSize += i;
		}
	}

	public void setDirCount(int dirCount) {
		this.dirCount = dirCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void incrementFileCount() {
		++fileCount;
	}

	/**
	 * Adds data from instance <code>sz</code> into this instance.
	 * @param sz FolderStats
	 */
	public void merge(FolderStats sz) {
		addSize(sz.totalSize);
		addDirCount(sz.dirCount);
		addFileCount(sz.fileCount);
	}
	
	public void putChild(File dir, FolderStats size) {
		if(children == null) {
			children = new HashMap<File, FolderStats>();
		}
		children.put(dir, size);
	}
	
	public FolderStats getChild(File parent, String name) {
		parent = new File(parent, name);
		return children.get(parent);
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(StringDecoder.decode(""))//$NON-NLS-1$
		.append(dirCount).append(StringDecoder.decode(""))//$NON-NLS-1$
		.append(FileUtil2.formatSize(totalSize)).toString();
	}

	public void addFileCount(int fileCount) {
		this.fileCount += fileCount;
	}

	public Map<File, FolderStats> getChildren() {
		return children;
	}
}
