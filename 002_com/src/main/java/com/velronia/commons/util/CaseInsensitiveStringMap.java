/*
 * Holds a table of string pairs whose keys are matched without regard to letter case, fills it
 * once from decoded constants when an instance is built, and then hands out its keys or renders it
 * as text. The constructor runs loadDefaults, which writes every pair into one TreeMap ordered by
 * String.CASE_INSENSITIVE_ORDER. After that, getKeys and formatMatches only read that map. Both
 * walk the keys in the map's case-insensitive sorted order, so the key list and the rendered lines
 * come out in the same sequence. None of the methods here adds or removes entries after
 * construction.
 */
package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.StringDecoder;

/**
 * Each instance owns its own map and fills it in its own constructor, so two instances never share
 * entries, and the decoding work is repeated for every new instance.
 */
public class CaseInsensitiveStringMap {

	/**
	 * The comparator makes every lookup, put and ordering ignore case. For example, after
	 * put("key", v1), a call to get("KEY") returns v1, and put("KEY", v2) replaces the value while
	 * keeping the stored spelling "key". It also fixes the iteration order: keys "alpha" and
	 * "Beta" iterate as "alpha" then "Beta", whereas natural String order would put "Beta" first
	 * because 'B' sorts before 'a'. The field is package-private and not final, so other classes
	 * in this package can reach and replace it.
	 */
	Map<String, String> entries = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	
	/**
	 * Each put decodes its key and value at the moment it runs, in source order. Order matters
	 * because a later key that compares equal, ignoring case, to an earlier one replaces that
	 * entry's value but keeps the earlier key's spelling. As a result, the map ends with one entry
	 * per key distinct ignoring case, which can be fewer entries than there are put calls. A null
	 * key makes TreeMap.put throw NullPointerException through the comparator, which would abort
	 * construction. A null value is accepted and stored.
	 */
	private void loadDefaults() {
		// Even on the empty map, TreeMap compares this first key with itself. A null key therefore
		// fails here too, before anything is stored.
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		// This pair's value is stored as the literal itself, without passing through
		// StringDecoder, unlike its neighbours. Changes to the decoder therefore never alter this
		// value.
		entries.put(StringDecoder.decode(""), "");
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));

		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
		// As the final put, its value overrides any earlier pair whose key compares equal to it
		// ignoring case. Once this line runs, the map holds everything the readers below will ever
		// see from this class.
		entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	/**
	 * Returns a new list on every call, so a caller may sort, add to or clear it without affecting
	 * the map. If the map is empty, the result is an empty list, not null.
	 */
	public List<String> getKeys() {
		List<String> list = new ArrayList<String>();
		// addAll copies the keys in the map's case-insensitive order and with the spelling each
		// key had when it was first put. Later puts with a differently cased key do not change
		// that spelling.
		list.addAll(entries.keySet());
		return list;
	}
	
	/**
	 * Construction does all the filling. No entries exist before loadDefaults returns, and both
	 * readers rely on it having run.
	 */
	public CaseInsensitiveStringMap() {
		// Any exception thrown while decoding or putting propagates out of the constructor, and no
		// instance is produced.
		loadDefaults();
	}

	// One line per entry; the entry whose key equals str (ignoring case) gets the extra marker text.
	public String formatMatches(String str) {
		// The iterator follows the comparator's order, so lines come out in the same sequence that
		// getKeys returns. The map is not modified during this loop, so the iterator never meets a
		// concurrent change from this class.
		Iterator<String> iter = entries.keySet().iterator();
		// Collects every line into one string. If the map is empty, the loop never runs and the
		// method returns an empty string.
		StringBuffer sb = new StringBuffer();
		while (iter.hasNext()) {
			String key = iter.next();
			// The marker is reset for every key, so only the line whose key matches gets it. A
			// stale marker from a previous match never carries over.
			String strHighlight = "";
			// equalsIgnoreCase returns false for a null str, so a null argument produces the
			// listing with no marked line. The map cannot hold two keys that compare equal
			// ignoring case, and this test uses the same per-character rule as the comparator, so
			// at most one line is marked.
			if (key.equalsIgnoreCase(str)) strHighlight = StringDecoder.decode(""); 
			// Each line is laid out as a decoded prefix, the value, a decoded separator, the
			// marker (or nothing), decoded text, the key, a decoded suffix, and then CRLF. The
			// value is found by a second lookup with get, which succeeds because the key came from
			// the map itself. A null value is appended as the four characters "null" by
			// StringBuffer.append. The line break is always "\r\n", whatever the platform's own
			// line separator is.
			sb.append(StringDecoder.decode("")).append(entries.get(key)).append(StringDecoder.decode("")).append(strHighlight).append(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append("\r\n");
		}
		// Unless the map is empty, the result ends with "\r\n", because every line, including the
		// last, carries its own terminator.
		return sb.toString();
	}

}
