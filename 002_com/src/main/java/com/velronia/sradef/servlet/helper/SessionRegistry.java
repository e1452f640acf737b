package com.velronia.sradef.servlet.helper;

import java.util.Hashtable;
import java.util.Iterator;

public class SessionRegistry {
	/** All the sessions that are currently alive or active */
	private Hashtable<String, SessionInfo> sessions = new Hashtable<String, SessionInfo>();

	// ============================================== Singleton Concept
	private static SessionRegistry instance = null;
	
	/**
	 * Returns an iterator to go through the set of all session information
	 * instances available.
	 * 
	 * @return An iterator when called {@link java.util.Iterator#next()} returns
	 *         a reference to a SessionInfo instance
	 */
	public Iterator<SessionInfo> sessionIterator() {
		return sessions.values().iterator();
	}
	
	/**
	 * Returns the session information stored for the specified user, creating
	 * and storing a new one if none exists.
	 * @param userId User id
	 * @return A {@code SessionInfo} instance stored for that user
	 */
	public SessionInfo getOrCreate(String userId) {
		SessionInfo sessionInfo = sessions.get(userId);
		if (sessionInfo == null) {
			sessionInfo = new SessionInfo(userId);
			sessions.put(userId, sessionInfo);
		}
		
		return sessionInfo;
	}
	
	public static SessionRegistry getInstance() {
		if (instance == null)
			instance = new SessionRegistry();
		
		return instance;
	}
}
