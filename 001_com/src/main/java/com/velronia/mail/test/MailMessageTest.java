/*
 * JUnit 3 tests for MailUtil. One test converts arrays of address strings into Address objects and
 * checks the resulting counts. The other builds a MIME message from a file body, serializes it to
 * a string and writes that string to a file.
 */
package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailUtil;

import com.velronia.util.FileUtils;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Tests for address conversion and message creation in MailUtil.
 */
public class MailMessageTest extends TestCase {

  /**
   * fixtures 
   */
  protected void setUp ( ) throws Exception {
    super.setUp ( ) ;
  }

  protected void tearDown ( ) throws Exception {
    super.tearDown ( ) ;
  }
  
  /**
   * Three separate blocks run here: a null array must give a null result, and two three-element
   * arrays must yield three and two addresses, so the second input expects one entry to be left
   * out.
   */
  public void testAddressConversion ( ) {
    {
      String [] addresses = null ;
      
      Address[] converted = MailUtil.toAddresses ( addresses ) ;
      assertEquals ( StringDecoder.decode ( "" ), null, converted ) ;
    }
    {
      String [] addresses = new String [] { "", StringDecoder.decode ( "" ), StringDecoder.decode ( "" ) } ;
      Address[] converted = MailUtil.toAddresses ( addresses ) ;
      assertEquals ( StringDecoder.decode ( "" ), 3, converted.length ) ;
    }
    {
      String [] addresses = new String [] { "", StringDecoder.decode ( "" ), StringDecoder.decode ( "" ) } ;
      Address[] converted = MailUtil.toAddresses ( addresses ) ;
      assertEquals ( StringDecoder.decode ( "" ), 2, converted.length ) ;
    }
  }
  
  public void testSendMessage ( ) {
    
    MailUtil mailer = new MailUtil ( ) ;
    mailer.setHost ( StringDecoder.decode ( "" ) ) ;
    
    mailer.setSender(StringDecoder.decode ( "" ) ) ;
    try {
      String message = FileUtils.readFile( StringDecoder.decode ( "" ) ) ;
      
      MimeMessage mime = mailer.createMessage ( "", "", "", StringDecoder.decode ( "" ), message, true, null, true ) ;
      String data = MailUtil.messageToString ( mime ) ;
      FileUtils.writeFile ( new File ( StringDecoder.decode ( "" ) ), data ) ;
     
    }
    catch ( Exception e ) {
      // Exceptions in the try block are printed and swallowed, so the test fails only if the setup
      // calls before it throw.
      e.printStackTrace ( ) ;
    }
  }
  
}
