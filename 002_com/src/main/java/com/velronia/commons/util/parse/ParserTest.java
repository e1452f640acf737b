/*
 * Checks Parser.parse against expected results for a series of request texts, and checks isMatch
 * on empty input. Each case builds the expected value, key and detail through the package-private
 * four-argument ParseResult constructor, runs a fresh Parser on the same text, and compares the
 * three fields one by one; source is never compared. All parse cases run in sequence inside one
 * test method, so the first failing assertion stops the rest.
 */
package com.velronia.commons.util.parse;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ParserTest extends TestCase {

	/**
	 * This only delegates to TestCase; no shared fixture is prepared, because each case builds its
	 * own Parser.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * There is nothing to release, since setUp prepares no fixture.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParse() {
		
		// Case 1 expects all three fields to be empty.
		String requestText1 = StringDecoder.decode("");
		// The expected object only carries fields for comparison; its source argument plays no
		// part in the assertions.
		ParseResult expectedResult1 = new ParseResult(requestText1, "", "", "");
		ParseResult result1 = new Parser(requestText1).parse();
		// Fields are compared one by one because ParseResult has no equals of its own, so
		// comparing the objects would only test identity.
		assertEquals(expectedResult1.value, result1.value);
		assertEquals(expectedResult1.key, result1.key);
		assertEquals(expectedResult1.detail, result1.detail);
		
		// Case 2 expects a value and a detail with an empty key.
		String requestText2 = StringDecoder.decode("");
		ParseResult expectedResult2 = new ParseResult(requestText2, StringDecoder.decode(""), "", StringDecoder.decode(""));
		ParseResult result2 = new Parser(requestText2).parse();
		assertEquals(expectedResult2.value, result2.value);
		assertEquals(expectedResult2.key, result2.key);
		assertEquals(expectedResult2.detail, result2.detail);

		// Case 3 expects a key and a detail but an empty value.
		String requestText3 = StringDecoder.decode("");
		ParseResult expectedResult3 = new ParseResult(requestText3, "", StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result3 = new Parser(requestText3).parse();
		assertEquals(expectedResult3.value, result3.value);
		assertEquals(expectedResult3.key, result3.key);
		assertEquals(expectedResult3.detail, result3.detail);

		// Case 5 uses a literal rather than a decoded text and expects all fields to be empty.
		String requestText5 = "";
		ParseResult expectedResult5 = new ParseResult(requestText5, "", "", "");
		ParseResult result5 =  new Parser(requestText5).parse();
		assertEquals(expectedResult5.value, result5.value);
		assertEquals(expectedResult5.key, result5.key);
		assertEquals(expectedResult5.detail, result5.detail);
		
		// Case 6 expects only a key, with value and detail empty.
		String requestText6 = StringDecoder.decode("");
		ParseResult expectedResult6 = new ParseResult(requestText6, "", StringDecoder.decode(""), "");
		ParseResult result6 = new Parser(requestText6).parse();
		assertEquals(expectedResult6.value, result6.value);
		assertEquals(expectedResult6.key, result6.key);
		assertEquals(expectedResult6.detail, result6.detail);
		
		// Case 7 expects a key and a detail, with no value.
		String requestText7 = StringDecoder.decode("");
		ParseResult expectedResult7 = new ParseResult(requestText7, "", StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result7 = new Parser(requestText7).parse();
		assertEquals(expectedResult7.value, result7.value);
		assertEquals(expectedResult7.key, result7.key);
		assertEquals(expectedResult7.detail, result7.detail);

		// Cases 8 to 10a expect value, key and detail all to be set.
		String requestText8 = StringDecoder.decode("");
		ParseResult expectedResult8 = new ParseResult(requestText8, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result8 = new Parser(requestText8).parse();
		assertEquals(expectedResult8.value, result8.value);
		assertEquals(expectedResult8.key, result8.key);
		assertEquals(expectedResult8.detail, result8.detail);

		String requestText9 = StringDecoder.decode("");
		ParseResult expectedResult9 = new ParseResult(requestText9, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result9 = new Parser(requestText9).parse();
		assertEquals(expectedResult9.value, result9.value);
		assertEquals(expectedResult9.key, result9.key);
		assertEquals(expectedResult9.detail, result9.detail);

		String requestText10 = StringDecoder.decode("");
		ParseResult expectedResult10 = new ParseResult(requestText10, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result10 = new Parser(requestText10).parse();
		assertEquals(expectedResult10.value, result10.value);
		assertEquals(expectedResult10.key, result10.key);
		assertEquals(expectedResult10.detail, result10.detail);

		String requestText10a = StringDecoder.decode("");
		ParseResult expectedResult10a = new ParseResult(requestText10a, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result10a = new Parser(requestText10a).parse();
		assertEquals(expectedResult10a.value, result10a.value);
		assertEquals(expectedResult10a.key, result10a.key);
		assertEquals(expectedResult10a.detail, result10a.detail);
	
		// Cases 11 and 12 expect an empty key, with value and detail set.
		String requestText11 = StringDecoder.decode("");
		ParseResult expectedResult11 = new ParseResult(requestText11, StringDecoder.decode(""), "", StringDecoder.decode(""));
		ParseResult result11 = new Parser(requestText11).parse();
		assertEquals(expectedResult11.value, result11.value);
		assertEquals(expectedResult11.key, result11.key);
		assertEquals(expectedResult11.detail, result11.detail);

		String requestText12 = StringDecoder.decode("");
		ParseResult expectedResult12 = new ParseResult(requestText12, StringDecoder.decode(""), "", StringDecoder.decode(""));
		ParseResult result12 = new Parser(requestText12).parse();
		assertEquals(expectedResult12.value, result12.value);
		assertEquals(expectedResult12.key, result12.key);
		assertEquals(expectedResult12.detail, result12.detail);
	
		// Case 13 again expects all three fields to be filled.
		String requestText13 = StringDecoder.decode("");
		ParseResult expectedResult13 = new ParseResult(requestText13, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result13 = new Parser(requestText13).parse();
		assertEquals(expectedResult13.value, result13.value);
		assertEquals(expectedResult13.key, result13.key);
		assertEquals(expectedResult13.detail, result13.detail);

		// Case 14 uses a literal input, yet it expects a decoded value and key, with an empty
		// detail.
		String requestText14 = "";
		ParseResult expectedResult14 = new ParseResult(requestText14, StringDecoder.decode(""), StringDecoder.decode(""), "");
		ParseResult result14 = new Parser(requestText14).parse();
		assertEquals(expectedResult14.value, result14.value);
		assertEquals(expectedResult14.key, result14.key);
		assertEquals(expectedResult14.detail, result14.detail);

		// Cases 15 to 17 expect all three fields to be set.
		String requestText15 = StringDecoder.decode("");
		ParseResult expectedResult15 = new ParseResult(requestText15, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result15 = new Parser(requestText15).parse();
		assertEquals(expectedResult15.value, result15.value);
		assertEquals(expectedResult15.key, result15.key);
		assertEquals(expectedResult15.detail, result15.detail);

		String requestText16 = StringDecoder.decode("");
		ParseResult expectedResult16 = new ParseResult(requestText16, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result16 = new Parser(requestText16).parse();
		assertEquals(expectedResult16.value, result16.value);
		assertEquals(expectedResult16.key, result16.key);
		assertEquals(expectedResult16.detail, result16.detail);
		
		String requestText17 = StringDecoder.decode("");
		ParseResult expectedResult17 = new ParseResult(requestText17, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		ParseResult result17 = new Parser(requestText17).parse();
		ParseResult sameResult17 = expectedResult17;
		assertEquals(expectedResult17.value, result17.value);
		assertEquals(expectedResult17.key, result17.key);
		assertEquals(expectedResult17.detail, result17.detail);
		
	}

	/**
	 * Asserts that isMatch reports a match for empty input; this requires parse to give a non-null
	 * value that contains one of the two substrings isMatch looks for.
	 */
	public void testEmptyInput() {		
		assertTrue(new Parser("").isMatch());
	}
	
}
