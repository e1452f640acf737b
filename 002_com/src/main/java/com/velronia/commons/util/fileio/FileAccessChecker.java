/*
 * Tests a file's access by opening it, and returns the failure message, or null when the file does
 * not exist or access works.
 */
package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.StringDecoder;

public class FileAccessChecker {
	
	public String readError(File file) {
		if ( !file.exists() ) 
			return null;
		
		// A regular file counts as readable once one byte can be read; the stream is closed in
		// finally whatever happens.
		if ( file.isFile() ) {
			FileInputStream fis = null;
			try { 
				fis = new FileInputStream(file); 
				fis.read(); 
				return null;
			} catch( FileNotFoundException fileNotFound) {
				return fileNotFound.getMessage();
			} catch( IOException io ) {
				return io.getMessage();
			} finally {
				if( null != fis ) 
					try{  fis.close();	} catch( IOException io ) {}
			}
		} else {
			File[] subfiles = null;
			// A directory is probed by listing it; listFiles gives null when it cannot be listed,
			// which yields a decoded message followed by the absolute path.
			if ((subfiles = file.listFiles()) == null) 
				return (StringDecoder.decode("") + file.getAbsolutePath());
		}
		
		return null;
	}
	
	public String writeError(File file) {
		if ( !file.exists() ) 
			return null;
		
		RandomAccessFile raf = null;
		try{
			// Opening and at once closing in the decoded mode tests access without writing data;
			// every failure, even a Throwable, becomes its message.
			raf = new RandomAccessFile(file, StringDecoder.decode("")); 
			raf.close();
			return null;
		} catch( FileNotFoundException fileNotFound) {
			return fileNotFound.getMessage();
		} catch( IOException io ) {
			return io.getMessage();
		} catch( SecurityException se ) {
			return se.getMessage();
		} catch( Throwable t ) {
			return t.getMessage();
		}
	}
	
}
