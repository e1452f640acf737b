/*
 * Round-trips Frame2 through its byte form. A frame built from type, sequence and length is
 * serialised with toHeaderBytes and parsed back, and each field is compared. A UTF-8 payload is
 * then framed, parsed again, and its text is checked.
 */
package com.velronia.transfer;

import com.velronia.common.store.StoreException;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class EncodingTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testRoundTrip() {
		byte t = 50;
		short s = 5000;
		short l = 500;
		Frame2 f = new Frame2(t, s, l);

		byte[] b = f.toHeaderBytes();

		try {
			Frame2 f2 = new Frame2(b);
			Assert.assertEquals(t, f2.type);
			Assert.assertEquals(s, f2.sequence);
			Assert.assertEquals(l, f2.length);

			String expected = unnamed.D.k("");
			byte[] b2 = f2.frame(expected.getBytes(StandardCharsets.UTF_8));

			Frame2 f3 = new Frame2(b2);

			String result = new String(f3.getPayload(), StandardCharsets.UTF_8);
			Assert.assertEquals(unnamed.D.k(""), result);

		} catch (StoreException e) {
			// A StoreException from parsing fails the test with its message.
			Assert.fail(e.getMessage());
		}
	}

}
