package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * Holds information about a file and provides a structure for returning result
 * with RPC service
*/
public class FolderHolder implements Serializable, Comparable<FolderHolder> {

	protected String name;
	protected String path;
	protected int flags;
	protected boolean directory;
	
	public FolderHolder ( String name, String path ) {
		this.name = name;
		this.path = path;
		this.directory = true;
	}
	
	public boolean isDirectory(){ return this.directory; }
	public int getFlags(){ return flags; }
	public FolderHolder () {
		this.directory = true;
	}

	/** Returns full path of the file, null if not set*/
	public String getPath(){	return path; }

	public void setName ( String n ){	this.name = n; }
	public String getName(){ return name; }
	public void setPath( String p ) { this.path = p; }
	public void setFlags( int flags ) { this.flags = flags; }
	public void setDirectory( boolean yes ) { this.directory = yes; };
	public int compareTo ( FolderHolder m ) {

		String myString = ( this.isDirectory() ? StringDecoder.decode( "" ) : StringDecoder.decode( "" ) ) + this.name;
		String otherString = ( m.isDirectory() ? StringDecoder.decode( "" ) : StringDecoder.decode( "" ) ) + m.name;
		return myString.compareToIgnoreCase( otherString );				
	}
}
