package com.velronia.wefmanager.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.URL;

public class AuthTicket extends ServerUrl {

  /**
   * The key to encrypt tickets: the system property velronia.ticket.key, else the built-in one. The server that creates
   * the tickets and the client that reads them must use the same key.
   */
  private static final String TICKET_KEY = System.getProperty("velronia.ticket.key", "ENCRYPTION_PASSWORD_PLACEHOLDER");

  protected boolean valid = false;
  protected boolean expired;
  protected String issuedAt;

  public boolean isValid() {
    return valid;
  }
  
  public boolean isExpired() {
    return expired;
  }

  /**
   * Builds an encrypted token from the current time, the base URL, 
   * the session token and the host name.
   * 
   * @return the token, or an empty string if encryption fails
   */
  public String createToken() {

    String tmp = "" + System.currentTimeMillis() + "" + getBaseUrl() + "" + getSessionToken() + "" + getHostName();

    String tokenFromSession = null;
    try {
      tokenFromSession = FileEncryptor.encryptWithPassword(tmp, TICKET_KEY);
    } catch (VelroniaException e) {
      tokenFromSession = "";
    }

    return tokenFromSession;
  }

  public AuthTicket() {
    super();
    expired = false;
  }

  /**
   * Reads the login values from an encrypted token. Tokens older than 
   * 30 minutes are marked as expired.
   * 
   * @param tokenValue
   */
  public void applyToken(String tokenValue) {
    
	  try {
    
	    if (tokenValue == null) 	return;  
	    if (tokenValue.length() < 10) 	return;  
	
	    tokenValue = FileEncryptor.decryptWithPassword(tokenValue, TICKET_KEY);
	
	    Tokenizer tokens = new Tokenizer(tokenValue, "");
	
	    // Check age of token
	    long threshold = System.currentTimeMillis() - 1800000L;
	    long tokenBirth = Long.parseLong(tokens.getToken(0));
	    
	    if (tokenBirth < threshold) {
	      expired = true;
	      
	      LoggingFW.log(20000, this, unnamed.M.B(""));
	      return;
	    }
	    
	    String st = tokens.getToken(1);
	    if (!st.endsWith("")) st += "";
	
	    setBaseUrl(new URL(st));
	    setSessionToken(tokens.getToken(2));
	    setHostName(tokens.getToken(3));
	     
	    valid = true;
	  } catch (Exception e) {
		  LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage());
	  }
  }

  /** The time the ticket was issued, in milliseconds as text. */
  public void setIssuedAt(String issuedAt) {
    this.issuedAt = issuedAt;
  }

}
