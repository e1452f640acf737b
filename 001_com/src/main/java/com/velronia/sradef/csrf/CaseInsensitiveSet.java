package com.velronia.sradef.csrf;

import java.util.HashSet;
import java.util.Set;

/**
 * A singleton class for tracking strings we are interested in. The search for the strings is
 * case insensitive. You can add as many values as you want.
 * <br><br>
 * {@link CsrfFilter} skips the CSRF check when a certain request header has one of these values.
 */
public class CaseInsensitiveSet {

	private static CaseInsensitiveSet instance;
	private Set<String> values = new HashSet<>();

	/**
	 * Adds a string to the collection.
	 * 
	 * @param value		The string to add
	 */
	public void addValue(String value) {
		if ( value == null)
			return;
		values.add(value.toLowerCase());
	}

	/**
	 * Returns an instance of this singleton class
	 * 
	 * @return		The instance of {@link CaseInsensitiveSet}
	 */
	public static CaseInsensitiveSet getInstance() {
		if ( instance == null) {
			instance = new CaseInsensitiveSet();
		}
		return instance;
	}

	/**
	 * Checks if the given value is in this collection or not.
	 * 
	 * @param key		The key to check
	 * @return			<code>true</code> if the key is present in the collection, <code>false</code> if not
	 */
	public boolean containsValue(String key) {
		if (key == null)
			return false;
		return values.contains(key.toLowerCase());
	}
}
