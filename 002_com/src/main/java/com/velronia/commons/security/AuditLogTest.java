/*
 * Logs two CREATE events for the same AuditTarget through one AuditLogger, both stamped with the
 * same millisecond, so a repeated timestamp is exercised. No assertion follows, so the test fails
 * only if a log call throws.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AuditLogTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCrudLogging() {
		AuditLogger al = new AuditLogger();
		AuditTarget at = new AuditTarget("", 1, 1);
		long when = System.currentTimeMillis();
		long anotherNow = when;
		al.log(when, at, AuditEvent.CrudType.CREATE, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		al.log(anotherNow, at, AuditEvent.CrudType.CREATE, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		
	}
}
