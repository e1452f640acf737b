/*
 * decode returns its argument unchanged; it performs no transformation at all.
 */
package unnamed;

public class MicroDrive {
	public static String decode(String encoded) {
		return encoded;
	}
}
