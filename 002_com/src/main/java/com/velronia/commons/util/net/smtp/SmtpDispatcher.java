/*
 * Process-wide relay, created lazily by getInstance, that hands each delivery result to one
 * SmtpResultListener, calling the onResult overload that matches the deliver overload used.
 */
package com.velronia.commons.util.net.smtp;

public class SmtpDispatcher {

	private SmtpResultListener listener;
	private static SmtpDispatcher instance = null;
	
	/**
	 * Forwards the result to the registered listener, if any.
	 */
	public void deliver(String primaryAddress, String originalRcptAddress, String inetAddress, boolean useTLS, SmtpResult smtpResult) {
		// With no listener set, the result is dropped silently.
		if (listener!=null)
			listener.onResult(primaryAddress, originalRcptAddress, inetAddress, useTLS, smtpResult);
	}
    /**
     * Forwards the result to the registered listener, if any.
     */
	public void deliver(String primaryAddress, String originalRcptAddress, String inetAddress, SmtpResult smtpResult) {
		if (listener!=null)
			listener.onResult(primaryAddress, originalRcptAddress, inetAddress, smtpResult);
	}
		
	private SmtpDispatcher() {
	}
	
	public static SmtpDispatcher getInstance() {
		if (instance == null)
			instance = new SmtpDispatcher();
		return instance;
	}
	
	/**
	 * Replaces any earlier listener; passing null turns forwarding off.
	 */
	public void setListener(SmtpResultListener l) {
		listener = l;
	}
}
