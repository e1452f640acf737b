/*
 * Calls LicenseSubmitter.submitToEach four times and checks the int each call returns. The first
 * call must give -4. The other three must give 1: one with the first argument set to 3, one with a
 * validator that always reports valid, and one with a body read from a file, the boolean flag set
 * and three attached files.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class MessageComposerTest extends TestCase {

	public void testComposeMessage() {

		// The system property is set before the submitter is built, so it is in place for every
		// call below.
		System.setProperty("", unnamed.D.k(""));

		LicenseSubmitter session = new LicenseSubmitter();

		// First argument 2 with no validator and no attachments must return -4.
		assertTrue(-4 == session.submitToEach(2, unnamed.D.k(""),
				unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
				unnamed.D.k(""), false, null, null));

		assertTrue(1 == session.submitToEach(3, unnamed.D.k(""),
				unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
				unnamed.D.k(""), false, null, null));

		// With first argument 2 plus a validator whose isValid always returns true, the expected
		// result is 1.
		assertTrue(1 == session.submitToEach(2, unnamed.D.k(""),
				unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
				unnamed.D.k(""), false, new Validatable() {

					@Override
					public boolean isValid() {
						return true;
					}

				}, null));

		// If reading the body fails, the IOException is only printed. The attachment call is then
		// skipped and the test still passes.
		try {
			String body = FileUtil2.readFileText(unnamed.D.k(""));

			List<File> attached = new ArrayList<File>();
			attached.add(new File(unnamed.D.k("")));
			attached.add(new File(unnamed.D.k("")));
			attached.add(new File(unnamed.D.k("")));
			// The body comes from the file, the boolean before the validator is true, and three
			// files are attached.
			assertTrue(1 == session.submitToEach(3, unnamed.D.k(""),
					unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
					body, true, null, attached));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
