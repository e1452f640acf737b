/*
 * Checks AddressValidator's singleton against a remote SMTP server: it configures host, port 12500
 * and one retry, then expects two addresses to pass checkAddress and a third to fail.
 */
package com.velronia.commons.net.mail;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * This is a JUnit test case for AddressValidator class
 */

public class SmtpValidatorTest extends TestCase {

  /*
   * @see TestCase#setUp()
   */
  protected void setUp() throws Exception {
    super.setUp();
  }

  /*
   * @see TestCase#tearDown()
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public void testValidation()  {
    
    String server = StringDecoder.decode( "");
    // configure clears both caches, so results left in the shared instance by earlier use cannot
    // answer these checks.
    AddressValidator.getInstance().configure(server, 12500, 1);

    boolean b = AddressValidator.getInstance().checkAddress( "", StringDecoder.decode( ""));
    assertTrue( b);
    b = AddressValidator.getInstance().checkAddress(StringDecoder.decode( ""), StringDecoder.decode( ""));
    assertTrue( b);
    b = AddressValidator.getInstance().checkAddress(StringDecoder.decode( ""), StringDecoder.decode( ""));
    assertFalse( b);
    
  }

}
