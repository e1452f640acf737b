package com.velronia.util;

import com.shared.text.Escaper;

import unnamed.StringDecoder;

/**
 * Utility to check if the value is valid.
 *
 */
public class InputValidator {

	/**
	 * Returns 'true' if the value provided is free from the special
	 * characters checked below.
	 *
	 * @return 'true' if the value provided is free from those special characters
	 */
	public boolean isSimple(String inp) {
		if (inp == null)
			return false;

		char[] values = inp.toCharArray();
		for (char c : values) {
			// ! -> %
			if (c >= 0x21 && c <= 0x25)
				return false;
			// ( -> /
			if (c >= 0x28 && c <= 0x2F)
				return false;
			// : -> >
			if (c >= 0x3A && c <= 0x3E)
				return false;
			// [ -> ^
			if (c >= 0x5B && c <= 0x5E)
				return false;
			// { -> ~
			if (c >= 0x7B && c <= 0x7E)
				return false;
		}
		return true;
	}

	/**
	 * Prevents malicious values by escaping them
	 *
	 * @param inp
	 * @return
	 */
	public String escape(String inp) {
		if (inp == null)
			return null;
		return Escaper.escape(inp);
	}

	public boolean containsSeparator(String inp) {
		if (inp == null)
			return false;

		if (inp.indexOf(StringDecoder.decode("")) >= 0 || inp.indexOf(StringDecoder.decode("")) >= 0)
			return true;
		else
			return false;
	}

}
