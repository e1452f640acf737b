/*
 * Checks the shared EffectiveTldLookup singleton against fixed tables using JUnit 3. Each test
 * first asserts that the rules loaded, then compares lookup results with expected values.
 * testLookupMatches uses expected/input pairs, and testNoMatches expects null for every domain
 * listed.
 */
package com.velronia.commons.etld;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import unnamed.Deobfuscator;

/**
 * Tests the effective TLD lookup tables.
 *
 */
public class TldLookupTest extends TestCase {
	
	// Pairs of expected registrable domain and input domain
	String[][] domainPairs = {
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
		{ Deobfuscator.deode(""), Deobfuscator.deode("") },
	};
	
	/** Domain names that will not match any rule.
	 */
	String[] noMatchDomains = {
		Deobfuscator.deode(""),
		Deobfuscator.deode(""),
		Deobfuscator.deode(""),
		Deobfuscator.deode(""),
		Deobfuscator.deode(""),
		Deobfuscator.deode(""),
		Deobfuscator.deode(""),
		Deobfuscator.deode(""),
		Deobfuscator.deode(""),
	};
	
	/**
	 * The same object getInstance returns, so a setEnabled call on it elsewhere carries over into
	 * these tests.
	 */
	private EffectiveTldLookup lookup;
	
	/** Called by the framework
	 *   
	 */
	@Override
	protected void setUp() throws Exception {
	    super.setUp();
	    // The first call builds the instance, whose constructor loads the rules; if loading fails,
	    // it logs and leaves enabled false.
	    lookup = EffectiveTldLookup.getInstance();
	}

	/**
	 * JUnit 3 calls this with a test method's name to create one instance per test.
	 */
	public TldLookupTest(String name) {
		super(name);
	}

	public static Test suite() {
		return new TestSuite(TldLookupTest.class);
	}
	
	public void testLookupMatches() {
		// enabled becomes true only after the rules resource decodes, so a missing table fails
		// here rather than as mismatched answers.
		assertTrue(EffectiveTldLookup.getInstance().isEnabled());
		// pair[0] is the expected result and pair[1] the input; the input is lowercased before
		// lookup.
		for (String[] pair : domainPairs)
			assertEquals(pair[0], lookup.getRegistrableDomain(pair[1]));
	}
	
	public void testNoMatches() {
		// A disabled lookup also returns null, so without this check the loop would pass with no
		// rules loaded.
		assertTrue(EffectiveTldLookup.getInstance().isEnabled());
		for (String domain : noMatchDomains)
			assertNull(lookup.getRegistrableDomain(domain));
	}
}
