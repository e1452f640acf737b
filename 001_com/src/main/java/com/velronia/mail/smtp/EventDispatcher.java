package com.velronia.mail.smtp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class EventDispatcher {

	private List<CertificateListener> listeners = new ArrayList<CertificateListener>();
	private static EventDispatcher instance = null;
	
	public void dispatch( String serverName, String server, CertificateInfo ci ){
		try {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				((CertificateListener) iterator.next()).onCertificate( serverName, server, ci);
			}
		} catch ( Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage() );
		}
	}

	public void removeListener(CertificateListener cl) {
		listeners.remove(cl);
	}

	public static EventDispatcher getInstance(){
		if ( instance == null ){
			instance = new EventDispatcher();
		}
		return instance;
	}
	
	public void addListener(CertificateListener cl) {
		listeners.add(cl);
	}
	
	private EventDispatcher(){
	
	}
}
