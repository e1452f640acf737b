/*
 * Builds an Extractor by reflection and initializes it by calling open with a stream made from the
 * given file. The class comes either from a plugin jar, through PluginLoader, or from the class
 * path. getExtractor picks the mode and the jar location from system properties, and
 * createExtractor then loads the class, creates the instance and calls open. Every failure is
 * logged and ends in a null result rather than an exception.
 */
package com.velronia.extract;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;

/**
 * Creates and initializes extractors, either from a plugin jar file or from the class path.
 */
public class ExtractorFactory {
	// --------------------------------------------------------------------------------------------------------------------
	// 						 MEMBERS
	// --------------------------------------------------------------------------------------------------------------------
	private static ExtractorFactory instance = null;
	private static final String EMPTY_VALUE = ""; 

	
	// --------------------------------------------------------------------------------------------------------------------
	// 						 METHODS
	// --------------------------------------------------------------------------------------------------------------------
	private Extractor createExtractor(String classFileName, File pluginFile, InputStream stream) {
		// Stays null unless the instance is created, so each caught exception below ends in a null
		// return.
		Extractor ext = null;

		try {
			// The jar is used only if it is given and exists; otherwise the class is resolved with
			// Class.forName through the class loader of this class.
			if (pluginFile != null && pluginFile.exists()) {
				PluginLoader loader = PluginLoader.getInstance();

				@SuppressWarnings("unchecked")
				Class<Extractor> cl = loader.loadClass(classFileName, pluginFile);
				ext = cl.newInstance();
			}
			else {
				@SuppressWarnings("unchecked")
				final Class<Extractor> extractorClass = (Class<Extractor>) Class.forName(classFileName); 
				ext = extractorClass.newInstance();
			}

			LoggingFW.log(10000, EMPTY_VALUE, unnamed.D.k(""));

			/* Initialize the plugin with any config info it requires */
			if (ext != null) {
				try {
					// A failing open discards the new instance and returns null, so callers never
					// receive an extractor whose open did not complete.
					ext.open(stream);
				} catch (VelroniaException ex) {
					LoggingFW.log(40000, this, unnamed.D.k("") + ex.getMessage());
					return null;
				}
			}
		}
		catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, unnamed.D.k("") + classFileName + unnamed.D.k("") + e.getMessage());
		}
		catch (InstantiationException e) {
			LoggingFW.log(40000, this, unnamed.D.k("") +  e.getMessage());
		}
		catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, unnamed.D.k("") +  e.getMessage());
		}


		return ext;
	}

	
	// --------------------------------------------------------------------------------------------------------------------
	// 						 INSTANCE METHODS
	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Returns the extractor factory
	 * 
	 * @return the single extractor factory object
	 */
	static public ExtractorFactory getInstance(){
		if (instance == null)
			instance = new ExtractorFactory();
		
		return instance;
	}

	public Extractor getExtractor(String file){
		final String classFileName = unnamed.D.k("");
		File pluginFile = new File(unnamed.D.k(""), unnamed.D.k(""));

		Extractor extractor = null;
		
		if (System.getProperty(unnamed.D.k(""), unnamed.D.k("")).equalsIgnoreCase(unnamed.D.k(""))) {
			// When the default jar is absent, a path taken from another system property is tried
			// instead, but only if that property is set.
			if (!pluginFile.exists() && System.getProperty(unnamed.D.k("")) != null) {
				pluginFile = new File(System.getProperty(unnamed.D.k("")));
			}
		
			/* Give up if the plugin file is still missing and the setting requires it */
			if (!pluginFile.exists()) {
				// A further property decides whether a missing jar is fatal. If it is not, the
				// missing file is passed on to createExtractor, whose exists check sends it down
				// the class-path branch.
				if (System.getProperty(unnamed.D.k(""), unnamed.D.k("")).equalsIgnoreCase(unnamed.D.k(""))) {
					LoggingFW.log(40000, this, unnamed.D.k(""));
					return null;
				}
			}

			extractor = createExtractor(classFileName, pluginFile, FileUtil2.toInputStream(file)); 
		}
		else{
			// A null plugin file always makes createExtractor use Class.forName.
			extractor = createExtractor(unnamed.D.k(""), null, FileUtil2.toInputStream(file)); 
		}
		
		return extractor;
	}
	
	
	
	// --------------------------------------------------------------------------------------------------------------------
	// 						 PRIVATE CONSTRUCTOR
	// --------------------------------------------------------------------------------------------------------------------
	private ExtractorFactory() {
		
	}

}
