/*
 * Keeps one lazily created instance that holds a list of Item listeners. Each dispatch overload
 * calls the matching handle method of every listener in the order they were added. Any Throwable
 * from a listener is caught and logged at level 40000, so one failing listener does not keep the
 * later ones from being called.
 */
package com.velronia.mail.smtp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.net.mail.MailMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the registered listeners and forwards each notification to all of them.
 **/
public class MessageDialog {
		
    /**
     * The list accepts duplicates, so a listener added twice is called twice for each dispatch.
     */
    public void addListener( Item aItem ) {
        listeners.add( aItem );
    }
    
    /**
     * Removes only the first matching entry and returns false when the listener was never added.
     */
    public boolean removeListener( Item aItem ) {
        return listeners.remove( aItem );
    }
    
    public void dispatch( String aLoadedSettings, MailMessage aMailMessage, String aControlMessage, String aFrom, String aTo ) {        
        Item item;
        for( Iterator<Item> iterator = listeners.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            try {
                item.handle( aLoadedSettings, aMailMessage, aControlMessage, aFrom, aTo );
            } catch(Throwable e) {
                // If the Throwable has no message, string concatenation appends the text "null".
                LoggingFW.log( 40000, this, unnamed.D.k("") + e.getMessage() );
            }
        }
    }
    
    /**
     * The two flags are passed unchanged to the seven-argument handle of each listener.
     */
    public void dispatch( String aLoadedSettings, MailMessage aMailMessage, String aControlMessage, String aFrom, String aTo, boolean vFlag , boolean aListenerFlag) {
        Item item;
        for( Iterator<Item> iterator = listeners.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            try {
                item.handle( aLoadedSettings, aMailMessage, aControlMessage, aFrom, aTo, vFlag, aListenerFlag );
            } catch(Throwable e) {
                LoggingFW.log( 40000, this, unnamed.D.k("") + e.getMessage() );
            }
        }
    }

    
    private List<Item> listeners = new ArrayList<Item>();
    
    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static MessageDialog getInstance() {
    	if( instance == null ) {
    		instance = new MessageDialog();
    	}
    	return instance;
    }
    
    // -------------------------- Private Methods ---------------------------------
    
    private MessageDialog() {
    }
    
    
    // -------------------------- Private ----------------------------------------
    
    private static MessageDialog instance = null;
}
