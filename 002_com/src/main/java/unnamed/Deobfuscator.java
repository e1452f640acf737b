/*
 * deode returns its argument unchanged; callers get back exactly what they pass.
 */
package unnamed;

public class Deobfuscator {
	public static String deode(String encoded) {
		return encoded;
	}
}
