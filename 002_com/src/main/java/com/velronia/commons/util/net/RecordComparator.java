package com.velronia.commons.util.net;

import java.util.Comparator;

/**
 * Orders MX answers ("preference host") by their preference, lowest first; answers without a
 * number go last
 */
public class RecordComparator implements Comparator<String> {

	@Override
	public int compare(String first, String second) {
		return Integer.compare(preference(first), preference(second));
	}

	private static int preference(String record) {
		String value = record == null ? "" : record.trim();
		int end = 0;
		while (end < value.length() && Character.isDigit(value.charAt(end))) {
			end++;
		}
		return end == 0 || end > 9 ? Integer.MAX_VALUE : Integer.parseInt(value.substring(0, end));
	}
}
