package com.velronia.sradef.backup;

import com.velronia.server.WebAppInfo;

/**
 * Implements WebAppInfo to package task and its status
 */
public class BackupInfo implements WebAppInfo {

	String	name;
	String	path;
	String	folder;
	String	tag;

	long	size;
	String	description;

	@Override
	public String getDisplayName() {
		return description;
	}

	BackupInfo () {}

	@Override
	public java.lang.String getUrl() {
		return name;
	}

	@Override
	public String getDescription() {
		return folder;
	}

	BackupInfo(String name, String description, String folder, String path, long size) {
		super();
		this.name = name;
		this.description = description;
		this.folder = folder;
		this.path = path;
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getVersion() {
		return tag;
	}
	
}
