/*
 * Receives JavaMail connection and transport callbacks and turns each into a log entry at level
 * 10000 under the SMTP_TRANSPORT category. Every connection callback goes to logConnectionEvent,
 * which chooses its text by event type. Every delivery callback goes to logTransportEvent, which
 * reads the message subject once and logs the invalid, sent and unsent address groups. The class
 * keeps no fields, so each callback is handled on its own.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

import unnamed.StringDecoder;

/**
 * Logs SMTP transport and connection events.
 */
public class SmtpTransportLogger implements TransportListener, ConnectionListener {

    public void closed(ConnectionEvent ev) {
        logConnectionEvent(ev);
    }

    public void messageDelivered(TransportEvent event) {
        logTransportEvent(event);
    }

    public void opened(ConnectionEvent ev) {
        logConnectionEvent(ev);
    }

	/**
	 * Writes arg1 between two decoded fragments, at the same level and category as the event
	 * entries.
	 */
	public void logEvent(String arg1, String arg2) {
		LoggingFW.log(10000, "SMTP_TRANSPORT"
				, StringDecoder.decode("") + arg1 + StringDecoder.decode(""));
	}

    public void messagePartiallyDelivered(TransportEvent event) {
        logTransportEvent(event);
    }

    public void messageNotDelivered(TransportEvent event) {
        logTransportEvent(event);
    }

    private void logTransportEvent(TransportEvent event) {
        
        String subjLn = null;
        
        // Any Throwable from reading the subject is caught, so the address lines are still
        // written, carrying the decoded prefix and failure text where the subject would be.
        try {
            subjLn = event.getMessage().getSubject();
        } catch (Throwable t) {
            subjLn = StringDecoder.decode("") + t.getMessage();
        }
        
        // Each group gets its own line; a null group is skipped by logAddresses.
        logAddresses(event.getInvalidAddresses(), StringDecoder.decode(""), subjLn);
        logAddresses(event.getValidSentAddresses(), StringDecoder.decode(""), subjLn);
        logAddresses(event.getValidUnsentAddresses(), StringDecoder.decode(""), subjLn);
        
    }

    /**
     * Returns false and logs nothing for a null array; an empty array still logs a line with an
     * empty list. Addresses are joined in array order, with the separator placed before every
     * address after the first.
     */
    private boolean logAddresses(Address[] addresses, String beginLabel, String subjLn) {
        if (addresses != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < addresses.length; i++) {
                if (i == 0) {
                    buffer.append(addresses[i].toString());
                } else {
                    buffer.append("").append(addresses[i].toString());
                }
            }
            LoggingFW.log(10000, "SMTP_TRANSPORT"
                    , beginLabel + StringDecoder.decode("") + buffer.toString() + StringDecoder.decode("") + subjLn + StringDecoder.decode(""));
            return true;
        }
        return false;
    }

    public void disconnected(ConnectionEvent ev) {
        logConnectionEvent(ev);
    }

    private void logConnectionEvent(ConnectionEvent ev) {
        // Only CLOSED, DISCONNECTED and OPENED produce a line; any other type writes nothing.
        if (ev.getType() == ConnectionEvent.CLOSED) {
            LoggingFW.log(10000, "SMTP_TRANSPORT"
                    , StringDecoder.decode(""));
        } else if (ev.getType() == ConnectionEvent.DISCONNECTED) {
            LoggingFW.log(10000, "SMTP_TRANSPORT"
                    , StringDecoder.decode(""));
        } else if (ev.getType() == ConnectionEvent.OPENED) {
            LoggingFW.log(10000, "SMTP_TRANSPORT"
                    , StringDecoder.decode(""));
        }
    }

}
