/*
 * Describes one mount point as a display name, a server path and an int of permission bits. Each
 * PERM_ constant is a separate power of two, and each isXAllowed method masks out its own bit, so
 * rights combine with | and are tested independently.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class MountingPoint implements Serializable {
	public static final int PERM_READ = 1;
	public static final int PERM_WRITE = 2;
	public static final int PERM_DELETE = 4;
	public static final int PERM_RENAME = 8;
	public static final int PERM_COPY_PASTE = 16;
	public static final int PERM_NEW_FOLDER = 32;
	public static final int PERM_ZIP_UNZIP = 64;
	
	
	/**
	 * ORs all seven bits together: 1+2+4+8+16+32+64 = 127.
	 */
	public static int getFullPermission (){ return  PERM_READ | PERM_WRITE | PERM_DELETE | PERM_RENAME | PERM_COPY_PASTE |  PERM_NEW_FOLDER | PERM_ZIP_UNZIP; }  
	private String friendlyName;
	private String path;
	private int permFlag;
	
	/**
	 * permFlag starts at 0, and the class has no setter for it, so every isXAllowed check on such
	 * an instance returns false.
	 */
	public MountingPoint(){}
	
	public MountingPoint ( String friendlyName, String path, boolean read, boolean all ){
		this.friendlyName = friendlyName;
		this.path = path;
		if ( read ) permFlag|= PERM_READ;
		// The all flag adds every bit except read. Passing false, true therefore gives 126: write
		// and the other rights without read.
		if ( all ) permFlag |=  (PERM_WRITE | PERM_DELETE | PERM_RENAME | PERM_COPY_PASTE | PERM_NEW_FOLDER | PERM_ZIP_UNZIP ) ;
	}
	
	public MountingPoint ( String friendlyName, String path, int perm ){
		this.friendlyName = friendlyName;
		this.path = path;
		this.permFlag = perm;
	}
	
	public void setFriendlyName ( String s ) { this.friendlyName = s ;}
	public void setPath ( String s ) { this.path = s; }
	public String getFriendlyName(){ return this.friendlyName; }
	public String getPath(){ return this.path; }

	
	public boolean isReadAllowed(){
		return ( ( permFlag & PERM_READ) == PERM_READ);
	}

	public boolean isWriteAllowed(){
		return ( ( permFlag & PERM_WRITE) == PERM_WRITE);
	}
	
	public boolean isFileDeletionAllowed(){
		return ( ( permFlag & PERM_DELETE) == PERM_DELETE);
	}
	
	public boolean isRenamingAllowed(){
		return ( ( permFlag & PERM_RENAME) == PERM_RENAME);
	}
	
	public boolean isClipboardAllowed(){
		return ( ( permFlag & PERM_COPY_PASTE) == PERM_COPY_PASTE );
	}
	
	public boolean isNewFolderAllowed(){
		return ( ( permFlag & PERM_NEW_FOLDER) == PERM_NEW_FOLDER );
	}
	
	public boolean isZipAllowed(){
		return ( ( permFlag & PERM_ZIP_UNZIP) == PERM_ZIP_UNZIP );
	}
	
	/**
	 * Returns true only when every bit of perm is set. For example, flags 3 with perm 5 gives 3 &
	 * 5 = 1, so false. A perm of 0 always returns true.
	 */
	public boolean isAllowed ( int perm ){
		return ( ( permFlag & perm ) == perm );
	}
}
