/*
 * Builds two fixed string-to-string tables once, while the class initializes, and answers lookups
 * against them. Each static block fills one Hashtable: some keys and values are literals, and the
 * rest pass through StringDecoder.decode. One entry in the first table is chosen by a system
 * property. The two public methods upper-case the caller's key and return the matching value from
 * their own table, or null. Nothing changes either table after initialization, and the two tables
 * are independent: a miss in one is never retried in the other.
 */
package com.velronia.common.config;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Holds only static state and static accessors. The private constructor below means callers never
 * create an instance.
 */
public class StringLookup {
	/**
	 * Lookups upper-case their key before calling get, so a key stored here with any lower-case
	 * character can never be found. Hashtable methods are synchronized, so each lookup briefly
	 * locks the table.
	 */
	private static Hashtable<String, String> primaryTable = new Hashtable<String, String>();

	static {
		// A later put with a key equal to an earlier one replaces the earlier value, so among
		// equal keys the last put in this block wins. Hashtable rejects null keys and values with
		// NullPointerException. If decode ever returned null here, class initialization would fail
		// with ExceptionInInitializerError, and every later use of the class would fail with
		// NoClassDefFoundError.
		primaryTable.put("", "");
		primaryTable.put("", "");

		// From here on the keys come from decode while the values stay literal. When you add an
		// entry, store the key in exactly the upper-case form a caller's key becomes after
		// toUpperCase, or the entry is unreachable.
		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");

		primaryTable.put("", "");

		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");

		primaryTable.put("", "");

		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");
		primaryTable.put(StringDecoder.decode(""), "");

		primaryTable.put("", "");

		// Here both the key and the value are decoded. Each decode call runs exactly once, during
		// class initialization, so lookups pay no decoding cost.
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		// this entry's value depends on a system property
		String str = System.getProperty(StringDecoder.decode(""));
		// The named property must be set when the class initializes. System.getProperty returns
		// null for an absent property, and calling equals on null throws NullPointerException,
		// which aborts initialization as described above. The first branch runs only when the
		// property value both differs from the first decoded string and does not start with the
		// second one. A match on either test sends control to the else branch.
		if (!str.equals(StringDecoder.decode("")) && !str.startsWith(StringDecoder.decode(""))) {
			// Exactly one of the two puts runs. The choice is made once per class loading, so
			// changing the property afterwards does not change what lookups return.
			primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
			// This branch runs when the property equals the first decoded string or begins with
			// the second. For example, if the second decoded string were "ab", a property value of
			// "abc" would land here.
			primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
        }

		// These entries are added after the property-dependent one. If any of them has an equal
		// key, it replaces the value chosen by the branch above.
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		// These are the last puts into the primary table. An entry appended here overrides any
		// earlier entry with an equal key, so put new entries where that precedence is intended.
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

	}
	
	/**
	 * This field is declared after the first static block. Static initializers run in textual
	 * order, so this table is still null while the first block executes. Code added to the first
	 * block must not touch it.
	 */
	private static Hashtable<String, String> secondaryTable = new Hashtable<String, String>();
	
	static {
		// Fills the second table with the same put rules as the first: the last put wins for equal
		// keys, and a null key or value aborts initialization.
		secondaryTable.put("", "");
		secondaryTable.put("", "");

		// Only the values on these lines are decoded; the keys are literals. The same rule holds:
		// a key is reachable only if it is already in upper-case form.
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));

		secondaryTable.put("", "");
		
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		
		secondaryTable.put("", "");
		
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));

		secondaryTable.put("", "");

		// Both sides are decoded for the remaining entries. No entry here depends on runtime
		// state, so the table's contents are identical on every run.
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

		// Last group of the second table. Later puts with an equal key would replace these values.
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));

	}
	

	/**
	 * Private, so the class cannot be instantiated or subclassed from outside. All access goes
	 * through the two static lookup methods.
	 */
	private StringLookup() {
	}

	/**
	 * Upper-cases the key and reads the second table. It returns null when the key is absent, so
	 * callers must handle null. A null key throws NullPointerException from toUpperCase before the
	 * table is consulted. toUpperCase uses the default locale: under a Turkish locale, "title"
	 * becomes "TİTLE" with a dotted capital I, which would miss an entry stored as "TITLE".
	 */
	public static String lookupSecondary(String key) {
		return secondaryTable.get(key.toUpperCase());
	}

	/**
	 * Same steps as lookupSecondary, applied to the first table. With a key of "abc", the method
	 * looks up "ABC" and returns the value stored under that exact string, or null. A miss here
	 * never falls back to the second table.
	 */
	public static String lookupPrimary(String key) {
		return primaryTable.get(key.toUpperCase());
	}

}
