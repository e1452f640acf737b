/*
 * Binds the logging inherited from AbstractFileAccessLogger to a DailyLogger writing into baseDir;
 * baseDir is fixed by the field initializer, which runs before the constructor creates the logger,
 * and getLogger hands that logger to the inherited code.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.commons.fileaccess.AbstractFileAccessLogger;
import com.velronia.commons.util.logging.DailyLogger;
import com.velronia.commons.util.logging.VelroniaLogger;

import java.io.File;

public class LocalRootResource extends AbstractFileAccessLogger {
	File baseDir 		= new File(System.getProperty("", unnamed.D.k("")));
	DailyLogger fileRoot;
	
	public LocalRootResource() {
		fileRoot = new DailyLogger(baseDir, unnamed.D.k(""), null);
	}
	
	protected VelroniaLogger getLogger() {
		return fileRoot;
	}

	public String getListenerName() {
		return unnamed.D.k("");
	}
	
	public File getBaseDir() {
		return baseDir;
	}
}
