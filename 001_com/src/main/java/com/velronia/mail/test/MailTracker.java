package com.velronia.mail.test;

import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/** 
 * Builds tracking ids of the form <code>smTrack={message id}_{tag}-{address}</code>
 * and, when such ids are found, notifies the registered listeners.
 */
public class MailTracker
{
	private static MailTracker instance = null ;
	
	/** Listeners notified when a tracking id is handled */
	private List<LookupChecker> listeners = new ArrayList<LookupChecker>(10) ;

	private static final String TRACK_PARAM_PREFIX = "smTrack=" ;
	private static final String SEPARATOR = "_" ;
	
	/** Domain that replaces the domain part of tracked addresses */
	private String domain;

	/**
	 * Returns with the tracking id to embed into a plain text or html message. The tracking id is in the form
	 * <code>smTrack={message id}_{tag}-{address}</code>
	 * @param messageId
	 * @param addr2This
	 * @param simpleTag
	 * @return the tracking id, or the address itself if it is null or blank
	 */
	public String buildTrackingId(final String messageId, final String addr2This, final String simpleTag )
	{
		// Warn when the message id contains a separator character
		if( messageId.indexOf('-')>=0 || messageId.indexOf('@')>=0 )
			LoggingFW.logThrowable( 40000, this, StringDecoder.decode(""), new Throwable() ) ;
		
		String addr = addr2This ;
		
		if( addr == null || addr.trim().length() == 0 ) return addr ;
		
		// Apply the domain if announced
		addr = applyDomain(addr) ;
		
		String tag = simpleTag ;
		if( tag == null ) tag = "" ;
		tag = tag.replace('@', '`');
		
		return TRACK_PARAM_PREFIX + messageId + SEPARATOR + tag + '-' + addr ;
	}

	public static MailTracker getInstance()
	{
		if( instance == null ) instance = new MailTracker() ;
		return instance ;
	}

	public String getDomain()
	{
		return domain ;
	}

	
	/**
	 * Parses a tracking id and passes its parts to the listeners.
	 * @param _trackingId The tracking id to parse
	 * @return true if there was a match, false otherwise
	 */
	public boolean handleTrackingId( final String _trackingId, final byte[] originalFile, final String from, final String subject )
	{
		if( _trackingId == null || !_trackingId.toLowerCase().startsWith(TRACK_PARAM_PREFIX.toLowerCase() )) return false ;		
		final int dashIdx = _trackingId.indexOf('-') ;
		final int sepix = _trackingId.indexOf(SEPARATOR) ;
		
		if( dashIdx < TRACK_PARAM_PREFIX.length() ) return false ;

		if( sepix < TRACK_PARAM_PREFIX.length() ) return false ;
		
		final String trackingId = _trackingId ;
		String id = trackingId.substring(TRACK_PARAM_PREFIX.length(), sepix);
		String domain = trackingId.substring(dashIdx+1) ;
		String tag1 = trackingId.substring(sepix+1, dashIdx) ;
		String tag = tag1.replace('`', '@');

		boolean handled = false ;
		for( int i=0; i<listeners.size() ; i++ )
		{
			try {
				boolean flag = listeners.get(i).matches(id, domain, from, tag, subject) ;
				if( flag ) handled = true ;
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage()) ;
			}
		}
		
		return handled ;
	}
	
	/**
	 * Checks each of the specified tracking ids against the listeners.
	 * @param ids List of all tracking ids to perform the check against.
	 * @param originalFile The message the subject is read from
	 * @return true if any tracking id was matched, false otherwise.
	 */
	public boolean handleTrackedMessage( final List<String> ids, final byte[] originalFile, final String from )
	{
		String id ;
		if( ids==null || ids.size() == 0 ) return false ;
		String subject = MailMessage.getHeaderValue(new MailMessage( originalFile ).getHeaderText(), "Subject") ;
		boolean handled = false ;
		for( int i=0; i<ids.size() ; i++ )
		{
			id = ids.get(i) ;
			boolean flag = handleTrackingId(id, originalFile, from, subject) ;
			if( flag ) handled = true ;
			
		}
		
		return handled ;
	}
	
	public void addListener( LookupChecker checker )
	{
		listeners.add(checker) ;
		LoggingFW.log(10000, this, StringDecoder.decode("")) ;
	}
	
	private MailTracker()
	{
		
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String applyDomain(String addr2This)
	{
		String addr = addr2This ;
		try
		{			
			if( domain == null || domain.isEmpty() ) 
				return addr ;
			
			int atpos = addr.indexOf('@') ;
			if( atpos == -1 ) 
				return addr2This ;
			
			addr = addr.substring(0, atpos+1) + domain ;
		} catch (Throwable t)
		{
			LoggingFW.log( 30000, this, StringDecoder.decode("")+t.getMessage()) ;
		}
		return addr;
	}
}
