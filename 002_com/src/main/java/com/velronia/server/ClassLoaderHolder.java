/*
 * Keeps one shared ClassLoader in a singleton that getInstance creates on its first call; the
 * loader stays null until setClassLoader is called.
 */
package com.velronia.server;

public class ClassLoaderHolder {
   private static ClassLoaderHolder instance = null;
	private ClassLoader classLoader = null;
	
	private ClassLoaderHolder(){
   	// Nothing to do 
	}
	
	public ClassLoader getClassLoader(){
		return classLoader;
	}
	
	public void setClassLoader(ClassLoader value){
		classLoader = value;
	}
	
   public static ClassLoaderHolder getInstance(){
      if (instance  == null){
      	instance = new ClassLoaderHolder();
      }
		return instance;
   }
}
