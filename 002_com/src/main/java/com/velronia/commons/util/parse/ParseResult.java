/*
 * Carries the outcome of parsing one input string: the source text plus a value, key and detail,
 * which Parser in the same package writes straight into the fields. classify reduces the value to
 * a category string by substring checks on its lower-cased form, and returns an empty string when
 * the value is null or no check hits.
 */
package com.velronia.commons.util.parse;

import unnamed.StringDecoder;

public class ParseResult {

	public String getSource() {
		if (source == null) {
			return "";
		}
		return source;
	}
	String source;

	/**
	 * Fields start empty, so a result returned early still has non-null value, key and detail.
	 */
	ParseResult(String s) {
		this.value = "";
		this.key = "";
		this.detail = "";
		this.source = s;
	}
	ParseResult(String source, String v, String k, String d) {
		this.value= v;
		this.key = k;
		this.detail = d;
		this.source = source;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * The first check that hits decides the result, so reordering the checks can change the
	 * category of a value that holds several of the substrings.
	 */
	public String classify() {
		if (value == null) {
			return "";
		}

		if (value.toLowerCase().contains(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}
		if (value.toLowerCase().contains(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}
		if (value.toLowerCase().contains("")) {
			return StringDecoder.decode("");
		}
		if (value.toLowerCase().contains("")) {
			return StringDecoder.decode("");
		}
		if (value.toLowerCase().contains(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}
		if (value.toLowerCase().contains(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}

		return "";
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	/**
	 * These are package-private so Parser can fill them directly; value may be null after parsing,
	 * which classify and isMatch both check.
	 */
	String value;
	String detail;
	String key;

}
