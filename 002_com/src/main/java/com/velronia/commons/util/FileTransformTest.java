/*
 * Checks that HTML normalization keeps certain text intact. The test reads a source file, runs its
 * text through HtmlNormalizer, and writes the result to a target file. It then compares how often
 * each of several substrings occurs before and after normalization. An IOException from reading or
 * writing fails the test.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

import unnamed.StringDecoder;

public class FileTransformTest extends TestCase {

	public void testTransformFile() {
		try {
			File source = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			File target = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			
			// Both files are built from fixed path parts, so the test depends on those files being
			// present; a missing source reaches the catch block below.
			String original = FileUtil2.readFile(source, "");
			HtmlNormalizer hn = new HtmlNormalizer();
			String doc = hn.normalizeHtml(original);
			// The target is written before any assertion runs, so the normalized output stays on
			// disk for inspection even when a count check fails.
			FileUtil2.writeText(target, doc);
		
			// The normalized document keeps the same number of each token
			assertEquals (StringUtils.countMatches(doc, StringDecoder.decode("")), StringUtils.countMatches(original, StringDecoder.decode("")));
			// StringUtils.countMatches counts non-overlapping occurrences, so "aaa" holds "aa"
			// once, not twice; an equal count still allows the matches to move or change
			// neighbours.
			assertEquals (StringUtils.countMatches(doc, StringDecoder.decode("")), StringUtils.countMatches(original, StringDecoder.decode("")));
			assertEquals (StringUtils.countMatches(doc, StringDecoder.decode("")), StringUtils.countMatches(original, StringDecoder.decode("")));
			assertEquals (StringUtils.countMatches(doc, StringDecoder.decode("")), StringUtils.countMatches(original, StringDecoder.decode("")));
			assertEquals (StringUtils.countMatches(doc, StringDecoder.decode("")), StringUtils.countMatches(original, StringDecoder.decode("")));
			assertEquals (StringUtils.countMatches(doc, StringDecoder.decode("")), StringUtils.countMatches(original, StringDecoder.decode("")));
			assertEquals (StringUtils.countMatches(doc, StringDecoder.decode("")), StringUtils.countMatches(original, StringDecoder.decode("")));
			assertEquals (StringUtils.countMatches(doc, ""), StringUtils.countMatches(original, ""));
			assertEquals (StringUtils.countMatches(doc, ""), StringUtils.countMatches(original, ""));
			assertEquals (StringUtils.countMatches(doc, StringDecoder.decode("")), StringUtils.countMatches(original, StringDecoder.decode("")));
			
			
		} catch (IOException e) {
			// Turning the IOException into fail() reports it as a test failure carrying the I/O
			// message, not as a test error.
			fail(e.getMessage());
		}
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
