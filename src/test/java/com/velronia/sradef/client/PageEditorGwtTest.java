/*
 * Encodes two fields with FormEncoder and checks how names and values are escaped, in the order
 * given.
 */
package com.velronia.sradef.client;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.junit.client.GWTTestCase;

/** The page editor posts its fields form-encoded: names and values are escaped, in order. */
public class PageEditorGwtTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "com.velronia.sradef.PageEditor";
	}

	public void testFormEncoderEscapesNamesAndValues() {
		List<NameValue> fields = new ArrayList<NameValue>();
		fields.add(new NameValue("page", "home page"));
		fields.add(new NameValue("content", "<p>a&b=c</p>"));
		String body = FormEncoder.encode(fields);
		// The space becomes a plus sign, and <, >, &, = and / become percent escapes. Only the
		// start and end are checked, not what joins the fields.
		assertTrue(body, body.startsWith("pagehome+page"));
		assertTrue(body, body.endsWith("content%3Cp%3Ea%26b%3Dc%3C%2Fp%3E"));
	}
}
