/*
 * Process-wide singleton that passes a server result and its CertificateInfo to each registered
 * ResultListener, in the order the listeners were added. Listeners are added and removed on the
 * same shared instance that dispatch iterates.
 */
package com.velronia.mail.smtp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.CertificateInfo;
import com.velronia.commons.util.net.smtp.ResultListener;

import unnamed.StringDecoder;

public class EventDispatcher {

	private List<ResultListener> listeners = new ArrayList<ResultListener>();
	private static EventDispatcher instance = null;
	
	public void dispatch( String serverName, String server, CertificateInfo ci ){
		try {
			// The catch sits outside the loop, so a throwable from one listener is logged once
			// with its message and the listeners after it get nothing on that pass.
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				((ResultListener) iterator.next()).onResult( serverName, server, ci);
			}
		} catch ( Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage() );
		}
	}

	/**
	 * List.remove drops only the first equal entry, so a listener added twice stays registered
	 * once.
	 */
	public void removeListener(ResultListener cl) {
		listeners.remove(cl);
	}

	/**
	 * Created on the first call; every later call returns that same instance.
	 */
	public static EventDispatcher getInstance(){
		if ( instance == null ){
			instance = new EventDispatcher();
		}
		return instance;
	}
	
	public void addListener(ResultListener cl) {
		listeners.add(cl);
	}
	
	private EventDispatcher(){
	
	}
}
