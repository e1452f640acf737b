package com.velronia.commons.util.classloader;

import com.velronia.commons.util.ZipContentLoader;

/**
 * This is an implementation of the {@link BytesClassLoader} which loads class
 * bytes through a {@link ZipContentLoader}. 
 */
public class SourceClassLoader extends BytesClassLoader {

	private ZipContentLoader byteSource;
	
	public SourceClassLoader(String zipFile){
		this.byteSource = new ZipContentLoader(zipFile);
	}

	public SourceClassLoader(String zipFile, ClassLoader parent){
		super(parent);
		this.byteSource = new ZipContentLoader(zipFile);
	}

	/**
	 * Loads the class bytes of a given class name
	 */
	@Override
	protected byte[] loadClassBytes(String classname) {
		classname = toResourcePath(classname);
		return byteSource.getEntryBytes(classname);
	}
	
	
}
