/*
 * Exercises Tokenizer through three constructor forms: two strings; a string, a char and a flag;
 * and a string, a delimiter, a quote character and a flag. It checks token counts, indexed access
 * through getToken and getTokenAt, including null and empty input. It then checks quoted fields
 * with both values of the final flag.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class TokenizerTest extends TestCase {
	
	public void testTokens() {
		assertEquals(3, (new Tokenizer(unnamed.M.B(""), unnamed.M.B(""))).countTokens());

		Tokenizer tokenizer = new Tokenizer(unnamed.M.B(""), "");
		// The six tokens are read at getToken(0) and getToken(5), so getToken indexes from zero up
		// to count minus one.
		assertEquals(6, tokenizer.countTokens());
		assertEquals(unnamed.M.B(""), tokenizer.getToken(0));
		assertEquals(unnamed.M.B(""), tokenizer.getToken(5));
		
		assertEquals(unnamed.M.B(""), (new Tokenizer(unnamed.M.B(""), unnamed.M.B(""))).getTokenAt(2));
		assertEquals(unnamed.M.B(""), (new Tokenizer(unnamed.M.B(""), unnamed.M.B(""))).getTokenAt(6));
		// A null source makes getTokenAt return null, while an empty source yields the empty
		// string.
		assertEquals(null, (new Tokenizer(null, unnamed.M.B(""))).getTokenAt(2));
		assertEquals("", (new Tokenizer("", unnamed.M.B(""))).getTokenAt(2));
		assertEquals(unnamed.M.B(""), (new Tokenizer(unnamed.M.B(""), '.', true)).getTokenAt(2));
		
		assertEquals(unnamed.M.B(""), (new Tokenizer(unnamed.M.B(""), unnamed.M.B(""))).getTokenAt(2));
	}
	
	public void testQuotedFields() {
		String testString = unnamed.M.B("");
		Tokenizer tokenizer = new Tokenizer(testString, unnamed.M.B(""), '"', false);
		// getTokens returns an array holding all three parsed fields.
		assertEquals(3, tokenizer.getTokens().length);
		
		// Quotes that don't terminate a token
		String testString3 = unnamed.M.B("");
		Tokenizer tokenizerTest3 = new Tokenizer(testString3, unnamed.M.B(""), '"', false);
		assertEquals(3, tokenizerTest3.countTokens());
		assertEquals(unnamed.M.B(""), tokenizerTest3.getToken(0));
		assertEquals(unnamed.M.B(""), tokenizerTest3.getToken(1));
		assertEquals(unnamed.M.B(""), tokenizerTest3.getToken(2));
		
		// Quotes that terminate a token
		Tokenizer tokenizerTest4 = new Tokenizer(testString3, unnamed.M.B(""), '"', true);
		assertEquals(3, tokenizerTest4.countTokens());
		assertEquals(unnamed.M.B(""), tokenizerTest4.getToken(0));
		assertEquals(unnamed.M.B(""), tokenizerTest4.getToken(1));
		assertEquals(unnamed.M.B(""), tokenizerTest4.getToken(2));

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
