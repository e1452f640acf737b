/*
 * Keeps one shared ClassLoader reference in a lazily created singleton; getClassLoader returns
 * null until setClassLoader has been called, and each later call replaces the stored value.
 */
package com.velronia.server;

/**
 * Holds a shared reference to a class loader.
 */
public class LoaderHolder {

	private ClassLoader classLoader = null;
	private static LoaderHolder instance = null;
	
	public static LoaderHolder getInstance(){
		if(instance == null){
			instance = new LoaderHolder();
		}
		return instance;
	}
	
	public ClassLoader getClassLoader(){
		return classLoader;
	}
	
	public void setClassLoader(ClassLoader classLoader){
		this.classLoader = classLoader;
	}
	
	private LoaderHolder() {
		super();
	}
}
