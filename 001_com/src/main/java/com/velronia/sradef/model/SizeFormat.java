/*
 * Static shortcuts that pass a byte count straight to FileUtil2's readableSize or shortSize
 * formatter.
 */
package com.velronia.sradef.model;

import com.velronia.commons.util.FileUtil2;


public class SizeFormat {

	public static String toReadableSize(long size) {
		return FileUtil2.readableSize(size);
	}
	
	public static String toShortSize(long size) {
		return FileUtil2.shortSize(size);
	}
}
