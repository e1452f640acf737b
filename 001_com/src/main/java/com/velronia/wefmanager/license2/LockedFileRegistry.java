package com.velronia.wefmanager.license2;

import com.velronia.common.error.StoreException;
import com.velronia.common.config.AbstractConfig;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheFolder;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Registry of files that have been locked. Allows unlocking of a file.
 * The registry is stored as XML in the home directory.
 */
public class LockedFileRegistry extends AbstractConfig {
	private static LockedFileRegistry instance = null;
	private static final String  LOCKED_FILE_KEY 	= "lockedFile"
		, LOCKED_AT_KEY 	= "lockedAt"
		, LOCKED_BY_KEY		= "lockedBy"
		, EXPIRES_ON_KEY	= "expiresOn"
		, MOUNTING_POINT_KEY= "mountingPoint"
		, PATH_KEY			= "path"
		;
	private static final String ENTRIES_KEY = "LockedFileEntries";

	// Key = locked file, value = its lock info
	Map<File, FileLockInfo> lockedFiles = new Hashtable<File, FileLockInfo>();

	public void clearAll() {
		lockedFiles.clear();
		load();
	}

	public FileLockInfo getEntry(File f) {
		if (f == null) {
			return null;
		}
		FileLockInfo info = lockedFiles.get(f);
		return info;
	}

	/**
	 * @param mPoint mounting point of the file
	 * @param s path of the file
	 * @param fName folder that holds the lock; null unlocks regardless of owner
	 * @return true if the specified file was unlocked successfully
	 */
	public boolean unlock(String mPoint, String s, String fName) {
		FileLockInfo ff = new FileLockInfo(mPoint, s);
		ff.setFolderName(fName);
		
		File f = ff.getFileLocation();
		FileLockInfo info = lockedFiles.get(f);
		if (info == null) {
			return false;
		}
		if (f == null) {	
			return false;
		}
		if (fName == null) {
			lockedFiles.remove(f);
			return true;
		}
		
		if (info.getFolderName().equalsIgnoreCase(fName)) {
			lockedFiles.remove(f);
			return true;
		}
		return false;
	}

	private File getStorageFile() {	
		File f = new File(ServerConfig.getInstance().getHomeDirPath(), StringDecoder.decode(""));
		return f;
	}

	public boolean save() {
		document = newDocument();
		Node root = document.createElement(StringDecoder.decode(""));
		Node registryElt = document.createElement(ENTRIES_KEY);

		// Serialize it
		Iterator iter = lockedFiles.values().iterator();
		while (iter.hasNext()) {
			FileLockInfo info = (FileLockInfo) iter.next();
			if (!info.isValid()) {
				continue;
			}
			if (info.isExpired()) {
				continue;
			}

			Element eltFile = document.createElement(LOCKED_FILE_KEY);
			addTextElement(eltFile, LOCKED_AT_KEY, info.getCreationTime() + "");
			addTextElement(eltFile, LOCKED_BY_KEY, info.getFolderName());
			addTextElement(eltFile, EXPIRES_ON_KEY, info.getExpirationTime() + "");
			addTextElement(eltFile, MOUNTING_POINT_KEY, info.getRootName());
			addTextElement(eltFile, PATH_KEY, info.getFileName());
			
			registryElt.appendChild(eltFile);
		}
		root.appendChild(registryElt);
		document.appendChild(root);
		return saveTo(getStorageFile());
	}

	/**
	 * @return the count
	 */
	public int count() {
		return lockedFiles.size();
	}


	public static LockedFileRegistry getInstance() {
		if (instance == null) {
			instance = new LockedFileRegistry();
		}
		return instance;
	}

	private LockedFileRegistry() {
		load();
	}

	/**
	 * Reads the stored registry, if any, into the map.
	 */
	private void load() {
		File f = getStorageFile();
		if (!f.exists()) {
			return;
		}

		boolean success = loadFrom(f);
		if (!success) {
			Logger2.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode(""));
			return;	// Give up - not worth it
		}

		Node registryElt = findNode(ENTRIES_KEY, 2);
		if (registryElt == null) {
			return;
		}

		// Deserialize it
		NodeList children = registryElt.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				FileLockInfo info = new FileLockInfo();
				info.setCreationTime(	getLong(item, LOCKED_AT_KEY, 0));
				info.setFolderName(				getText(item, LOCKED_BY_KEY));
				info.setExpirationTime(	getLong(item, EXPIRES_ON_KEY, 0));
				info.setRootName(				getText(item, MOUNTING_POINT_KEY));
				info.setFileName(				getText(item, PATH_KEY));
				File key = info.getFileLocation();
				if (info.isValid() && key != null) {	// Don't want invalid entries in the map
					lockedFiles.put(key, info);
				}
			}
		}
		return;
	}

	/**
	 * @param f File to lock
	 * @param info Lock info for this file
	 * @return true if the lock was stored, false if the lock info is not valid
	 * @throws StoreException if f is null or the file is locked by an existing folder
	 */
	public boolean lock(File f, FileLockInfo info) throws StoreException {
		if (f == null) {
			throw new StoreException(StringDecoder.decode(""));
		}

		// See if it's already locked
		FileLockInfo existing = getEntry(f);
		if (existing != null) {
			CacheFolder cf = AccountManager.getInstance().findFolder(existing.getFolderName());
			if (cf != null) {
				throw new StoreException(StringDecoder.decode("") + cf.getDescription());
			}
			
			// The owning folder no longer exists - unlock without throwing
			unlock(info.getRootName(), info.getFileName(), null);
		}

		if (info.isValid()) {
			lockedFiles.put(f, info);
			return true;
		}
		return false;
	}
}
