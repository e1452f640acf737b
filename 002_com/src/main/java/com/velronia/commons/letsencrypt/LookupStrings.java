package com.velronia.commons.letsencrypt;

public class LookupStrings {
	public static String decode(String encoded) {
		return encoded;
	}
}
