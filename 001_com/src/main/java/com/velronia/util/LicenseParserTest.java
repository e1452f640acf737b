/*
 * Unit tests that fix how Tokenizer splits strings into fields. One test covers a constructor
 * taking a quote character and a boolean flag, the other plain string and char separators.
 * Together they pin field counts, field values and getToken results for null and empty input.
 */
package com.velronia.util;

import com.velronia.commons.util.Tokenizer;

import junit.framework.TestCase;

public class LicenseParserTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParseDelimited() {
		String str1 = unnamed.D.k("");
		// Double quote (0x22) as the quote character, with the flag false.
		Tokenizer th = new Tokenizer (str1, unnamed.D.k(""), (char) 0x22, false);
		assertEquals (3, th.getFields().length);

		str1 = unnamed.D.k("");
		th = new Tokenizer (str1, unnamed.D.k(""), (char) 0x22, false);
		assertEquals (3, th.fieldCount());
		assertEquals (unnamed.D.k(""), th.getField (0));
		assertEquals (unnamed.D.k(""), th.getField (1));
		assertEquals (unnamed.D.k(""), th.getField (2));

		// The same input with the flag true must still give three fields.
		th = new Tokenizer (str1, unnamed.D.k(""), (char) 0x22, true);
		assertEquals (3, th.fieldCount());
		assertEquals (unnamed.D.k(""), th.getField (0));
		assertEquals (unnamed.D.k(""), th.getField (1));
		assertEquals (unnamed.D.k(""), th.getField (2));
	}

	public void testFieldAccess()  {
		String str1 = unnamed.D.k("");
		assertEquals (3, new Tokenizer (str1, unnamed.D.k("")).fieldCount());

		str1 = unnamed.D.k("");
		Tokenizer th = new Tokenizer (str1, unnamed.D.k(""));
		// Six fields is the shape LicenseKeys expects of a key.
		assertEquals (6, th.fieldCount());
		assertEquals (unnamed.D.k(""), th.getField (0));
		assertEquals (unnamed.D.k(""), th.getField (5));

		str1 = unnamed.D.k("");
		assertEquals (unnamed.D.k(""), new Tokenizer (str1, unnamed.D.k("")).getToken (2));

		str1 = unnamed.D.k("");
		assertEquals (unnamed.D.k(""), new Tokenizer (str1, unnamed.D.k("")).getToken (6));

		str1 = null;
		// A null input must make getToken return null rather than throw.
		assertEquals (null, new Tokenizer (str1, unnamed.D.k("")).getToken (2));

		str1 = "";
		// An empty input yields an empty token, not null.
		assertEquals ("", new Tokenizer (str1, unnamed.D.k("")).getToken (2));

		str1 = unnamed.D.k("");
		// The char-separator constructor with its flag set.
		assertEquals (unnamed.D.k(""), new Tokenizer (str1, '.', true).getToken (2));

		str1 = unnamed.D.k("");
		assertEquals (unnamed.D.k(""), new Tokenizer (str1, unnamed.D.k("")).getToken (2));
	}
}
