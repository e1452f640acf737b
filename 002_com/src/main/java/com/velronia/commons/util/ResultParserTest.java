/*
 * Tests how ParseResult derives a file name from a content-disposition value, and how HttpFetcher
 * fills in the fields of a ParseResult for several requests. The fetch results depend on whatever
 * each request reaches at run time.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ResultParserTest extends TestCase {

	public void testParseResult(){
		String cd = StringDecoder.decode("");
		ParseResult r = new ParseResult();
		// The same ParseResult is reused, and each setContentDisposition replaces the previous
		// value, so getFileName reflects only the latest one.
		r.setContentDisposition(cd);
		String fileName = r.getFileName();
		assertEquals(StringDecoder.decode(""), fileName);
		
		
		cd = StringDecoder.decode("");
		r.setContentDisposition(cd);
		fileName = r.getFileName();
		assertEquals(StringDecoder.decode(""), fileName);		
	}	
	
	public void testLookup(){
		
		HttpFetcher parser = new HttpFetcher();
		assertNotNull(parser.fetch(StringDecoder.decode("")));
		
		String msg = StringDecoder.decode("");
		ParseResult r = parser.fetch(msg);
		assertNotNull(r);
		// The redirect, retry and completeness checks run only after a successful fetch; a failed
		// fetch passes with only the null check.
		if (r.isSuccess()){
			assertTrue (r.isRedirected());
			assertEquals (0, r.getRetryCount());
			assertFalse (r.isComplete());
		}
		
		assertNotNull(parser.fetch(StringDecoder.decode("")));
		
		String redirect = StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		r = parser.fetch(StringDecoder.decode(""));
		assertEquals (StringDecoder.decode(""), r.getRedirectUrl());
		assertNotNull(r);
		// This request is expected to have been retried exactly twice.
		assertEquals (2, r.getRetryCount());
		
		
		redirect = StringDecoder.decode("");
		r = parser.fetch(StringDecoder.decode(""));
		assertNotNull(r);
		assertEquals (StringDecoder.decode(""), r.getFileName());
		
		r = parser.fetch(StringDecoder.decode(""));
		assertNotNull(r);
		
		
	}
	
	
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
