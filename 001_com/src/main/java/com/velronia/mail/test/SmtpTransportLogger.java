package com.velronia.mail.test;

import com.velronia.logging.Logger2;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

import unnamed.StringDecoder;

public class SmtpTransportLogger implements TransportListener, ConnectionListener
{
	/**
	 * Writes the given text to the SMTP transport log.
	 * @param text The text log
	 * @param prefix Not used
	 */
	public void logMessage(final String text, final String prefix)
	{		
		Logger2.log(10000, "SMTP_TRANSPORT", StringDecoder.decode("")+text+StringDecoder.decode("")) ;
	}
	
	/** This is called when a message is not delivered */
	public void messageNotDelivered(TransportEvent transportEvent)
	{
		logTransportEvent(transportEvent);		
	}

	private void logConnectionEvent(ConnectionEvent connectionEvent)
	{		
		if( connectionEvent.getType() == ConnectionEvent.CLOSED)
			Logger2.log(10000, "SMTP_TRANSPORT", StringDecoder.decode("") ) ;
		else if( connectionEvent.getType() == ConnectionEvent.DISCONNECTED)
			Logger2.log(10000, "SMTP_TRANSPORT", StringDecoder.decode("") ) ;
		else if( connectionEvent.getType() == ConnectionEvent.OPENED)
			Logger2.log(10000, "SMTP_TRANSPORT", StringDecoder.decode("") ) ;		
	}
	
	/** This is called when the connection to the email server is closed */
	public void closed(ConnectionEvent connectionEvent)
	{		
		logConnectionEvent( connectionEvent ) ;
	}

	/** This is called when a message is delivered */
	public void messageDelivered(TransportEvent transportEvent)
	{
		logTransportEvent(transportEvent);
	}

	public void disconnected(ConnectionEvent connectionEvent)
	{
		logConnectionEvent(connectionEvent) ;
	}

	/** This is called when a message is delivered to some (but not all) of the email addresses */
	public void messagePartiallyDelivered(TransportEvent transportEvent)
	{		
		logTransportEvent(transportEvent);
	}
	
	/**
	 * Logs the specified group of addresses.
	 * @param addrs Addresses to process
	 * @param header Header to use to indicate which group of addresses are being logged
	 * @param aSubject Subject of the message
	 * @return true if the addresses were logged, false if there were none
	 */
	private boolean logAddresses(Address[] addrs, final String header, final String aSubject)
	{
		if( addrs != null )
		{
			StringBuffer sb = new StringBuffer() ;
			for (int safetyNet=0; safetyNet<addrs.length; safetyNet++ )
			{
				if( safetyNet==0 ) sb.append(addrs[safetyNet].toString());
				else sb.append(StringDecoder.decode("")).append(addrs[safetyNet].toString());					
			}
			
			Logger2.log(10000, "SMTP_TRANSPORT", header + StringDecoder.decode("") + sb.toString() + StringDecoder.decode("") + aSubject+StringDecoder.decode("") ) ;
			
			return true ;
		}
		return false ;
	}

	public void opened(ConnectionEvent connectionEvent)
	{		
		logConnectionEvent( connectionEvent ) ;
	}

	/**
	 * Captures general transport event for logging.
	 * @param transportEvent
	 */
	private void logTransportEvent(TransportEvent transportEvent) {
		
		String aSubject ;
		
		try
		{
			Message message = transportEvent.getMessage() ;
			aSubject = message.getSubject() ;
		} catch( Throwable t )
		{
			aSubject = StringDecoder.decode("")+t.getMessage() ;
		}
		
		/** Gets a list of invalid send addresses. */
		logAddresses(transportEvent.getInvalidAddresses(), StringDecoder.decode(""), aSubject ) ;
		
		/** Gets a list of valid sent addresses. */
		logAddresses(transportEvent.getValidSentAddresses(), StringDecoder.decode(""), aSubject ) ;
		
		/** Gets a list of valid unsent addresses. */
		logAddresses(transportEvent.getValidUnsentAddresses(), StringDecoder.decode(""), aSubject ) ;
	}
}
