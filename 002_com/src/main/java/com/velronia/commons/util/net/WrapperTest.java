package com.velronia.commons.util.net;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class WrapperTest extends TestCase {

	
	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	public void testWrapping () {
		SmtpAddressVerifier verifier = new SmtpAddressVerifier(new ResponseListener() {
			@Override
			public void onLine(String line) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(line.trim()).toString());
			}
			@Override
			public void onError(String error) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(error.trim()).toString());
			}
			
		});

		int status = verifier.checkAddressFull(StringDecoder.decode(""),StringDecoder.decode(""), StringDecoder.decode(""), 25, true, false, false);
		
		assertEquals(2, status);
		
	}
}
