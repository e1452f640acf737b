/*
 * Holds the display data of one listed entry on top of FolderHolder, through plain getters and
 * setters: size, modification time, link, a second path, label and owner.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FolderItem extends FolderHolder implements Serializable 
{	
	protected long size2, modified;
	protected String url, path2, label, owner;	
	
	public void setOwner(String owner) { this.owner = owner; }
	public void setPath2(String value) { path2 = value; }
	public long getModified() { return modified; }
	public void setUrl(String url) { this.url = url; }
	
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_FILE = 2;

	public String getLabel() { return label;}
	public String getOwner() { return owner; }
	/**
	 * Stores into size2, which getSize2 reads back.
	 */
	public void setSize(long sz) { size2 = sz;}
	/**
	 * A null path2 is replaced by a fixed default text rather than returned as null.
	 */
	public String getPath2() { return (path2==null? unnamed.D.k(""):path2); }
	public void setLabel(String value) { label = value; }
	public long getSize2() { return size2; }
	public void setModified(long d) { modified = d; }
	public String getUrl() { return url; }
	
}
