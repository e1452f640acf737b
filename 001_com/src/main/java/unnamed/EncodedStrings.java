/*
 * decode returns its argument unchanged; it performs no transformation at all.
 */
package unnamed;

public class EncodedStrings {
	public static String decode(String encoded) {
		return encoded;
	}
}
