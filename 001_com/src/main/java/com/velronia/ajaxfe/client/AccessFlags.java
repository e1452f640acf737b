/*
 * Models the permission and attribute bits of one named path as an int bit set. The constructors
 * build the set either from two booleans or from a raw mask, and the query methods test bits
 * against it. READ through ARCHIVED each use one distinct bit, so they can be ORed together
 * freely.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class AccessFlags implements Serializable {
	
	private int flags;
	private String path, name;
	
	public static final int READ    = 0x01;
	public static final int WRITE   = 0x02;
	public static final int FOLDER  = 0x04;
	public static final int DELETE  = 0x08;	
	public static final int SHARED  = 0x10;	
	public static final int HIDDEN  = 0x20;
    public static final int ARCHIVED= 0x40;

    public AccessFlags() {     
    		
    	
    }
    
	/**
	 * 
	 * @param n The name
	 * @param p The path e.g. /home/user or /home/user/test.txt
	 * @param canSee grants the read flag
	 * @param isReg grants all flags other than read
	 */
	public AccessFlags(String n, String p, boolean canSee, boolean isReg) {	
		name = n;
		path = p;
		
		if (canSee) { flags |= READ; } 
		
		if (isReg) {
				// Together with READ, this sets every defined bit: the same mask that allFlags()
				// returns.
				flags |= DELETE | ARCHIVED | HIDDEN | WRITE | SHARED | FOLDER;
		}
				
	}
	
	public AccessFlags(String n, String p, int f) {	
		name = n; path = p; flags = f;
	}
	
	/**
	 * True only when every bit in f is set, so hasFlag(READ | WRITE) on a set holding just READ is
	 * false, and hasFlag(0) is always true.
	 */
	public boolean hasFlag(int f) { return (flags & f) == f;}
	
	public boolean isRead() { if ((flags & READ) == READ) return true; return false; 	}
	public boolean isWrite() { if ((flags & WRITE) ==WRITE) return true; return false;	}
	public boolean isDelete() { if ((flags & DELETE)==DELETE) return true; return false;	}	
	public boolean isShared() {if ((flags & SHARED)==SHARED) return true; return false;	} 	
	public boolean isFolder() {if ((flags & FOLDER)==FOLDER) return true; return false;	} 	
	public boolean isHidden() {if ((flags & HIDDEN)==HIDDEN) return true; return false;	} 	
	public boolean isArchived() { if ((flags & ARCHIVED)==ARCHIVED) return true; return false; }

	
	public String getName(){ return name; }
	
	public String getPath() { return path; }
		
	public void setName(String value) { name = value; }
	
	public void setPath(String value) { path = value; }
	
	public static int allFlags() {
		// The seven bits OR together to 0x7F, that is 127.
		return READ  | WRITE | FOLDER | DELETE | SHARED | HIDDEN | ARCHIVED;
	}
}
