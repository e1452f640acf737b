/*
 * JavaMail authenticator that answers every credential request with the user name and password
 * fixed at construction.
 */
package com.velronia.mail.test;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SimpleAuthenticator extends Authenticator {

  String userName, password ;
  
  /**
   * Builds a fresh PasswordAuthentication on each request.
   */
  public PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication ( userName, password ) ;
  }
  
  public SimpleAuthenticator ( String userName, String password ) {
    this.userName = userName ;
    this.password = password ;
  }
  
}
