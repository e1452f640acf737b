/*
 * Drives MailRouter's shared instance through nine findRoute lookups, each pairing a key with
 * header text. It checks each returned address in one of three ways: that it is null, that it
 * matches exactly, or a suffix and prefix check. A system property is set first so every lookup
 * here runs with it in place.
 */
package com.velronia.commons.net.mail;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HeaderDecodingTest extends TestCase {
  
  protected void setUp() throws Exception {
    super.setUp();
  }
  
  public void testHeaderDecoding(){

    
    // System properties are process-wide, so this value also stays set for any test that runs
    // afterwards in the same JVM.
    System.setProperty( StringDecoder.decode( ""), StringDecoder.decode( ""));
    String key = StringDecoder.decode( "");
    StringDecoder.decode( "");
    MailMessage mm = null;
    
    key = StringDecoder.decode( "");
    String headerText = StringDecoder.decode( "");
    String address = MailRouter.getInstance().findRoute( key, headerText);
    // A null route here makes endsWith throw, so the test errors instead of failing the assertion.
    assertTrue( address.endsWith( StringDecoder.decode( "")));
    // The last four characters are cut off before the containment check, so for a ten-character
    // address only its first six must appear in the decoded text; an address shorter than four
    // characters makes substring throw.
    assertTrue( StringDecoder.decode( "").contains( address.substring( 0, address.length() - 4)));
    
    key = StringDecoder.decode( "");
    headerText = StringDecoder.decode( "");
    address = MailRouter.getInstance().findRoute( key, headerText);
    assertEquals( null, address);
    
    key = StringDecoder.decode( "");
    headerText = StringDecoder.decode( "");
    address = MailRouter.getInstance().findRoute( key, headerText);
    assertEquals( StringDecoder.decode( ""), address);
    
    key = StringDecoder.decode( "");
    headerText = StringDecoder.decode( "");
    address = MailRouter.getInstance().findRoute( key, headerText);
    assertEquals( StringDecoder.decode( ""), address);

    key = StringDecoder.decode( "");
    headerText = StringDecoder.decode( "");
    address = MailRouter.getInstance().findRoute( key, headerText);
    assertEquals( StringDecoder.decode( ""), address);

    // This key is passed without StringDecoder, and the lookup must yield null.
    key = "";
    headerText = StringDecoder.decode( "");
    address = MailRouter.getInstance().findRoute( key, headerText);
    assertEquals( null, address);
    
    
    key = StringDecoder.decode( "");
    headerText = StringDecoder.decode( "");
    address = MailRouter.getInstance().findRoute( key, headerText);
    assertEquals( null, address);
    
    key = StringDecoder.decode( ""); 
    headerText = StringDecoder.decode( "");
    address = MailRouter.getInstance().findRoute( key, headerText);
    assertEquals( null, address);
    
    key = StringDecoder.decode( ""); 
    headerText = StringDecoder.decode( "");
    address = MailRouter.getInstance().findRoute( key, headerText);
    assertEquals( StringDecoder.decode( ""), address);
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

}
