package com.velronia.mail.smtp;

import com.velronia.commons.net.mail.MailMessage;

/** 
 * Listener that is notified through MessageDialog.
 **/
public interface Item {

	/**
	 * Notification with two flags.
	 * @param aLoadedSettings  key
	 * @param aMimeMessage  message
	 * @param aControlVerb  name of the command
	 * @param aFromAddress  From email address
	 * @param aToAddress  TO email address
	 * @param aIsForSlave  first flag
	 * @param aCanRetry  second flag
	 **/
    public void handle( String aLoadedSettings, MailMessage aMimeMessage, String aControlVerb, String aFromAddress, String aToAddress, boolean aIsForSlave, boolean aCanRetry );
    
    /**
     * Notification without flags.
	 * @param aLoadedSettings  key
	 * @param aMailMessage  message
	 * @param aControlVerb  name of the command
	 * @param aFromAddress  FROM email address
	 * @param aToAddress  TO email address
     **/
    public void handle( String aLoadedSettings, MailMessage aMailMessage, String aControlVerb, String aFromAddress, String aToAddress);

    public static final String SLAVE_PREFIX = "slave:";
}
