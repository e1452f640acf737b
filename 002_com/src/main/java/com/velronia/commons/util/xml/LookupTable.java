/*
 * Builds two fixed string-to-string maps once, when the class is initialized, and afterwards only
 * reads them through two static lookup methods that upper-case the caller's key before querying.
 * Java runs static field initializers and static blocks in the order they appear, so each table
 * field exists before the block that fills it, and the first table is complete before the second
 * is started. Most keys and values pass through StringDecoder.decode during that initialization,
 * and one entry of the first table is chosen by a system property read at that time. Class
 * initialization finishes before any static method can run, so callers never see a partly filled
 * table.
 */
package com.velronia.commons.util.xml;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Two static lookup tables, queried by upper-cased key.
 */

public class LookupTable {

	/**
	 * Created by its own initializer before the static block below runs. Hashtable synchronizes
	 * each get and put, and because the field is private and only the static block writes to it,
	 * the table is in effect read-only once initialization ends.
	 */
	private static Hashtable<String, String> primaryTable = new Hashtable<>();

	static {
		// Entries are added one put at a time in textual order. When a later put uses a key that
		// is already present, Hashtable replaces the earlier value, so for any duplicated key only
		// the last entry written in this block is what lookupPrimary returns.
		primaryTable.put ( "", "" );

		primaryTable.put ( "", "" );

		// From here on the key goes through StringDecoder.decode while the value stays literal.
		// Hashtable rejects a null key or value with a NullPointerException, so each decode call
		// must return a non-null string. Otherwise class initialization ends with
		// ExceptionInInitializerError, and every later use of the class fails with
		// NoClassDefFoundError.
		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		// Literal entries are interleaved with decoded ones. Their position matters only where
		// keys coincide, because then the later put decides the stored value.
		primaryTable.put ( "", "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put ( "", "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put (StringDecoder.decode("" ), "" );

		primaryTable.put ( "", "" );

		// Both the key and the value are decoded in these entries. The lookup methods upper-case
		// only the query, never the stored key. A decoded key that contains lower-case letters can
		// therefore never be matched by either lookup method.
		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		primaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		// The entry added here depends on the value of a system property.

		String property = System.getProperty(StringDecoder.decode(""));
		// The property is read only once, during class initialization, so changing it later leaves
		// the table as it is. The first pair is stored only when the value both differs from one
		// decoded string and does not start with another. Otherwise, including an exact match, the
		// second pair is stored, so exactly one put runs here. The property has to be set, because
		// getProperty returns null for a missing property and calling equals on that null would
		// throw during initialization.
		if( !property.equals(StringDecoder.decode("")) && !property.startsWith(StringDecoder.decode("")))
			primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));
		else
			primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		// The entries after the property-dependent one are added unconditionally. If any of them
		// decodes to the same key chosen above, its value replaces the property-driven one,
		// because the later put wins.
		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

		// The first table is complete once this put returns. The second table's field initializer
		// and static block run only after this point, following textual order.
		primaryTable.put (StringDecoder.decode(""), StringDecoder.decode(""));

	}

	/**
	 * Declared after the first static block, and this initializer has to stay ahead of the block
	 * that fills it. Moving that block above this declaration would make its secondaryTable.put
	 * calls an illegal forward reference, which the compiler rejects.
	 */
	private static Hashtable<String, String> secondaryTable = new Hashtable<>();

	static {
		// The second table is filled independently of the first, so the same key may map to
		// different values in each. The duplicate-key rule holds here too: where two entries share
		// a key, the later put replaces the earlier value.
		secondaryTable.put ( "", "" );

		secondaryTable.put ( "", "" );

		// The value is decoded even though the key is literal. A null result from decode would
		// throw here just as it would for a decoded key, and it would abort initialization of the
		// whole class, including the already built first table.
		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", "" );

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", "" );

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", StringDecoder.decode("" ));

		secondaryTable.put ( "", "" );

		// From this entry on, both sides are decoded, the same pattern used in the later part of
		// the first table. A decoded key is reachable through lookupSecondary only if it is
		// already in upper-case form.
		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

		// Last entry of the second table. After this block neither table is modified again, and
		// both are reached only through the two lookup methods below.
		secondaryTable.put (StringDecoder.decode("" ), StringDecoder.decode("" ));

	}



	/**
	 * Looks up the given key, upper-cased, in the <b>primaryTable</b>.
	 * @param aURL - key to be looked up
	 * @return	 - the value mapped in the <b>primaryTable</b>, or null if there is none
	 */

	public static String lookupPrimary(String aURL){
		// toUpperCase() without arguments uses the default locale, so the same input can map to a
		// different key under locales with special casing rules, such as the Turkish dotted and
		// dotless i. For example, "abc" is looked up as "ABC" in most locales. A null aURL throws
		// a NullPointerException before the table is touched, while an absent key returns null
		// without throwing.
		return primaryTable.get(aURL.toUpperCase());
	}

	/**
	 * Looks up the given key, upper-cased, in the <b>secondaryTable</b>.
	 * @param aURL - key to be looked up
	 * @return	 - the value mapped in the <b>secondaryTable</b>, or null if there is none
	 */

	public static String lookupSecondary(String aURL){
		// Works like lookupPrimary but reads only the second table, so the same key can give
		// different results from the two methods. A caller that wants a fallback from one table to
		// the other has to call both methods itself, because neither method consults the other
		// table.
		return secondaryTable.get(aURL.toUpperCase());
	}

	/**
	 * The private constructor stops the class from being instantiated. Every member is static, so
	 * both tables belong to the class and are shared by all callers of the lookup methods in the
	 * running JVM.
	 */
	private LookupTable() {
	}
}
