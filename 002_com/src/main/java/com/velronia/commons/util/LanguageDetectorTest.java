/*
 * Checks that LanguageDetector scores one sample text as positive for three languages and zero for
 * a fourth. It then checks that scoring still gives a positive result with case sensitivity
 * switched off and on. Every call goes through one detector instance, so the ignoreCase setting
 * carries from one step to the next.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.LanguageDetector.Languages;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LanguageDetectorTest extends TestCase {

	public void testDetectLanguage() {
		byte []requiredBytes = ByteCodec.decode(StringDecoder.decode("").toCharArray());
		try {
			String key = new String (requiredBytes, "");
			LanguageDetector d = new LanguageDetector();
			int score = d.score(key, Languages.chinese);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			score = d.score(key, Languages.russian);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			score = d.score(key, Languages.indian);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			score = d.score(key, Languages.arabic);
			// Unlike the three checks above, this one needs a score of exactly zero, so any
			// positive score for this language fails the test.
			assertTrue(score == 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			
			// Letter case
			key = StringDecoder.decode("");
			d.ignoreCase = false;
			score = d.score(key, Languages.chinese);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			
			StringDecoder.decode("");
			key = StringDecoder.decode("");
			d.ignoreCase = true;
			score = d.score(key, Languages.chinese);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			
		} catch (UnsupportedEncodingException e) {
			fail(e.getMessage());
		}
	}

	
}
