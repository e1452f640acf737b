package com.velronia.commons.util.net.smtp;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

/** This class represents a route on which a message will be sent 
 */

public final class SourceRoute {
    
    Vector<String> hosts = new Vector<String> ();
    String mailbox;
    
    /** Creates a SourceRoute
     * @param mailbox, the mailbox on the last destination where the message will be delivered
     */    
    public SourceRoute(String mailbox) {
        this.mailbox = mailbox;
    }
    
    /** Add a new host to the source route
     * @param hostname name of host
     */    
    public void addHost(String hostname) {
        hosts.addElement(hostname);
    }
    
    /** Returns the source route in string format
     */    
    public String toString() {
        Enumeration em;
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        if ((em = hosts.elements()).hasMoreElements()) { 
            sb.append('@');
            sb.append((String) em.nextElement());
            for(; em.hasMoreElements();) {
                sb.append(StringDecoder.decode(""));
                sb.append((String) em.nextElement());
            }
            sb.append(':');
        }
        sb.append(mailbox);
        sb.append('>');        
        return sb.toString();        
    }
}
