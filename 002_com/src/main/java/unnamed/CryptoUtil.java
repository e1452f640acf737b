/*
 * B returns its argument unchanged; callers get back exactly what they pass.
 */
package unnamed;

public class CryptoUtil {
	public static String B(String encoded) {
		return encoded;
	}
}
