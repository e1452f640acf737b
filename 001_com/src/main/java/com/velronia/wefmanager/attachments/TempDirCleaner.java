/*
 * Deletes expired temporary directories under a resolved base directory, driven by the HangMonitor
 * watchdog. Building the singleton registers it as a probe, so getInstance must be called before
 * any cleaning happens. Each runCheck outside shutdown lists the base directory, parses an expiry
 * time from each entry's name and removes directories whose expiry has passed.
 */
package com.velronia.wefmanager.attachments;

import com.velronia.common.exceptions.ProcessingException;
import com.velronia.common.util.FileUtil;
import com.velronia.logging.Logger2;
import com.velronia.watchdog.HangMonitor;
import com.velronia.watchdog.Probe;
import com.velronia.wefmanager.license2.DirectoryResolver;

import java.io.File;

public class TempDirCleaner implements Probe{
	private static TempDirCleaner instance = null;
	
	private TempDirCleaner(){
		final HangMonitor hm = HangMonitor.getInstance();
		hm.addProbe(this);
	
	}

	private void removeExpiredDirs(){
		
		// The base path comes from DirectoryResolver with selector 1. listFiles returns null if
		// that path is missing or is not a directory, which ends the pass quietly.
		final File dirs = new File(DirectoryResolver.getInstance().resolveDirectoryPath(1));
		final File[] tempDirs = dirs.listFiles();
		if(tempDirs==null){
			return;
		}
		
		for(int i=0; i<tempDirs.length; i++){
			try {
				// An unparsable name throws NumberFormatException, which is logged so one bad
				// entry does not stop the loop. A plain file with a past expiry is left in place.
				final long expiry = FileUtil.parseExpiry(tempDirs[i].getName());
				if(expiry<System.currentTimeMillis()){
					if(tempDirs[i].isDirectory()){
						// This should delete only the specific folder and not the entire folder
						FileUtil.deleteRecursively(tempDirs[i]);
					}
				}
			} catch (final NumberFormatException e) {
				Logger2.log(30000, this, unnamed.D.k("") + tempDirs[i].getAbsolutePath());
			} catch (final ProcessingException e) {
				Logger2.log(30000, this, unnamed.D.k("") + tempDirs[i].getAbsolutePath());
			}
		}

	}

	@Override
	public String getName3() {
		return unnamed.D.k("");
	}

	@Override
	public void runCheck(final boolean isShuttingDown) {
		// No deletion runs once shutdown has begun.
		if(isShuttingDown){
			return;
		}
		removeExpiredDirs();
	}
	
	/**
	 * The first call constructs the instance and registers the probe; later calls return that same
	 * instance without adding another probe.
	 */
	public static TempDirCleaner getInstance(){
		if(instance==null){
			instance = new TempDirCleaner();
		}
		return instance;
	}
}
