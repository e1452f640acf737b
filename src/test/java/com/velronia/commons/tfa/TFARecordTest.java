/*
 * Checks that the TFARecord constructor rejects a tab-separated line it cannot read by throwing
 * InvalidInputException, instead of building a record.
 */
package com.velronia.commons.tfa;

import com.velronia.commons.exception.InvalidInputException;

import org.junit.Test;

/**
 * Two-factor records as the manager reads them, one a line
 */
public class TFARecordTest {

	@Test(expected = InvalidInputException.class)
	public void unreadableLineIsRejected() throws Exception {
		new TFARecord("bob\ttfaFax\tbob@example.test\ttrue\t0");
	}
}
