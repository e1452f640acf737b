/*
 * k returns its argument unchanged; it performs no transformation at all.
 */
package unnamed;

public class D {
	public static String k(String encoded) {
		return encoded;
	}
}
