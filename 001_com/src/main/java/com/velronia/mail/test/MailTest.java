/*
 * Exercises MailUtil through JUnit 3 test methods. The areas covered are reading message headers
 * over a connection built from ConnectionSettings, decoding headers and text, blank-value checks,
 * and loading, splitting and saving MIME messages from files. Further tests build outgoing
 * messages, probe a server, resolve a port and list a folder's messages. setUp and tearDown only
 * delegate to TestCase, so the test methods share no state. Several tests need a reachable server
 * or files on disk, so their outcome depends on that environment. testFetchList and
 * testListMessages print caught exceptions instead of failing.
 */
package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailUtil;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailTest extends TestCase {

	public void testFetchList() {

		new ConnectionSettings(
		           StringDecoder.decode(""), 993,
		           StringDecoder.decode(""), StringDecoder.decode(""),
		           StringDecoder.decode(""), StringDecoder.decode(""),
		           'I' , 587, 1, 1);

		 // Only this settings object reaches MailUtil. All ten arguments are positional, so
		 // reordering the ConnectionSettings constructor would quietly change this connection.
		 ConnectionSettings cs2 = new ConnectionSettings(
		           StringDecoder.decode(""), 3143, 
		           StringDecoder.decode(""), StringDecoder.decode(""),
		           StringDecoder.decode(""), StringDecoder.decode(""),
		           'I' , 12500, 1, 1);
		   
		MailUtil mc = new MailUtil(cs2); 
		List<String> subjectList = new ArrayList<String>();
		
		try{
            byte r;
           
            // readHeaders fills subjectList and returns a byte status. The assignment inside the
            // condition keeps that status in r for the assertion below. The subjects are printed
            // only when the status differs from 3.
            if(   (r =mc.readHeaders( (byte) 3,subjectList)) != 3){
                for(Iterator<String> it = subjectList.iterator(); it.hasNext();){
                    String subject = it.next();
                    System.out.println( StringDecoder.decode("") + subject );
                }
            }
            
            assertEquals( 3, r);
        }catch (InvalidInputException e) {
            e.printStackTrace();
        }
		
	}
	

	public void testEncodeDecode(){
		String p = ""; 
		String d = "";
		// The first case decodes p through StringDecoder before MailUtil.decodeHeader. The second
		// case passes p unchanged, so the two cases feed decodeHeader input in different forms.
		assertEquals(d, MailUtil.decodeHeader(StringDecoder.decode(p)));
		
		p = "";
		d = "";
		assertEquals(d, MailUtil.decodeHeader(p));

	}
	protected void setUp() throws Exception {
		super.setUp();
	}
    public void testIsBlank(){
        // The value produced by blankValue must itself count as blank, which ties the two methods
        // together.
        assertTrue(MailUtil.isBlank(MailUtil.blankValue()));
        int a = FileUtil2.randomBetween(1000, 10000);
        
        // The multiplication binds tighter than the string concatenation, so the string holds the
        // digits of the product. For a = 1234, the string is 1234 * MULTIPLIER written in decimal,
        // not "1234" followed by the multiplier.
        assertTrue(MailUtil.isBlank("" + a * MailUtil.MULTIPLIER));
        assertFalse( MailUtil.isBlank(StringDecoder.decode("")));
        // The cast fixes the argument's static type as String when the overload of isBlank is
        // chosen, and a null String must not count as blank.
        assertFalse( MailUtil.isBlank((String) null));
    }
	
	
					
	public void testSaveMessages(){
		   List<File> source = new ArrayList<File>();
		   source.add(new File( StringDecoder.decode(""),StringDecoder.decode("")));
		   
		   
		   File dest = new File( StringDecoder.decode(""), StringDecoder.decode("") );

		   MailUtil m2n = new MailUtil();
		   MimeMessage msg;
		   try {
		      // Each round loads a message from a file together with the source attachment list,
		      // then writes it to the same dest file.
		      msg = m2n.loadMessage( new File( StringDecoder.decode(""),StringDecoder.decode("") ), source);
		      MailUtil.saveMessage( msg, dest);
		      
		      assertTrue( dest.exists() );

		      
		      msg = m2n.loadMessage( new File( StringDecoder.decode(""),StringDecoder.decode("") ), source);
		      MailUtil.saveMessage( msg, dest);
		      assertTrue( dest.exists() );
		      
		      
		     msg = m2n.loadMessage( new File( StringDecoder.decode(""),StringDecoder.decode("") ), source);
		     MailUtil.saveMessage( msg, dest);
		     assertTrue( dest.exists() );
		      
		    
		   } catch (MessagingException e) {
		      fail(e.getMessage());
		   } catch (IOException e) {
		      fail(e.getMessage());
		   }
		}
	public void testMessageParts(){
		   File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));

		   try{
		      MimeMessage m = MailUtil.loadMessage( file );
		      // With both flags true, each listed message has a fixed expected part count: 1, 1,
		      // 4, 0, 1 and 0 in turn.
		      List<MailPart> parts = MailUtil.listParts(m, true, true );
		      assertEquals( 1, parts.size());
		      
		      // A single-part result must also report this exact sequence number.
		      assertEquals( 1290, ((MailPart) parts.get(0)).getSequenceNumber() );
		      
		      file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
		      m = MailUtil.loadMessage( file );
		      parts = MailUtil.listParts(m, true, true );
		      assertEquals( 1, parts.size());
		      assertEquals( 18740349, ((MailPart) parts.get(0)).getSequenceNumber() );
		      
		      file = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		      m = MailUtil.loadMessage( file );
		      parts = MailUtil.listParts(m, true, true );
		      assertEquals( 4, parts.size() );
		      
		      
		      file = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		      m = MailUtil.loadMessage( file );
		      parts = MailUtil.listParts(m, true, true );
		      assertEquals( 0, parts.size() );

		      file = new File( StringDecoder.decode(""), StringDecoder.decode("") );
              m = MailUtil.loadMessage( file );
              parts = MailUtil.listParts(m, true, true );
              assertEquals( 1, parts.size() );
              
              file = new File( StringDecoder.decode(""), StringDecoder.decode("") );
              m = MailUtil.loadMessage( file );
              parts = MailUtil.listParts(m, true, true );
              assertEquals( 0, parts.size() );

		      
		      
		      file = new File( StringDecoder.decode(""), StringDecoder.decode("") );
              m = MailUtil.loadMessage( file );
              // The first flag is false here, unlike the calls above, and this message must yield
              // exactly two parts.
              List<MailPart> attachments = MailUtil.listParts(m, false, true);
              assertEquals( 2, attachments.size() );
              for(Iterator<MailPart> it = attachments.iterator(); it.hasNext();){
                  MailPart att = it.next();
                  // Names are compared ignoring case, and a part that matches neither name has its
                  // size left unchecked. A null name would throw, which the generic catch below
                  // turns into a failure.
                  if( att.getName().equalsIgnoreCase(StringDecoder.decode("") ) ){
                       assertEquals( 5702513, att.getContent().length);
                  }
                  if( att.getName().equalsIgnoreCase(StringDecoder.decode("") )){
                       assertEquals( 560196, att.getContent().length);
                  }
              }
              
              
              Vector<MailPart> results = new Vector<MailPart>();

              // collectParts fills results and returns a count, and that count must be 5. The
              // parts are then printed by part name and original name.
              assertEquals( 5, MailUtil.collectParts(m, results, true) );
              for(Iterator<MailPart> it = results.iterator(); it.hasNext();){
                  MailPart spart = it.next();
                  System.out.println(spart.getPartName() + StringDecoder.decode("") + spart.getOriginalName());
             }
		      
		   }catch( IOException e ){
		      fail( e.getMessage() );
		   }catch (Exception e) {
		        fail( e.getMessage() );
        }
		}
	public void testSendMail(){
		try{
			
		      String server = FileUtil2.resolve(StringDecoder.decode(""));
		      String sender = StringDecoder.decode("");
		      String user = "";
		      String pass = "";
		      String senderEmail = "";
		      String recipient = StringDecoder.decode("");
		      String subject = StringDecoder.decode("");

		      boolean verify = true;
		      boolean auth = true;
		      boolean usessl	= false;
		      String cc = StringDecoder.decode("");
		      String bcc = StringDecoder.decode("");
		      List<File> atts = new ArrayList<File>();		      
		      atts.add(new File(StringDecoder.decode(""),StringDecoder.decode("")));
		      
		      // The first call passes the attachment list. The second uses another sender and null
		      // for attachments, and each call must return a non-null message.
		      assertNotNull( MailUtil.buildMessage(server, sender, user, pass, senderEmail, recipient, subject, 
		    		  verify, auth, usessl, cc, bcc, atts));
		      assertNotNull( MailUtil.buildMessage(server, StringDecoder.decode(""), user, pass, senderEmail, recipient, subject, 
		    		  verify, auth, usessl, cc, bcc, null));
			
		}catch (Exception e) {
			fail( e.getMessage() );
		}
		
	}
	
	public void testFoldHeader(){
		String server = StringDecoder.decode("");
		int port = 12500;
		String email = "";
		String pass = StringDecoder.decode("");
		int protocol = 1;
	
		StringBuffer errBuf = new StringBuffer();
		// Protocol 1 on port 12500 and protocol 2 on port 22500 must each return 1 and write
		// nothing to errBuf.
		assertEquals( 1, MailUtil.probe(server, port, email, pass, protocol, errBuf) );
		assertEquals( 0, errBuf.length() );
		assertEquals( 1, MailUtil.probe(server, 22500, email, pass, 2, errBuf));
		assertEquals( 0, errBuf.length() );
		pass = StringDecoder.decode("");
		// errBuf is cleared before the call with another password, so the length check sees only
		// text from this call. That call must return 2 and write some text to errBuf.
		errBuf.setLength(0);
		assertEquals( 2, MailUtil.probe(server, port, email, pass, protocol, errBuf));
		assertTrue( errBuf.length() > 0 );
		
	}
	public void testDecodeStrings(){
		
		String valueToDecode;
		String expected;
		String decoded;
		
		valueToDecode = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		// Each of the six cases calls decodeText with the flag set to false and compares the
		// output with an expected string.
		decoded = MailUtil.decodeText(valueToDecode, false);
		assertEquals( expected, decoded);
		
		valueToDecode =  StringDecoder.decode("");
		expected = StringDecoder.decode("");
		decoded = MailUtil.decodeText(valueToDecode, false);
		assertEquals( expected, decoded);

		valueToDecode =  StringDecoder.decode("");
		expected = StringDecoder.decode("");
		decoded = MailUtil.decodeText(valueToDecode, false);
		assertEquals( expected, decoded);

		valueToDecode =  StringDecoder.decode("");
		expected = StringDecoder.decode("");
		decoded = MailUtil.decodeText(valueToDecode, false);
		assertEquals( expected, decoded);
		
		
		valueToDecode =  StringDecoder.decode("");
		expected = StringDecoder.decode("");
		decoded = MailUtil.decodeText(valueToDecode, false);
		assertEquals( expected, decoded);
		
		valueToDecode =  StringDecoder.decode("");
		expected = StringDecoder.decode("");
		decoded = MailUtil.decodeText(valueToDecode, false);
		assertEquals( expected, decoded);
		
	}
		
	public void testPrintResult() {
	    MailUtil m2n = new MailUtil();
	    // 25 is passed as the fallback argument. The resolved port is only printed, and no
	    // assertion is made.
	    int r = m2n.resolvePort(StringDecoder.decode(""), 25);
	    System.out.println(r);
	}
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}	
	
	public void testListMessages(){

		String server = "";
		String user = StringDecoder.decode("");
		String pass = StringDecoder.decode("");
		String sender = StringDecoder.decode("");
		// senderEmail reuses user, and recipientEmail further down reuses pass.
		String senderEmail = user;
		String recipient = StringDecoder.decode("");
		String recipientEmail = pass;
		
		MailUtil m2n = new MailUtil(server, user, pass, sender, senderEmail, recipient, recipientEmail, null, StringDecoder.decode(""), false);

		try{
			m2n.openFolder( StringDecoder.decode(""), false);
			// The folder must be opened before fetchRange, and getMessages then returns the
			// messages that the fetch loaded.
			m2n.fetchRange( StringDecoder.decode(""), 10, false );
			
			Message m[] = m2n.getMessages();
			for(Message message : m)
				System.out.println(message.getMessageNumber() + StringDecoder.decode("") + message.getSubject() + StringDecoder.decode("") + message.getSentDate());
		}catch( Exception e ){
			e.printStackTrace();
		}
		
	}
	
}
