/*
 * decode returns its argument unchanged; it performs no transformation at all.
 */
package decoder;

public class StringDecoder {
	public static String decode(String encoded) {
		return encoded;
	}
}
