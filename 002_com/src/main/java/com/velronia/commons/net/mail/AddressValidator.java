package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * <p>Definition: This class determines whether an email address is valid by checking it against a remote
 * SMTP server. Results are cached for a configurable number of hours.</p>
 *
 */
public class AddressValidator {

  private String host;
  private int port;
  private int retries;
  
  // Used to cache positive lookups ( address to verified sender)
  private Hashtable<String,String> cache;
  
  // Addresses already verified by verifyAddress
  private Set<String> verifiedAddresses;
  
  private static AddressValidator instance = null;
  private long verifiedTimestamp;
  private long cacheTimestamp;
  
  /**
   * Constructor - set all local states
   */
  private AddressValidator() {
    cacheTimestamp = System.currentTimeMillis();
    verifiedTimestamp = System.currentTimeMillis();
    
    cache = new Hashtable<String, String>();
    verifiedAddresses = new HashSet<String>();
  }
  
  public static AddressValidator getInstance() {
    if( instance == null) {
      instance = new AddressValidator();
    }
    return instance;
  }
  
  /**
   * Base on existing info in this instance determines whether $address is valid
   * @param address Email address whose validity is being questioned
   * @param sender The sender used for the check
   * @return true if valid, false otherwise
   */
  public boolean checkAddress( String address, String sender) {

    long holdPeriodHours = Long.parseLong( System.getProperty( StringDecoder.decode( ""), StringDecoder.decode( "")));

    if( cacheTimestamp < System.currentTimeMillis() - (60 * 60 * 1000 * holdPeriodHours) ){
      cache.clear();
      cacheTimestamp = System.currentTimeMillis();
    }

    if( address == null || sender == null) {
      return false;
    }
    
    address = address.toLowerCase();

    String cached = cache.get(address);
    
    if( cached != null) {
      return cached.equals(sender);
    } else {
      boolean remoteVerified = false;
      
      StringBuffer errMsg = new StringBuffer();
      int verifiedCode = MailUtil.validateAddress(host, port, address, sender, retries, errMsg);
      if( verifiedCode == 1 ) {
        remoteVerified = true;
      } 
      
      if( remoteVerified) {
        cache.put(address, sender);
        return true;
      } else if( verifiedCode == 2) {
        return false;
        
      } else {
        // The remote check could not be completed
        LoggingFW.log( 30000, this, StringDecoder.decode( "") + errMsg.toString());
      }
    }
    
    return false;
  }

  public boolean verifyAddress( String address, String sender, boolean remoteOnly) 
      throws VelroniaException {

    if( address == null) {
      return false;
    }

    long holdPeriodHours = Long.parseLong( System.getProperty( StringDecoder.decode( ""), StringDecoder.decode( "")));

    if( verifiedTimestamp < System.currentTimeMillis() -  (60 * 60 * 1000 * holdPeriodHours) ){
      verifiedAddresses.clear();
      verifiedTimestamp = System.currentTimeMillis();
    }

    if( verifiedAddresses.contains(address.toLowerCase()) ){
      return true;
    }

    com.velronia.commons.util.net.smtp.SmtpTransport st = new com.velronia.commons.util.net.smtp.SmtpTransport();
    List<String> filesList = new ArrayList<String>();
    filesList.add( address);

    int[] result = st.sendBatch( host, port, filesList, sender, remoteOnly);
    boolean remoteVerified = result[0] == 1;
    
    if( remoteVerified) {
      verifiedAddresses.add( address.toLowerCase());
    }
    
    return remoteVerified;
  }

  /**
   * Set up the properties of this class right away
   * @param host
   * @param port
   * @param retries
   */
  public void configure( String host, int port, int retries) {
    this.host = host;
    this.port = port;
    this.retries = retries;
    
    this.cache.clear();
    this.verifiedAddresses.clear();
    
    cacheTimestamp = System.currentTimeMillis();
    verifiedTimestamp = System.currentTimeMillis();
  }
}
