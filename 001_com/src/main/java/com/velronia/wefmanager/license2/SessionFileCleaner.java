/*
 * When an HTTP session is destroyed, deletes the files in the session files directory whose names
 * begin with that session's ID. The constructor registers the single instance with
 * SessionListenerRegistry on the first getInstance call.
 */
package com.velronia.wefmanager.license2;

import com.velronia.sradef.backup.SessionListenerRegistry;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionFileCleaner implements HttpSessionListener {


	private static SessionFileCleaner INSTANCE = null;
	

	@Override
	public void sessionCreated(final HttpSessionEvent se) {
	}


	@Override
	public void sessionDestroyed(final HttpSessionEvent se) {
		deleteSessionFiles(se);
	}
	
	
	private void deleteSessionFiles(final HttpSessionEvent se) {
		
		final String sessionID = se.getSession().getId();
		File f = new File(com.velronia.wefmanager.storage.StoragePaths.SESSION_FILES_DIR);
		// A missing directory, or listFiles returning null on an I/O error, means nothing is
		// deleted.
		if(f.exists() && f.isDirectory()) {
			File[] files = f.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// Matching is by prefix: for ID "S1", both "S1.dat" and "S1-upload" match, but
					// "xS1" does not.
					if(name == null || !name.startsWith(sessionID)) {
						return false;
					} else {
						// file matches session id
						return true;
					}
				}
			});
			
			if(files == null) {
				return;
			}
			
			for(int i=0; i<files.length; i++) {
				// Delete results are not checked, so a file that cannot be removed stays in place
				// without any log.
				files[i].delete();
			}
		}
		
	}


	public static SessionFileCleaner getInstance() {

		if(INSTANCE == null) {
			INSTANCE = new SessionFileCleaner();
		}
		return INSTANCE;
	}
	

	
	private SessionFileCleaner() {
		SessionListenerRegistry.getInstance().addListener(this);
	}


}
