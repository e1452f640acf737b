package com.velronia.extract;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class implements a jar class loader which is responsible for loading classes from a jar file.
 * This class is designed to be used as a singleton class. To get an instance of this class use the following code sample:
 * <pre>
 * PluginLoader loader = PluginLoader.getInstance();
 * </pre>
 * Once the instance is obtained, it can be used as follows:
 * <pre>
 * Extractor extractor = loader.loadClass(className, jarFile).newInstance();
 * </pre>
 */
public class PluginLoader {
	// --------------------------------------------------------------------------------------------------------------------
	// 						 MEMBERS
	// --------------------------------------------------------------------------------------------------------------------
	private ClassLoader loader;

	private static PluginLoader instance = null;

	
	// --------------------------------------------------------------------------------------------------------------------
	// 						 METHODS
	// --------------------------------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public Class<Extractor> loadClass (String className, File jarFile) throws ClassNotFoundException
	{
		/* The class loader is created once, from the first jar file given */
		if (loader == null) {
			try {
				initLoader(jarFile);
			} catch (MalformedURLException e){
				LoggingFW.log(40000, this, unnamed.D.k("") + className + unnamed.D.k("") + jarFile + unnamed.D.k("") + e.getMessage());
				return null;
			}
				
		}

		if (loader == null) {
			throw new ClassNotFoundException(unnamed.D.k("") + className + unnamed.D.k(""));
		}

		return (Class<Extractor>) Class.forName (className, true, loader);
	}

	// --------------------------------------------------------------------------------------------------------------------
	// 						 INSTANCE METHODS
	// --------------------------------------------------------------------------------------------------------------------	
	/**
	 * Returns the jar class loader object
	 * 
	 * @return jar class loader class object
	 */
	static public PluginLoader getInstance(){
		if (instance == null)
			instance = new PluginLoader();
		
		return instance;
	}

	/**
	 * Initializes loader object for a given jar file.
	 * 
	 * @param pluginFile the jar file from which classes are to be loaded
	 * @exception MalformedURLException if the jar file cannot be converted to a URL
	 */
	public void initLoader(File pluginFile) throws MalformedURLException {
		URL urls[] = new URL[1];
		urls[0] = pluginFile.toURI().toURL();

		if (urls == null || urls.length == 0) {
			loader = getClass().getClassLoader();
		} else {
			loader = new URLClassLoader (urls, ClassLoader.getSystemClassLoader());
		}
	}

	// --------------------------------------------------------------------------------------------------------------------
	// 						 PRIVATE CONSTRUCTOR
	// --------------------------------------------------------------------------------------------------------------------
	private PluginLoader() {
		
	}


}
