/*
 * B returns its argument unchanged; callers get back exactly what they pass.
 */
package unnamed;

public class M {
	public static String B(String encoded) {
		return encoded;
	}
}
