/*
 * Unit tests for UserAgentParser. One test checks isKnownAgent on a single input. The other passes
 * a series of inputs through parse and compares three fields of each returned ClientInfo with a
 * ClientInfo built by hand. Each case creates a new parser, so no parser state passes from one
 * case to the next, and the tests share no fields and need no call order.
 */
package com.velronia.x.useragent;

import junit.framework.TestCase;

import strings.StringDecoder;

public class ParserTest extends TestCase {

	public void testEmptyInput() {
		// Only the boolean from isKnownAgent is checked here. parse is never called, so this test
		// says nothing about the fields a parse would produce.
		assertTrue(new UserAgentParser("").isKnownAgent());
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Every case follows the same steps: choose an input, parse it with a new parser, build the
	 * expected ClientInfo with that same input as its first argument, and then assert userAgent,
	 * product and version one at a time. To add a case, copy a whole block; if info or expected is
	 * not reassigned, the assertions compare against the previous case.
	 */
	public void testParsedFields() {
		String input = StringDecoder.decode("");
		ClientInfo info = new UserAgentParser(input).parse();
		// ClientInfo takes four values here, but only three of its fields are compared, so
		// whatever the constructor does with the rest is not checked by this test.
		ClientInfo expected = new ClientInfo(input, "", "", "");
		// The fields are read directly rather than through methods, so they must be visible from
		// this package; narrowing their access stops this test from compiling.
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		// The expected object takes the input plus three more values. Each assertion compares one
		// field, so a failure report names the field that did not match rather than the whole
		// object.
		expected = new ClientInfo(input, StringDecoder.decode(""), "", StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, "", StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		// Here the input is a plain literal rather than a decoded string, and the expected object
		// is built from that same literal.
		input = "";
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, "", "", "");
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, "", StringDecoder.decode(""), "");
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		// assertEquals on strings uses equals, and null equals only null. A field that the parser
		// leaves null therefore matches only if the expected object's field is also null.
		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, "", StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		// In this case and the next, the third value is an empty literal while the second and
		// fourth are decoded strings. This pattern also occurs in the second case.
		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), "", StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), "", StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		// A second literal input. Its expected object gets decoded strings in the second and third
		// positions and a literal in the last.
		input = "";
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), "");
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);

		// This is the last case in the method. A JUnit 3 test stops at its first failed assertion,
		// so a failure in any earlier block hides the results of every block after it, this one
		// included.
		input = StringDecoder.decode("");
		info = new UserAgentParser(input).parse();
		expected = new ClientInfo(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, info.userAgent);
		assertEquals(expected.product, info.product);
		assertEquals(expected.version, info.version);
	}

}
