/*
 * Links a user login to a shared folder's primary key and holds a permission bitmask for that
 * folder: 1 read, 2 write, 4 delete, 8 rename, 16 copy/paste, 32 new folder and 64 zip/unzip. Each
 * setAllowX sets or clears only its own bit and each isAllowX tests it through BitUtils, while
 * getPermFlag and setPermFlag expose the whole mask. The folder's display name is looked up
 * through UserManager by the stored key.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.BitUtils;

/**
 * This bean stores information about a specific folder object associated with a
 * user: its permission flags and an "includeFolders" flag.
 */
public class UserFolder {

	private String sharedFolderNamePk;
    private String userLogin;
    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private boolean includeFolders;

    /**
	 * This set of permission flags determines what a user can and can't do with a
	 * shared folder.
	 */
	private int permFlags;

    public void setIncludeFolders (boolean f) {
        includeFolders = f;
    }
    public boolean isIncludeFolders() {
        return includeFolders;
    }

    public void setSharedFolderNamePk(String val) {
        this.sharedFolderNamePk = val;
    }
    public void setUserLogin(String val) {
        this.userLogin = val;
    }
	public String getSharedFolderName() {
		// Looks the folder up by key with no UserHolder and returns an empty string when none is
		// found, so callers never get null.
		FolderHolder fh = UserManager.getInstance().fetchFolderByPk(sharedFolderNamePk, (UserHolder) null);
		return (fh!=null ? fh.getSharedName():"");
	}
    public String getSharedFolderNamePk() {
        return sharedFolderNamePk;
    }
    public String getUserLogin() {
        return userLogin;
    }

	/**
	 * Converts an account that has older values: when write is allowed, the
	 * copy/paste, delete, new-folder, rename and zip/unzip rights are turned on too.
	 */
	public void initialFlagFromOlderValues() {
		
		// Only masks with the write bit 2 change, and read and write stay as they are. Example:
		// permFlags 3 (read and write) becomes 3|16|4|32|8|64 = 127, and a second call changes
		// nothing because OR adds no new bits.
		if (isAllowWrite()) {
			permFlags |= 0x10;
			permFlags |= 4;
			permFlags |= 0x20;
			permFlags |= 8;
			permFlags |= 0x40;
		}
	}

	public boolean isAllowDelete() {
		return BitUtils.hasBits(permFlags, 4);
	}

	public boolean isAllowWrite() {
		return BitUtils.hasBits(permFlags, 2);
	}

	public boolean isAllowRead() {
		return BitUtils.hasBits(permFlags, 1);
	}

	public void setAllowRead(boolean val) {
		if (val) {
			permFlags = BitUtils.setBits(permFlags, 1);
		} else {
			permFlags = BitUtils.clearBits(permFlags, 1);
		}
	}

	public void setAllowWrite(boolean val) {
		if (val) {
			permFlags = BitUtils.setBits(permFlags, 2);
		} else {
			permFlags = BitUtils.clearBits(permFlags, 2);
		}
	}

	public boolean isAllowRename() {
		return BitUtils.hasBits(permFlags, 8);
	}

	public void setAllowDelete(boolean val) {
		if (val) {
			permFlags = BitUtils.setBits(permFlags, 4);
		} else {
			permFlags = BitUtils.clearBits(permFlags, 4);
		}
	}
	
	public int getPermFlag() {
		return permFlags;
	}

	public void setPermFlag(int val) {
		// Replaces the whole mask with no check, so bits outside 1 to 64 are kept and returned by
		// getPermFlag.
		permFlags = val;
	}

	public void setAllowRename(boolean val) {
		if (val) {
			permFlags = BitUtils.setBits(permFlags, 8);
		} else {
			permFlags = BitUtils.clearBits(permFlags, 8);
		}
	}


	public boolean isAllowCopyPaste() {
		return BitUtils.hasBits(permFlags, 16);
	}

	public void setAllowCopyPaste(boolean val) {
		if (val) {
			permFlags = BitUtils.setBits(permFlags, 16);
		} else {
			permFlags = BitUtils.clearBits(permFlags, 16);
		}
	}

	public boolean isAllowNewFolder() {
		return BitUtils.hasBits(permFlags, 32);
	}

	public void setAllowNewFolder(boolean val) {
		if (val) {
			permFlags = BitUtils.setBits(permFlags, 32);
		} else {
			permFlags = BitUtils.clearBits(permFlags, 32);
		}
	}

	public boolean isAllowZipUnzip() {
		return BitUtils.hasBits(permFlags, 64);
	}

	public void setAllowZipUnzip(boolean val) {
		if (val) {
			permFlags = BitUtils.setBits(permFlags, 64);
		} else {
			permFlags = BitUtils.clearBits(permFlags, 64);
		}
	}

}
