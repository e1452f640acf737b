/*
 * Periodically deletes subdirectories of configured folder 1 whose names carry a timestamp that is
 * already in the past. The private constructor registers the single instance with TaskScheduler,
 * so the first getInstance call is what starts the cleaning. The scheduler then calls
 * runScheduledTask, which does nothing while a server shutdown is pending.
 */
package com.velronia.wefmanager.scan;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.wefmanager.util.FolderPaths;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Wakes up periodically to delete the temporary directories whose
 * timestamp has passed.
 */
public class TempDirCleaner implements ScheduledTask {
	
	private static TempDirCleaner instance = null;
	
	public static TempDirCleaner getInstance() {
		if ( instance == null ) {
			instance = new TempDirCleaner();
		}
		
		return instance;
	}
	
	private void deleteOldDirectories() {
		File parent = new File( FolderPaths.getInstance().getFolderPath( 1 ));
		File files [] = parent.listFiles();
		// listFiles returns null when the path is not a readable directory, and the pass then ends
		// with nothing deleted.
		if ( files == null ) {
			return;
		}
			
		for ( int i=0; i<files.length; i++ ) {
			try {
				// A name that cannot be parsed is logged and skipped, and the loop moves on to the
				// next entry.
				long timeStamp = FileUtil2.getTimestampFromName( files [i].getName());
				long now = System.currentTimeMillis(); 
				// Regular files are never deleted. For example, a directory whose name yields a
				// time 1000 ms before now is removed, while one whose name yields a future time is
				// kept until a later run.
				if ( timeStamp < now  /* old enough */  &&  files [i].isDirectory()) {
					FileUtil2.deleteRecursively( files[i]);
				}
			} catch (NumberFormatException ne) {
				LoggingFW.log( 30000, this, StringDecoder.decode("") + files [i].getAbsolutePath());
			} catch (VelroniaException se) {
				LoggingFW.log( 30000, this, StringDecoder.decode("") + files [i].getAbsolutePath());
			}
		}
	}
	
	private TempDirCleaner() {
		/*
		 * Add this as a scheduled task to be executed periodically
		 */
 		TaskScheduler.getInstance().addTask( this );
	}
	
	@Override
	public void runScheduledTask( boolean serverShutdownPending) {
		if ( serverShutdownPending ) { 
			return;
		} else {
			deleteOldDirectories();
		}
	}
	
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

}
