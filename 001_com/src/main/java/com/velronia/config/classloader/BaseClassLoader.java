/*
 * Finds classes first in its own cache, then through the system class loader, and only then in the
 * bytes a subclass supplies from readClassBytes, which it defines and caches. loadClass is
 * synchronized, so lookups and definitions run one at a time on each instance. toResourcePath
 * turns dotted names into entry paths using the separator set by setSeparator. Debug messages go
 * to standard output only while debug is true.
 */
package com.velronia.config.classloader;

import java.util.Hashtable;

import unnamed.StringDecoder;

public abstract class BaseClassLoader extends ClassLoader {
	/**
	 * Holds only classes this loader defined itself, keyed by the requested name; classes found
	 * through the system loader are not stored.
	 */
	private Hashtable<String, Class<?>> cache = new Hashtable<String, Class<?>>();
	protected boolean debug = false; 
	/**
	 * Zero, the default for char, makes toResourcePath use '/'.
	 */
	private char fileSeparator;
	

	public BaseClassLoader(ClassLoader parent) {
		super(parent);
	}
	
	public BaseClassLoader() {
		
	}

	/**
	 * This method must be implemented by the sub-classes
	 */
	protected abstract byte[] readClassBytes(String className);
	
	protected String toResourcePath(String className) {
		// For example, a.b.C becomes a/b/C followed by the appended suffix, or a\b\C when the
		// separator is set to '\\'.
		if(this.fileSeparator == 0) {
			return className.replace('.', '/') + StringDecoder.decode("");
		}
		return className.replace('.', this.fileSeparator) + StringDecoder.decode("");
	}
	
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		// This one-argument form always asks for resolution by passing true.
		return (loadClass(className, true));
	}
	
	@Override
	public synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
		debugLog(StringDecoder.decode("") + className + StringDecoder.decode("") + resolve + StringDecoder.decode(""));
		Class<?> result = cache.get(className);
		if(result != null) {
			debugLog(StringDecoder.decode(""));
			return (result);
		}
		
		try {
			// System classes win over subclass bytes; the parent given to the constructor is not
			// asked in this method.
			result = super.findSystemClass(className);
			debugLog(StringDecoder.decode(""));
			return (result);
		}
		catch (ClassNotFoundException e) {
			debugLog(StringDecoder.decode(""));
		}

		byte[] classData = readClassBytes(className);
		// A null result from the subclass means the class is unknown.
		if (classData == null) {
			throw new ClassNotFoundException();
		}
		
		// Defines the class from the supplied byte array, without any protection domain
		result = defineClass(className, classData, 0, classData.length);
		if (result == null) {
			throw new ClassFormatError();
		}
		if (resolve) resolveClass(result);
		// Caching stops a second defineClass for the same name, which the JVM would reject with a
		// LinkageError.
		cache.put(className, result);
		debugLog(StringDecoder.decode(""));
		return (result);
	}

	protected void debugLog(String msg) {
		if(debug) {
			log(msg);
		}
	}
	
	protected static void log(String msg) {
		System.out.println(msg);
	}

	public void setSeparator(char c) {
		this.fileSeparator = c;
	}
}
