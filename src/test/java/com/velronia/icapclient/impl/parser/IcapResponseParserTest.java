/*
 * Groups ICAP response header lines by name into lists of values.
 */
package com.velronia.icapclient.impl.parser;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IcapResponseParserTest {

	/** A scan answer's headers are grouped by name; folded lines join the header above them, the date stays whole. */
	@Test
	public void groupsScanAnswerHeaders() {
		// The two tab-led lines continue the header above them and become its second and third
		// values.
		Map<String, List<String>> headers = IcapResponseParser.getInstance().parseHeaders(Arrays.asList(
				"Date: Mon, 14 Dec 2026 20:40:00 GMT",
				"X-Violations-Found: 1",
				"\teicar.com",
				"\tEicar-Test-Signature"));
		assertEquals(Arrays.asList("Mon, 14 Dec 2026 20:40:00 GMT"), headers.get("Date"));
		assertEquals(Arrays.asList("1", "eicar.com", "Eicar-Test-Signature"), headers.get("X-Violations-Found"));
		// Continuation lines add no header names of their own, so only two names are present.
		assertEquals(2, headers.size());
	}
}
