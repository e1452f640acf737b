/*
 * Holds one shared, lazily created list of ResultListener objects and passes each certificate
 * result to them in the order they were added.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SmtpListenerRegistry {

	private List<ResultListener> listeners = new ArrayList<ResultListener>();
	private static SmtpListenerRegistry instance = null;
	
	private SmtpListenerRegistry(){
	}
	
	public void addListener( ResultListener l){
		// Duplicates are kept, so a listener added twice is called twice, and removeListener drops
		// only the first occurrence.
		listeners.add(l);
	}
	
	public static SmtpListenerRegistry getInstance(){
		if (instance == null){
			instance = new SmtpListenerRegistry();
		}
		return instance;
	}
	
	public void notifyListeners( String sender, String receiver, CertificateInfo info){
		try{
			// A Throwable from any listener is caught and logged, so listeners after the failing
			// one are not called for that result.
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				ResultListener l = (ResultListener) iterator.next();
				l.onResult( sender, receiver, info);
			}
		}catch( Throwable th){
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.B("")).append( th.getMessage()).toString());
		}
	}
	
	public void removeListener( ResultListener l){
		listeners.remove(l);
	}
}
