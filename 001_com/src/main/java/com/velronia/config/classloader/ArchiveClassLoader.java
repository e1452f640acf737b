package com.velronia.config.classloader;

import com.velronia.util.ZipArchive;

public class ArchiveClassLoader extends BaseClassLoader {
	private ZipArchive archive;
	
	public ArchiveClassLoader(String archivePath, ClassLoader parentLoader) {
		super(parentLoader);
		this.archive = new ZipArchive(archivePath);
	}

	public ArchiveClassLoader(String archivePath) {
		this.archive = new ZipArchive(archivePath);
	}

	/**
	 * Returns the bytes for a class name. The class name is translated into
	 * its resource path before the entry is read from the archive.
	 */
	@Override
	protected byte[] readClassBytes(String className) {
		byte[] b = null;
		className = toResourcePath(className);

		b = archive.readEntry(className);
		return b;
	}
	
}
