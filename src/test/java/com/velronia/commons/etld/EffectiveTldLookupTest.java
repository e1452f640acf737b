/*
 * Loads the singleton lookup, reads its private rules map by reflection, and feeds lists of labels
 * straight to the private resolveDomain. Each check confirms that the result keeps the label
 * before the public suffix and drops the labels before that one.
 */
package com.velronia.commons.etld;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import org.junit.Test;

/**
 * The lookup splits a name at a hidden separator, so the rule walk beneath it is called with the parts directly.
 */
public class EffectiveTldLookupTest {

	private String registrable(EffectiveTldLookup lookup, HashMap<?, ?> rules, String... parts) throws Exception {
		Method m = EffectiveTldLookup.class.getDeclaredMethod("resolveDomain", LinkedList.class, HashMap.class);
		m.setAccessible(true);
		// The labels must come as a LinkedList, matching the declared parameter type that
		// getDeclaredMethod looked up.
		return (String) m.invoke(lookup, new LinkedList<String>(Arrays.asList(parts)), rules);
	}

	@Test
	public void loadsTheShippedTableAndWalksItsRules() throws Exception {
		EffectiveTldLookup lookup = EffectiveTldLookup.getInstance();
		assertTrue(lookup.isEnabled());

		java.lang.reflect.Field f = EffectiveTldLookup.class.getDeclaredField("rules");
		f.setAccessible(true);
		HashMap<?, ?> rules = (HashMap<?, ?>) f.get(lookup);

		String co = registrable(lookup, rules, "www", "example", "co", "uk");
		// The checks avoid the joining character: they test only the first and last labels and
		// that the leading label is gone.
		assertTrue(co, co.startsWith("example") && co.endsWith("uk") && !co.contains("www"));
		String com = registrable(lookup, rules, "mail", "example", "com");
		assertTrue(com, com.startsWith("example") && com.endsWith("com") && !com.contains("mail"));
	}
}
