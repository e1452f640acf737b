/*
 * Singleton that forwards report calls to one ReportSink; with no delegate set, every call does
 * nothing.
 */
package com.velronia.mail.smtp;

public class Reporter {

	private static Reporter instance = null;
	
	private ReportSink delegate;

	private Reporter(){ 
	}
	/**
	 * Created lazily on the first call and shared afterwards.
	 */
	public static Reporter getInstance(){
		if ( instance == null ){
			instance = new Reporter();
		}
		return instance;
	}
	/**
	 * Forwards to the delegate, if one is set.
	 */
	public void report( String company, String domain, String verifiedImageUrl, TrustResult ti ) {
		if ( delegate != null ) {
			delegate.report( company, domain, verifiedImageUrl, ti );
		}
	}

	/**
	 * Same forwarding as report, with an extra status flag passed through.
	 */
	public void reportDetailed( String company, String domain, String verifiedImageUrl, boolean status, TrustResult ti ) {
		if ( delegate != null ) {
			delegate.reportDetailed(company, domain, verifiedImageUrl, status, ti );
		}
	}
	
	/**
	 * Replaces any earlier delegate; passing null turns reporting off.
	 */
	public void setDelegate(ReportSink s) {
		delegate = s;
	}
}
