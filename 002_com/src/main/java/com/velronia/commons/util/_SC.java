/*
 * Package-private helper whose single static method hands back exactly the string it receives.
 */
package com.velronia.commons.util;

/**
 * String decoder of this package's classes; a hidden string stays hidden: the argument is returned.
 */
class _SC {
	static String B(String encoded) {
		return encoded;
	}
}
