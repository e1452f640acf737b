/*
 * Keeps one shared instance with a list of listeners and passes each file access out to all of
 * them. Callers get the instance, register listeners, and then call notifyListeners, which does
 * nothing unless a system property turns it on.
 */
package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Notifies the registered listeners each time a file is accessed.
 * Details about each access are passed to the listeners through FileAccessRecord.
 * @see AbstractFileAccessLogger
 * 
 */
public class FileAccessNotifier {

	private static FileAccessNotifier instance =null;
	protected List <FileAccessListener> listeners = new ArrayList<FileAccessListener>();
	public static final String EMPTY_STRING_1 = "";
	public static final String EMPTY_STRING_2 = "";
	public static final String EMPTY_STRING_3 = "";
	public static final String EMPTY_STRING_4 = "";
	public static final String EMPTY_STRING_5 = "";
	

	public int listenerCount() {
		return listeners.size();
	}

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static FileAccessNotifier getInstance(){
		if (instance == null) instance = new FileAccessNotifier();
		return instance;
	}
	
	public void addListener( FileAccessListener l){
		// Null listeners are ignored, and a listener added twice is notified twice.
		if ( l !=null) listeners.add(l);
	}
	
	private FileAccessNotifier(){
	}

	
	public void notifyListeners( File sourceFile, File targetFile, FileAccessEvent faEvent, String userName, String sessionId, String clientAddress, String extraInfo, String location, int typeOverride){
		// Notification is disabled unless the system property is set to something other than "false".
		if (System.getProperty(unnamed.M.B(""),"false").equalsIgnoreCase("false")) return;
		try {
			// When location ends with the given marker, its last character is dropped.
			if ( location != null && location.endsWith(unnamed.M.B(""))){
				location = location.substring(0,location.length()-1);
			}
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				FileAccessListener fal = (FileAccessListener) it.next();
				// Each listener gets its own record, so changes one listener makes to the public
				// fields do not reach the next.
				FileAccessRecord far = new FileAccessRecord( sourceFile, targetFile, faEvent, userName, sessionId, clientAddress, extraInfo, location);
				far.typeOverride = typeOverride;
				fal.onFileAccess(far);
			}
		} catch (Throwable t) {
			// Any Throwable, including one from a listener, ends the loop, so later listeners miss
			// that access; it is logged rather than passed to the caller.
			LoggingFW.log(40000, this, unnamed.M.B("") + t.getMessage());
		}
	}
}
