/*
 * Each of the three static methods returns its argument unchanged.
 */
package unnamed;

public class StringDecoder {

	public static String decode(String encoded) {
		return encoded;
	}

	public static String B(String encoded) {
		return encoded;
	}

	public static String k(String encoded) {
		return encoded;
	}
}
