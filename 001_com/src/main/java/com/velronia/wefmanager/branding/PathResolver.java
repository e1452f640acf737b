/*
 * Turns a full path into a path relative to a user's home area, and joins root and sub paths.
 * resolveRoot reads fullPath and homeKey and overwrites rootPath. buildPath then combines rootPath
 * with subPath, so callers must set the public fields before calling either method.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;

import java.io.File;

public class PathResolver {

	public String fullPath;
	public String subPath;
	public String rootPath;
	public int entryCount;
	public String homeKey;
	public int rootOrder;
	

	public String buildPath() {
		if(this.rootPath == null) {
			this.rootPath = "";
		}
		if(this.subPath == null) {
			this.subPath = "";
		}
		// Empty parts are dropped so no stray separator appears. For example, root a/b and sub c
		// give a/b, then the separator, then c, before normalizing.
		String combined = this.rootPath.isEmpty() ? this.subPath : this.subPath.isEmpty() ? this.rootPath : this.rootPath + FileUtils.FILE_SEPARATOR + this.subPath;
		return FileUtils.normalizePath(combined, false);
	}

	public void resolveRoot() {
		this.rootPath = this.fullPath;
		// For the two home keys, the first folder whose directory starts the path wins, and
		// rootPath stays the full path if none does. A null homeKey throws here.
		if(this.homeKey.equals("Home") || this.homeKey.equals("SYNAMAN_USER_HOME")) {
			for(CacheFolder entry : AccountManager.getInstance().getFolders()) {
				if(entry.getDirectory() != null && entry.getDirectory().trim().length() > 0) {
					if(this.fullPath.startsWith(entry.getDirectory())) {
						this.rootPath = this.fullPath.substring(entry.getDirectory().length());
						break;
					}
				}
			}
			return;
		}
		CacheEntry2 cacheEntry = AccountManager.getInstance().getEntry(this.homeKey);
		if(cacheEntry != null) {
			this.rootPath = cacheEntry.relativePath(new File(this.fullPath));
		}
	}
	

}
