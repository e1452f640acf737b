package com.velronia.commons.util.net.smtp;

import com.velronia.commons.net.mail.MailMessage;

/** SessionEvents is to be used to define 'events' that occur during and 
 * after an SMTP session.
 */
public interface SessionEvents {

	static final String SLAVE_TAG = "slave:"; //$NON-NLS-1$

	public abstract void onSessionEvent( String sessionId, MailMessage msg, String sender, String recipients, String resultStr );

	public abstract void onSessionEventFlags( String sessionId, MailMessage msg, String sender, String recipients, boolean isRejected, boolean isUseful );

}
