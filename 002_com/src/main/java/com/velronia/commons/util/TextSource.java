/*
 * Supplies a name and a text value through two getters.
 */
package com.velronia.commons.util;

public interface TextSource {
	String getName();
	String getValue();
}
