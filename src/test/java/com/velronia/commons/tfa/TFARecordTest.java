package com.velronia.commons.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.exception.InvalidInputException;

import org.junit.Test;

/**
 * Two-factor records as the manager stores them, one a line
 */
public class TFARecordTest {

	@Test
	public void storedLineReadsBack() throws Exception {
		TFARecord record = new TFARecord();
		record.setUserId("alice");
		record.setTfaType(TFARecord.TFAType.tfaEmail);
		record.setTfaData("alice@example.test");
		record.setActive(true);
		record.setDisabledUntil(1234L);

		TFARecord read = new TFARecord(record.deflate());

		assertEquals("alice", read.getUserId());
		assertEquals(TFARecord.TFAType.tfaEmail, read.getTfaType());
		assertEquals("alice@example.test", read.getTfaData());
		assertTrue(read.isActive());
		assertEquals(1234L, read.getDisabledUntil());
	}

	@Test(expected = InvalidInputException.class)
	public void unknownTypeIsRejected() throws Exception {
		new TFARecord("bob\ttfaFax\tbob@example.test\ttrue\t0");
	}
}
