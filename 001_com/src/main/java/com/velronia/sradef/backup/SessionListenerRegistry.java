/*
 * Keeps one shared, lazily created list of HTTP session listeners that callers add to and remove
 * from. The list is not copied or locked anywhere in this class.
 */
package com.velronia.sradef.backup;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionListener;

public class SessionListenerRegistry {

	private static SessionListenerRegistry instance = null;

	private List<HttpSessionListener> listeners = new ArrayList<HttpSessionListener>();
	
	/**
	 * Returns the live list, so a caller's changes to it change the registry.
	 */
	public List<HttpSessionListener> getListeners() {
		return listeners;
	}

	private SessionListenerRegistry(){}
	
	public static SessionListenerRegistry getInstance(){
		if( instance == null ){
			instance = new SessionListenerRegistry();
		}
		return instance;
	}
	
	public void removeListener( HttpSessionListener listener ){
		listeners.remove( listener );
	}
	
	public void addListener( HttpSessionListener listener ){
		listeners.add( listener );
	}
}
