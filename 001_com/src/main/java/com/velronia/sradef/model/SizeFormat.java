package com.velronia.sradef.model;

import com.velronia.util.FileUtils;

public class SizeFormat {

	public static String toReadableSize(long size) {
		return FileUtils.readableSize(size);
	}
	
	public static String toShortSize(long size) {
		return FileUtils.shortSize(size);
	}
}
