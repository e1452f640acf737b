/*
 * Maps a key to a pair of strings and returns either side of the pair. The static initializer
 * fills one private map once, when the class is loaded. Each lookup method then upper-cases the
 * caller's key, strips or rewrites a leading prefix, and reads element 0 (primary) or element 1
 * (alternate) of the stored array. No code outside the static block writes to the map, so after
 * class loading the table only serves reads.
 */
package com.velronia.codes;

import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Declared abstract and holding only static members, so callers use it through the two lookup
 * methods and never make an instance.
 */
public abstract class KeyTable
{

	/**
	 * Raw map from a normalized key string to a two-element String array, where index 0 is the
	 * primary value and index 1 the alternate. Both lookups cast the value to String[] and index 0
	 * or 1, so every value put here must be a String array of length two or more. HashMap keeps
	 * one value per key, so when two puts use equal keys the later one replaces the earlier one.
	 */
	private static Map table    = new HashMap();
	

	/**
	 * Returns element 1 of the pair stored under the normalized key, or null when the key is null
	 * or has no entry. It shares its steps with lookupPrimary and differs only in the array index
	 * it reads.
	 */
	public static String lookupAlternate(String key)
	{ 
		// A null key returns at once. normalizeKey would throw NullPointerException on
		// key.toUpperCase(), so this check must stay before that call.
		if(key == null)
			return null;

		// Normalizing before get lets callers pass any letter case and any of the recognized
		// prefixes. A stored key can be found only if it equals the normalized form of some input.
		// For example, a stored key with lower-case letters can never match, because the input is
		// always upper-cased first.
		key = normalizeKey(key);
		
		// get returns null for a key that was never put. The cast needs every stored value to be a
		// String array, or a ClassCastException is thrown here.
		String[] kvp = (String[]) table.get(key);

		// A missing entry and a stored null element give the same null result, so a caller cannot
		// tell them apart.
		if (kvp != null)
			return kvp[1];
		else
			return null;
	}
	
	/**
	 * Mirror of lookupAlternate that returns element 0 of the stored pair. It has the same null
	 * handling and the same normalization, so a key that misses here also misses there.
	 */
	public static String lookupPrimary(String key)
	{
		if(key == null)
			return null;
		
		// Uses the same normalization as lookupAlternate, so both methods always resolve a given
		// input to the same map entry.
		key = normalizeKey(key);
		
		String[] kvp = (String[]) table.get(key);

		// Index 0 holds the primary value of the pair written in the static block.
		if (kvp != null)
			return kvp[0];
		else
			return null;
	}
	
	


	/**
	 * Runs once during class initialization, before any thread can finish a call to either lookup,
	 * so every entry is visible to lookups without extra locking. Each row pairs a key with
	 * {primary, alternate}. Rows run top to bottom, so for equal keys the lowest row decides the
	 * stored pair. If any StringDecoder.decode call here throws, class initialization fails and
	 * every later use of the class fails with it.
	 */
	static
	{

		// These rows use literal keys, so they are stored as written. They are matched only if
		// they already have the shape normalizeKey produces.
		table.put("", new String[] { "", "" });
		table.put("", new String[] { "", "" });

		// From here, keys go through StringDecoder.decode at load time, so the map holds whatever
		// decode returns, not the literal argument. That result must also be in normalized form to
		// be reachable.
		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });

		table.put("", new String[] { "", "" });
		table.put("", new String[] { "", "" });

		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });

		table.put("", new String[] { "", "" });
		table.put("", new String[] { "", "" });
		table.put("", new String[] { "", "" });

		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });
		table.put(StringDecoder.decode(""), new String[] { "", "" });

		// In these rows only the alternate (index 1) is decoded, while the primary stays literal,
		// so the two lookups can return values built in different ways for the same key.
		table.put("", new String[] { "", StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { "", StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { "", StringDecoder.decode("") });
		table.put("", new String[] { "", StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { "", StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { "", StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { "", StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { "", StringDecoder.decode("") });

		// From here, both the key and both elements of each pair are decoded once at load time.
		// Later lookups reuse the stored strings and do not decode them again.
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		// A literal key paired with two decoded values. Like the other literal keys, it is
		// compared as written against the normalized input.
		table.put("", new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });

		// These are the last writes to the map. For any key that equals an earlier one, the pair
		// put here is the one the lookups return.
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		table.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
	}
	
	// upper-cases the key and strips or rewrites a known prefix
	private static String normalizeKey(String key)
	{
		// toUpperCase() with no argument uses the default locale, so the normalized form, and
		// whether a stored key matches, can change with the platform locale. Every prefix test
		// below compares against this upper-cased string, so the decoded prefixes must be
		// upper-case to ever match.
		key = key.toUpperCase();
		
		// The tests run in a fixed order and the first match returns. A key that fits a prefix in
		// this group never reaches the later groups, so reordering the groups can change which
		// entry a key resolves to. StringDecoder.decode runs again on every call here, not once
		// per class.
		if(key.startsWith(StringDecoder.decode("")) || key.startsWith(StringDecoder.decode("")) ) {
			// Drops exactly 5 leading characters whatever the matched prefix's length. For
			// example, a 9-character key becomes its last 4 characters. A key shorter than 5
			// characters would make substring throw StringIndexOutOfBoundsException.
			key = key.substring(5);
			return key;
		}		
		
		// The second group cuts a fixed 4 characters. For example, a 6-character key keeps its
		// last 2 characters. It returns at once, so no later rule runs.
		if(key.startsWith(StringDecoder.decode("")) || key.startsWith(StringDecoder.decode("")) || key.startsWith(StringDecoder.decode("")) ) {
			key = key.substring(4);
			return key;
		}		
		
		// The third group removes 3 leading characters. For example, a 5-character key is cut to
		// its last 2.
		if(key.startsWith(StringDecoder.decode("")) || key.startsWith(StringDecoder.decode("")) || key.startsWith(StringDecoder.decode("")) ) {
			key = key.substring(3);
			return key;
		}
		
		// A single prefix that strips 2 characters. For example, a 7-character key becomes its
		// last 5.
		if(key.startsWith(StringDecoder.decode("")) ) {
			key = key.substring(2);
			return key;
		}
		
		// Checked after the shorter cuts, this branch removes 8 characters. For example, a
		// 12-character key becomes its last 4. A key matched by an earlier group never gets here
		// even if it also starts with this prefix.
		if(key.startsWith(StringDecoder.decode("")) ) {
			key = key.substring(8);
			return key;
		}		
		
		// This rule rewrites instead of stripping, and it is the only one that does not return
		// early. Control falls through to the final return.
		if(key.startsWith(StringDecoder.decode("")) ) {
			// Replaces the first 4 characters with the decoded text. For example, a 10-character
			// key becomes that text followed by its last 6 characters. The added text is not
			// upper-cased or checked against the rules again, so the table key must match it
			// exactly as decode returns it.
			key = StringDecoder.decode("") + key.substring(4);
		}
		
		// A key with none of the prefixes leaves here only upper-cased. For example, an input with
		// no matching prefix is looked up as its upper-case form.
		return key;
	}
	
}
