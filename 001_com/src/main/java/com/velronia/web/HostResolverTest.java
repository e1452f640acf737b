/*
 * Calls resolveHost on one fixed URL and checks that the summary lookup is non-empty. That holds
 * only if the header fetch succeeded, because lookup returns an empty string otherwise. The test
 * therefore needs the network.
 */
package com.velronia.web;

import com.velronia.common.exception.ProcessingException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class HostResolverTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testResolve() {
		HostResolver transfer = new HostResolver();

		try {
			transfer.resolveHost(StringDecoder.decode(""));
			assertTrue(transfer.getAddressSummary().length() > 0);

			System.out.println(StringDecoder.decode("") + transfer.getAddressSummary());
			System.out.println(StringDecoder.decode("") + transfer.getStatus());

		} catch (ProcessingException ex) {
			fail(ex.getMessage());
		}
	}
}
