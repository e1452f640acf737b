/*
 * decode returns its argument unchanged; callers get back exactly what they pass.
 */
package unnamed;

public class LookupStrings {
	public static String decode(String encoded) {
		return encoded;
	}
}
