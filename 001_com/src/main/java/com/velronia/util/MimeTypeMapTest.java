/*
 * Exercises MailFetcher.fetchResponse and MimePart file-name handling as JUnit 3 TestCase methods;
 * neither test calls MimeTypeMap.
 */
package com.velronia.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MimeTypeMapTest extends TestCase {

	public void testRegistryLookup() {
		MailFetcher fetcher = new MailFetcher();
		assertNotNull( fetcher.fetchResponse(StringDecoder.decode("")));
		MimePart part = fetcher.fetchResponse( StringDecoder.decode(""));
		assertNotNull( part );
		// These attribute checks run only when the fetched part reports isOk. A part that is not
		// ok skips this block untested.
		if( part.isOk()){
			assertTrue( part.isAttachment() );
			assertEquals( 0, part.getRetryCount() );
			assertFalse(  part.isFlagged());
		}
		assertNotNull( fetcher.fetchResponse( StringDecoder.decode("") ));
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		part = fetcher.fetchResponse( StringDecoder.decode("")  );
		assertEquals( StringDecoder.decode(""), part.getName4() );

		assertNotNull( part);
		assertEquals( 2, part.getRetryCount());

		StringDecoder.decode("");
		part = fetcher.fetchResponse(  StringDecoder.decode("")  );
		assertNotNull( part);

		assertEquals( StringDecoder.decode(""), part.getFileName());
		assertNotNull( part = fetcher.fetchResponse( StringDecoder.decode("")  ));
	}

	/**
	 * setUp and tearDown only delegate to TestCase, so each test builds its own fetcher or part.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}


	public void testEntryRoundTrip() {
		String input = StringDecoder.decode("");

		MimePart entry = new MimePart();
		entry.setContentDisposition(input);
		String fn = entry.getFileName();
		assertEquals( StringDecoder.decode(""), fn  );
		// The assignment also replaces input. The second check then runs on a new disposition
		// value set on the same MimePart, so it checks that a later setContentDisposition call
		// changes what getFileName returns.
		entry.setContentDisposition(input= StringDecoder.decode(""));
		fn = entry.getFileName();
		assertEquals(  StringDecoder.decode(""), fn  );
	}
}
