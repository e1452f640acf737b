/*
 * Counts HTTP sessions in static counters, passes each creation and destruction event on to the
 * listeners held by SessionListenerRegistry, and writes a debug log line per event. Counter
 * updates run under one shared lock object. A creation raises both the total and the active count,
 * while a destruction lowers only the active count, so the total only grows.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import unnamed.StringDecoder;

public class DefaultSessionListener implements HttpSessionListener {

	/**
	 * Static because the counters are static: every listener instance must synchronize on this
	 * same object for the increments and decrements to stay consistent.
	 */
	private static String lock = "Mutex"; 
	private static final String TRACKER_NAME = "SessionTracker"; 

    private static int activeSessions = 0;
    private static int totalSessions = 0;
	
		public static int getTotalSessions() {
			return totalSessions;
		}

	    @Override
		public void sessionCreated(HttpSessionEvent sessionEvent) {
	        // Increment the active and total session count variables by 1.
	        synchronized (lock) {
	        	totalSessions++;
	        	activeSessions++;
			}
	        

	        // Events are passed on after the counters change and in registry order; each element
	        // is cast to HttpSessionListener, so an element of another type throws
	        // ClassCastException and stops the later listeners and the log line.
	        List listeners = SessionListenerRegistry.getInstance().getListeners();
	        for ( int i = 0 ; i < listeners.size() ; i++ ) {
	        	HttpSessionListener l = ( HttpSessionListener) listeners.get(i);
	        	l.sessionCreated( sessionEvent );
	        }
	        logSession( sessionEvent, true );
		}
		
		

		public static int getActiveSessions() {
	        // A negative count means more destroy events than create events were seen; it is
	        // clamped to 0 and stays there, so the next creation reports 1.
	        if ( activeSessions < 0 ) {
	        	synchronized (lock) {
		            activeSessions = 0;
				}
	        }
	        return activeSessions;
	    }

		
	    @Override
		public void sessionDestroyed(HttpSessionEvent sessionEvent) {
	        // Decrement the active session count variable by 1.
	        synchronized (lock) {
	        	activeSessions--;
			}
	        
	        List listeners = SessionListenerRegistry.getInstance().getListeners();
	        for ( int i = 0 ; i < listeners.size() ; i++ ) {
	        	HttpSessionListener l = ( HttpSessionListener) listeners.get(i);
	        	l.sessionDestroyed( sessionEvent );
	        }
	        
	        logSession( sessionEvent, false );
		}

		private void logSession( HttpSessionEvent sessionEvent, boolean creating) {

			// Returns before touching the session when debug logging is off for the tracker name.
			if ( !LoggingFW.isDebugEnabled( TRACKER_NAME ) ) {
	            return;
	        }

	        HttpSession session = sessionEvent.getSession();
	        if ( session == null ) {
	        	return;
	        }
	        
	        if ( creating ) {
		        LoggingFW.log(10000, TRACKER_NAME, session.getId() + StringDecoder.decode(""));
		        return;
	        }
	        
	        // age runs from creation to now; inactive is last access minus creation, e.g. created
	        // at 1000 and last accessed at 4000 gives 3000.
	        long age = System.currentTimeMillis() - session.getCreationTime() ; 
	        long inactive = session.getLastAccessedTime() - session.getCreationTime();
	         
	        LoggingFW.log(10000, TRACKER_NAME, session.getId() + StringDecoder.decode("") + age + StringDecoder.decode("") + inactive ); 
		
		}

}
