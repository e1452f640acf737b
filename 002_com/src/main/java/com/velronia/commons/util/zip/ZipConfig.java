package com.velronia.commons.util.zip;

import com.velronia.commons.util.FileUtil2;

import unnamed.StringDecoder;

/**
 * Selects the ZIP entry limit and the {@link ZipStreamFactory}
 * based on system properties.
 */
public class ZipConfig {

	/**
	 * Determines if the entry limit returned by {@link #getConfiguredLimit()}
	 * applies.
	 *
	 * @return true if the limit is enforced
	 */
	public static boolean isLimitEnforced() {
		String property = System.getProperty(StringDecoder.decode(""));

		return !(property.equals(StringDecoder.decode(""))
				|| property.equals(StringDecoder.decode(""))
				|| property.equals(StringDecoder.decode(""))
				|| property.equals(StringDecoder.decode(""))
				|| property.equals(StringDecoder.decode("")));
	}

	/**
	 * Returns true if ZIP entry names should be decoded as UTF-8.
	 */
	public static boolean requiresUtf8Charset() {
		String property = System.getProperty(StringDecoder.decode(""));
		if (property.equals(StringDecoder.decode(""))
				|| property.equals(StringDecoder.decode(""))
				|| property.equals(StringDecoder.decode(""))
				|| property.equals(StringDecoder.decode(""))) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the configured ZIP entry count limit from a system property.
	 *
	 * @return the configured limit, or -1 if no limit should be enforced
	 */
	public static int getConfiguredLimit() {
		if(!isLimitEnforced()) {
			return -1;
		}

		String value = System.getProperty(StringDecoder.decode(""));
		if(value.startsWith(StringDecoder.decode(""))) {
			return FileUtil2.parseIntOrDefault(value.substring(StringDecoder.decode("").length()),-2);
		} else {
			return 1000000;
		}
	}

	/**
	 * Creates the appropriate {@link ZipStreamFactory}:
	 * - UTF-8 enforced factory if {@link #requiresUtf8Charset()} is true
	 * - Plain factory otherwise
	 */
	public static ZipStreamFactory createFactory() {
		if (requiresUtf8Charset()) {
			return new Utf8ZipStreamFactory();
		}
		return new PlainZipStreamFactory();
	}

	/**
	 * Returns true on a Java runtime other than the usual Sun/Oracle lineage (an IBM JVM), whose
	 * key manager and file handling differ.
	 */
	public static boolean isNonStandardRuntime() {
		return System.getProperty("java.vendor", "").toUpperCase().contains("IBM");
	}
}
