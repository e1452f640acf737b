/*
 * Servlet session listener that keeps static counts of active sessions and of sessions created so
 * far, changed under a shared lock. Each create or destroy event first updates the counters. It is
 * then passed in list order to the listeners from SessionListenerRegistry and logged last. Because
 * the counters are static, every instance of this listener in the class loader shares them.
 */
package com.velronia.sradef.backup;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import com.velronia.logging.Logger2;

import unnamed.StringDecoder;

public class SessionTracker implements HttpSessionListener{
	
	private static int activeSessions = 0; // Number of currently active sessions
	private static int totalSessions = 0 ; // Number of sessions created so far
	private final static String logCategory = "SessionTracker" ; 
	private static String lock = "Mutex" ; 
	
	/**
	 * A negative count, reached when more destroys than creates are seen, is reset to zero before
	 * being returned.
	 */
	public static int getActiveSessions() {
		if( activeSessions < 0 ){
			synchronized (lock) {
				activeSessions = 0 ;
			}
		}
		return activeSessions;
	} 
	
	private void logSession( HttpSessionEvent event, boolean created ){
		if( !Logger2.isEnabled( logCategory ) ){
			return ;
		}
		HttpSession session = event.getSession();
		
		// Logging is skipped when the category is disabled or the event carries no session.
		if( session == null ){ 
			return ;
		}

		if( created ){ 	
			Logger2.log(10000, logCategory, session.getId() + StringDecoder.decode("")) ;
		}else {  
			// life is milliseconds from creation to now, and inactive is milliseconds from
			// creation to the last access.
			long life =  System.currentTimeMillis() - session.getCreationTime(); 
			long inactive = session.getLastAccessedTime()- session.getCreationTime(); 
			Logger2.log(10000, logCategory, session.getId() + StringDecoder.decode("") + life + StringDecoder.decode("") + inactive) ;
		} 		
	}
	

	public static int getTotalSessions() {
		return totalSessions;
	} 
		
	@Override
	public void sessionDestroyed( HttpSessionEvent event) {  
		synchronized (lock) {
			activeSessions-- ; 			
		}

		List<HttpSessionListener> listeners = SessionListenerRegistry.getInstance().getListeners() ;
		
		// Listeners run on the calling thread in list order, so an exception from one skips the
		// remaining listeners and the log call.
		for( int k=0; k<listeners.size(); k++ ){
			HttpSessionListener listener  =  listeners.get( k ) ;
			listener.sessionDestroyed( event ) ; 
		}

		logSession( event, false) ; 
	} 
	
	@Override
	public void sessionCreated( HttpSessionEvent event) {   		

		synchronized (lock) {
			++totalSessions ;
			++activeSessions ;			
		}			

		List<HttpSessionListener> listeners = SessionListenerRegistry.getInstance().getListeners() ;
		
		for( int k=0; k<listeners.size(); k++ ){
			HttpSessionListener listener  =  listeners.get( k ) ;
			listener.sessionCreated( event ) ; 
		}
		
		logSession( event, true) ; 
	} 
}
