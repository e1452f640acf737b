package com.velronia.wefmanager.webdav;

import com.velronia.journal.AbstractJournalListener;
import com.velronia.logging.FileLogWriter;
import com.velronia.logging.LineSink;

import java.io.File;

public class LocalRootResource extends AbstractJournalListener {
	File baseDir 		= new File(System.getProperty("", unnamed.D.k("")));
	FileLogWriter fileRoot;
	
	public LocalRootResource() {
		fileRoot = new FileLogWriter(baseDir, unnamed.D.k(""), null);
	}
	
	protected LineSink getManager() {
		return fileRoot;
	}

	public String getFile() {
		return unnamed.D.k("");
	}
	
	public File getBaseDir() {
		return baseDir;
	}
}
