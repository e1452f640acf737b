/*
 * Deletes a session's temporary files when that session is destroyed. The single instance
 * registers itself with the session listener registry when it is built, so getInstance must be
 * called once before any cleanup can happen. Files are chosen by their name starting with the
 * session id inside the temp zip directory.
 */
package com.velronia.wefmanager.util;

import com.velronia.sradef.util.SessionListenerRegistry;
import com.velronia.wefmanager.server2.UserFileManagerServer;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionFileCleaner implements HttpSessionListener{

	private static SessionFileCleaner instance = null;

	public static SessionFileCleaner getInstance(){
		if ( instance == null ){
			instance = new SessionFileCleaner();
		}
		return instance;
	}

	private SessionFileCleaner(){
		SessionListenerRegistry.getInstance().addListener(this);
	}

	private void deleteSessionFiles(HttpSessionEvent se){

		final String sessionId = se.getSession().getId();
		File tmpDir = new File(UserFileManagerServer.tempZipDirPath);
		if ( ! (tmpDir.exists()&&tmpDir.isDirectory()) ){
			return;
		}

		File [] files = tmpDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Any name that begins with the id counts, so id abc selects both abc.zip and
				// abc_1.zip.
				if ( name != null && name.startsWith(sessionId)){
					return true;
				}
				return false;
			}
		});

		// listFiles returns null on an I/O error, and then nothing is deleted.
		if ( files == null ){
			return;
		}

		for (int i=0; i<files.length; i++){
			files[i].delete();
		}
	}

	@Override
	public void sessionCreated(HttpSessionEvent se) {
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		deleteSessionFiles(se);
	}
}
