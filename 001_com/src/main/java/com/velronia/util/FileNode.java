/*
 * Holds a directory tree's totals (file count, directory count, byte size) and its child nodes
 * keyed by File. A scanner can build a node for each directory, register it with addChild, and
 * fold its totals into the parent with add. describe and toString turn the totals into display
 * strings.
 */
package com.velronia.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * An in-memory representation of the file node that has pointers to the children, size and so on.
 */
public class FileNode {
	protected int fileCount;
	protected int dirCount;
	protected long size;
	/**
	 * Null until the first addChild, so getChildren can return null.
	 */
	protected Map<File, FileNode> children;

	public void addChild( File file, FileNode node ) {
		if ( children == null ) {
			children					= new HashMap<File, FileNode>();
		}
		children.put(file, node );
	}
	
	public void addFiles(int i) {
		fileCount							+= i;
	}

	public void setSize( long size2 ) {
		this.size							= size2;
	}

	/**
	 * Builds the key as new File(dir, f), so it finds a child only if addChild used an equal path;
	 * calling it before any addChild throws NullPointerException on the null map.
	 */
	public FileNode getChild( File dir, String f ) {
		File thisDir						= new File( dir, f );
		return children.get( thisDir );
	}

	public void addSize(long size2) {
		// Only positive sizes are added, so zero or negative values leave the total unchanged;
		// setSize has no such check.
		if ( size2 > 0 ) size				+= size2;
	}
	
	/**
	 * Adds another node's size, file count and directory count into this node's totals; the other
	 * node's children are not copied.
	 */
	public void add( FileNode fn ) {
		addSize(fn.size);
		addFiles(fn.fileCount );
		addDirs( fn.dirCount );
	}
	
	@Override
	public String toString() {
		return StringDecoder.decode("") + fileCount + StringDecoder.decode("") + FileUtils.formatNumber( size );
	}
	
	public void setFileCount( int fileCount ) {
		this.fileCount						= fileCount;
	}
	
	public int getFileCount( ) {
		return this.fileCount;
	}

	/**
	 * The directory count starts at 0 and the children map at null.
	 */
	public FileNode(int fileCount2, long sizeOfThis ) {
		setSize( sizeOfThis );
		setFileCount( fileCount2 );
	}

	public int getDirCount() {
		return dirCount;
	}
	
	public void incrementDirCount() {
		dirCount++;
	}

	public void setDirCount(int dirCount ) {
		this.dirCount 						= dirCount;
	}

	public void incrementFileCount() {
		fileCount++;
	}

	public Map<File, FileNode> getChildren() {
		return children;
	}

	public long getSize() {
		return size;
	}
	
	/**
	 * Returns five strings: absolute path, file count, directory count, size formatted by
	 * FileUtils.formatSize, and the raw byte size.
	 */
	public String[] describe(File dir ) {
		String [] arr						= new String[5];
		arr[0]								= dir.getAbsolutePath();
		arr[1]								= fileCount + "";
		arr[2]								= dirCount + "";
		arr[3]								= FileUtils.formatSize(size);
		arr[4]								= size + "";
		return arr;
	}

	public void addDirs(int i) {
		dirCount							+= i;
	}
	
}
