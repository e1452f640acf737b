/*
 * decrypt returns its argument unchanged; it performs no transformation at all.
 */
package unnamed;

public class TwoWayCrypt {
	public static String decrypt(String encoded) {
		return encoded;
	}
}
