/*
 * decode, resolve and get each return their argument unchanged, with no lookup.
 */
package unnamed;

public class Strings {
	public static String decode(String encoded) {
		return encoded;
	}

	public static String resolve(String encoded) {
		return encoded;
	}

	public static String get(String encoded) {
		return encoded;
	}
}
