/*
 * JUnit 3 tests for MailMessage. Two tests load a message from a file under workDir, change one
 * header through buildHeaders or setHeader and print the resulting text. testLineEndings builds
 * messages from byte arrays and passes each one to writeSmtpData with an in-memory stream. It
 * compares every output byte with an expected array, then writes a message loaded from a file to
 * another file and compares sizes.
 */
package com.velronia.mail.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Tests for editing the headers of a MailMessage and for writing it as SMTP data.
 */
public class TextFileTest extends TestCase {

  /**
   * Both file-based header tests resolve their input names against this directory.
   */
  File workDir = new File ( StringDecoder.decode ( "" ) ) ;
  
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
   * Only the first buildHeaders result is asserted non-null; the second call, applied to that
   * result with another header and value, is just printed.
   */
  public void testReplaceLines ( ) {
    try {
      MailMessage message = new MailMessage ( new File ( workDir, StringDecoder.decode ( "" ) ) ) ;
      String      lines   = message.getText ( ) ;
      
      String value = MailMessage.getHeaderValue ( lines, "" ) ; 
      String uppercase = message.buildHeaders ( lines, "", new StringBuilder(StringDecoder.decode ( "" )).append(value).toString(), true ) ;

      assertNotNull ( uppercase ) ;
      
      String back = message.buildHeaders ( uppercase, StringDecoder.decode ( "" ), StringDecoder.decode ( "" ), true ) ; 
      
      System.out.println ( back ) ;
    }
    catch ( FileNotFoundException e ) {
      // FileNotFoundException extends IOException, so it has to be caught first to compile; both
      // handlers fail the test with the exception message.
      fail ( e.getMessage ( ) ) ;
    }
    catch ( IOException e ) {
      fail ( e.getMessage ( ) ) ;
    }
  }  
  
  public void testAppendText ( ) {
    try {
      MailMessage message = new MailMessage ( new File ( workDir, StringDecoder.decode ( "" ) ) ) ;
      String      lines   = message.getText ( ) ;
      
      String value = MailMessage.getHeaderValue ( lines, "" ) ; 
      // setHeader reports through its boolean whether the header was set, and the test requires
      // true before printing the changed text.
      boolean isHeaderSet = message.setHeader ( "", new StringBuilder ( StringDecoder.decode ( "" ) ).append(value).toString ( ), true ) ; 
      assertTrue ( isHeaderSet ) ;
           
      System.out.println ( message.getText ( ) ) ;
    }
    catch ( IOException e ) {
      fail ( e.getMessage ( ) ) ;
    }
  } 
  
  /**
   * Checks that writeSmtpData turns bare line feeds into CRLF, doubles a
   * period at the start of a line and ends the data with CRLF.CRLF.
   */
  public void testLineEndings ( ) {

    // Because they are final int constants with byte-sized values, CR, LF and D can go into byte
    // array initializers without a cast, as in the later cases.
    final int CR = 0x0D, LF = 0x0A, D = 0x2e ;

    // Text without a line ending gets CRLF added and then the terminator, giving 3 + 2 + 3 = 8
    // bytes.
    byte b[] = new byte [ ] { 0x61, 0x62, 0x63 } ;
    byte e[] = new byte [ ] { 
      0x61, 0x62, 0x63, (byte)CR, (byte)LF, (byte)D, (byte)CR, (byte)LF
    };
    MailMessage message = new MailMessage ( b ) ;
    ByteArrayOutputStream out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
    byte result[] = out.toByteArray ( ) ;
    assertEquals ( 8, result.length ) ;
    assertTrue ( Arrays.equals ( e, result ) ) ;   
    
    {
      // A line starting with a period keeps it and gets a second one before it, and the text after
      // the period is untouched.
      b        = new byte [ ] { 0x61, 0x62, 0x63, (byte)CR, (byte)LF, (byte)D, 0x65, 0x66, 0x67, (byte)CR, (byte)LF } ;
      e        = new byte [ ] { 0x61, 0x62, 0x63, (byte)CR, (byte)LF, (byte)D, (byte)D, 0x65, 0x66, 0x67, (byte)CR, (byte)LF, (byte)D, (byte)CR, (byte)LF };
      
      message = new MailMessage ( b ) ;
      out = new ByteArrayOutputStream ( ) ;
      message.writeSmtpData ( out ) ;
    
      result = out.toByteArray ( ) ;   
      assertTrue ( Arrays.equals ( e, result ) ) ;   
      
    }
    
    // Input that already ends in CRLF gets no extra CRLF, only the terminator.
    b = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF };
    e = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, CR, LF };
    
    message = new MailMessage ( b ) ;
    out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
  
    result = out.toByteArray ( ) ;   
    assertTrue ( Arrays.equals ( e, result ) ) ;
    
    // A line holding only a period becomes two periods, so the receiver cannot take it as the end
    // of the data.
    b = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, CR, LF };
    e = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, D, CR, LF, D, CR, LF };
    
    message = new MailMessage ( b ) ;
    out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
  
    result = out.toByteArray ( ) ;   
    assertTrue ( Arrays.equals ( e, result ) ) ;
    
    b = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, CR, LF, (byte)'x', (byte)'y', (byte)'z' };
    e = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, D, CR, LF, (byte)'x', (byte)'y', (byte)'z', CR, LF, D, CR, LF };
    
    message = new MailMessage ( b ) ;
    out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
  
    result = out.toByteArray ( ) ;   
    assertTrue ( Arrays.equals ( e, result ) ) ;
    
    // A period in the middle of a line is not doubled.
    b = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', D, (byte)'x', CR, LF, (byte)'x', (byte)'y', (byte)'z' };
    e = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', D, (byte)'x', CR, LF, (byte)'x', (byte)'y', (byte)'z', CR, LF, D, CR, LF };
    
    message = new MailMessage ( b ) ;
    out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
  
    result = out.toByteArray ( ) ;   
    assertTrue ( Arrays.equals ( e, result ) ) ;
    
    b = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, CR, LF, (byte)'x', (byte)'y', (byte)'z' };
    e = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, D, CR, LF, (byte)'x', (byte)'y', (byte)'z', CR, LF, D, CR, LF };
    
    message = new MailMessage ( b ) ;
    out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
  
    result = out.toByteArray ( ) ;   
    assertTrue ( Arrays.equals ( e, result ) ) ;
        
    // Two period-only lines in a row are each doubled.
    b = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, CR, LF, D, CR, LF, (byte)'x', (byte)'y', (byte)'z', };
    e = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, (byte)D, (byte)D, CR, LF, (byte)D, (byte)D, CR, LF, (byte)'x', (byte)'y', (byte)'z', CR, LF, (byte)D, CR, LF };
    
    message = new MailMessage ( b ) ;
    out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
    
    result = out.toByteArray ( ) ;   
    assertTrue ( Arrays.equals ( e, result ) ) ;
    
    // A trailing empty line is kept, so the output has two CRLFs before the terminator.
    b = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, D, CR, LF, D, CR, LF, (byte)'x', (byte)'y', (byte)'z', CR, LF, CR, LF };
    e = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', CR, LF, (byte)D, (byte)D, CR, LF, (byte)D, (byte)D, CR, LF, (byte)'x', (byte)'y', (byte)'z', CR, LF, CR, LF, (byte)D, CR, LF };
    
    message = new MailMessage ( b ) ;
    out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
    
    result = out.toByteArray ( ) ;   
    assertTrue ( Arrays.equals ( e, result ) ) ;
    
    // A bare LF counts as a line end: each one becomes CRLF, and periods after it are doubled just
    // as after CRLF.
    b = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', LF, D, LF, D, LF, (byte)'x', (byte)'y', (byte)'z', LF, LF };
    e = new byte [ ] { (byte)'a',(byte)'b',(byte)'c', (byte)CR, (byte)LF, (byte)D, (byte)D, (byte)CR, (byte)LF, (byte)D, (byte)D, (byte)CR, (byte)LF, (byte)'x', (byte)'y', (byte)'z', (byte)CR, (byte)LF, (byte)CR, (byte)LF, (byte)D, (byte)CR, (byte)LF};

    message = new MailMessage ( b ) ;
    out = new ByteArrayOutputStream ( ) ;
    message.writeSmtpData ( out ) ;
   
    result = out.toByteArray ( ) ;  
    assertTrue ( Arrays.equals ( e, result ) ) ;
    
    try {
      File   file = new File ( StringDecoder.decode ( "" ), StringDecoder.decode ( "" ) ) ;
      File   source = new File ( StringDecoder.decode ( "" ), StringDecoder.decode ( "" ) ) ;
      FileOutputStream fos = new FileOutputStream ( file ) ;
      message = new MailMessage ( source ) ;
      // writeSmtpData returns the number of bytes written. The check expects this to exceed the
      // file size, since every case above adds at least the three-byte terminator.
      long  written = message.writeSmtpData ( fos ) ;
      fos.close ( ) ;
      assertTrue ( written > source.length ( ) ) ;
    }
    catch ( IOException ex ) {
      // An IOException here is printed rather than failed, so a missing source file does not fail
      // the test.
      ex.printStackTrace ( ) ;
    }
  }

}
