package unnamed;

public class StringCoder {
	public static String decode(String encoded) {
		return encoded;
	}
}
