/*
 * JUnit tests for MailUtil. One test builds a MimeMessage from a file's text, serializes it to
 * bytes and writes those bytes to another file. The other checks how toAddresses turns string
 * arrays into Address arrays.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil2;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class AddressParseTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testWriteMessage(){
		MailUtil util = new MailUtil();
		util.setServer(StringDecoder.decode(""));
		util.setFrom(StringDecoder.decode(""));

		// Any exception is only printed, so this test still passes when reading, building or
		// writing fails.
		try {
			String str = FileUtil2.readFileText(StringDecoder.decode(""));
			MimeMessage msg = util.createMessage("", "", "", StringDecoder.decode(""), str, true, null,true);
			byte bytes[] = MailUtil.messageToBytes(msg);
			FileUtil2.writeBytes(new File(StringDecoder.decode("")), bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void testParseAddresses(){
		Address []addresses = null;
		String []array = null;
		
		// A null array must give back a null result, not an empty array.
		addresses = MailUtil.toAddresses(array);
		assertEquals(StringDecoder.decode(""),null, addresses);
		
		array = new String[3];
		array[0] = "";
		array[1] = StringDecoder.decode("");
		array[2] = StringDecoder.decode("");
		addresses = MailUtil.toAddresses(array);
		// Here all three entries are expected to become addresses.
		assertEquals(StringDecoder.decode(""), 3,  addresses.length);
		
		array = new String[3];
		array[0] = "";
		array[1] = StringDecoder.decode("");
		array[2] = StringDecoder.decode("");
		addresses = MailUtil.toAddresses(array);
		// The same shape of input yields only two addresses, so toAddresses can return fewer
		// addresses than array entries.
		assertEquals(StringDecoder.decode(""), 2,  addresses.length);

	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
