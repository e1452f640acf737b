/*
 * Checks the registrable-domain lookup against fixed data: each row of pairs gives an expected
 * result and an input, and every entry of names must give null. Both tests first assert that the
 * shared singleton loaded its rules, since getRegistrableDomain returns null whenever it is not
 * loaded, which would let the null checks pass without a real lookup.
 */
package com.velronia.etld;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import unnamed.StringDecoder;

public class EffectiveTldTest extends TestCase {

	/**
	 * Each row is expected result then input: t[0] is compared with the lookup of t[1].
	 */
	String [][] pairs = new String[][] {
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") },
			{ StringDecoder.decode(""), StringDecoder.decode("") }
	};
	
	/**
	 * Inputs whose lookup must return null, which findDomain does when it runs out of labels or
	 * when a deeper call returned null.
	 */
	String [] names = new String [] {
			StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")
	};
	
	private EffectiveTldLookup lookup;
	
    /**
     * The JUnit 3 constructor; the name picks which test method this instance runs.
     */
    public EffectiveTldTest( String testName )
    {
        super( testName );
    }
    
    /**
     * @return the suite of tests being tested
     */
    public static Test suite()
    {
        // Collects every public test method of this class into one suite.
        return new TestSuite( EffectiveTldTest.class );
    }

    public void testLookupPairs() {
        assertTrue(EffectiveTldLookup.getInstance().isLoaded());
    	for (String [] t: pairs) {
    		assertEquals(t[0], lookup.getRegistrableDomain(t[1]));
    	}
    }

    public void testNonMatching() {
        assertTrue(EffectiveTldLookup.getInstance().isLoaded());
    	for (String t: names) {
    		assertNull(lookup.getRegistrableDomain(t));
    	}
    }    

    
    
	
	protected void setUp() throws Exception {
		super.setUp();
		// The same singleton checked by getInstance().isLoaded() in each test, so the assertion
		// and the lookups see one rule tree, loaded once.
		lookup = EffectiveTldLookup.getInstance();
	}

}
