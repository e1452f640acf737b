package com.velronia.commons.util.classloader;

import java.util.Hashtable;

/**
 * This abstract class implements a dynamic class loader that delegates
 * the loading of each class to the specific implementation. This will
 * allow incoming classes to make use of system classes. This is the
 * abstracted class for {@link SourceClassLoader}
 */
public abstract class BytesClassLoader extends ClassLoader {
	
	/**
	 * This class caches newly loaded classes
	 */
	private Hashtable<String, Class<?>> classCache = new Hashtable<String, Class<?>>();
	
	/**
	 * Package separator. By default, it will be \0, which means
	 * a slash is used.
	 */
	private char packageSeparator;
	
	/**
	 * Debug flag.
	 */
	protected boolean debug = false;  // Will make it available to sub classes
	
	/**
	 * Loads the class bytes and cache the class. If the class has been cached, it will
	 * load it from there first. It attempts to load the system class first, and if it
	 * is there, that's the class that gets returned.
	 */
	@Override
	public synchronized Class<?> loadClass(String className, boolean resolve) 
		throws ClassNotFoundException {
		
		debugLog(unnamed.M.B("") + className + "" + resolve + unnamed.M.B(""));
		Class<?> classInstance = classCache.get(className);

		if (classInstance != null){
			debugLog(unnamed.M.B(""));
			return classInstance;
		}
		
		/**
		 * Attempt to load system class first
		 */
		
		try {
			classInstance = super.findSystemClass(className);
			debugLog(unnamed.M.B(""));
			return classInstance;
		} catch (ClassNotFoundException ex){
			// Intentionally ignoring it
		}
		
		/**
		 * Unable to load system class, now load it from an external source
		 */
		debugLog(unnamed.M.B(""));
		
		// Get the class bytes
		byte classBytes[] = loadClassBytes(className);
		if (classBytes == null) {
			throw new ClassNotFoundException();
		}

		// Turn it into the class objet
		classInstance = defineClass(className, classBytes, 0, classBytes.length);
		if (classInstance == null) throw new ClassFormatError();

		// If the resolveIt flag is set, that means that we need to resolve it
		if (resolve) {
			resolveClass(classInstance);
		}

		// Class has been loaded, let's cache it
		classCache.put(className, classInstance);

		debugLog(unnamed.M.B(""));
		return classInstance;

	}
	

	/**
	 * This method will allow an external source to set the 
	 * package separator on the component. When this method
	 * is called, all the class names will be converted to 
	 * resource names by replacing the dots with this character, 
	 * and by adding the class file suffix to the end. 
	 */
	public void setPackageSeparator(char sep) {
		packageSeparator = sep;
	}
	

	/**
	 * This abstract method should be implemented by the customized 
	 * class loader implementations. This method must return a raw 
	 * byte array that reflects the class bytes for the particular 
	 * class that is specified through the parameter className argument.
	 *
	 * @param className
	 */
	protected abstract byte[] loadClassBytes(String className);
	
	/**
	 * Converts a class name to a resource name. Replaces all the dots (.) with
	 * the package separator (a slash by default) and appends the class file
	 * suffix at the end of the name.
	 */
	protected String toResourcePath(String classname) {
		
		if (packageSeparator == 0) {
			return classname.replace('.', '/') + unnamed.M.B("");
		} 
		
		return classname.replace('.', packageSeparator) + unnamed.M.B("");
		
	}
	
	/**
	 * This is a simple log method for console logging
	 */
	protected static void log(String message){
		System.out.println(message);
	}
	
	/**
	 * Logs the message when the debug flag is set.
	 */
	protected void debugLog(String message){
		if (debug){
			log(message);
		}
	}
	
	public BytesClassLoader(){
		super();
	}
	
	public BytesClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * Loads and resolves the class with the given name
	 */
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return loadClass(className, true);
	}
}
