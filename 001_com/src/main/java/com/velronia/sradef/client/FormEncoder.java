package com.velronia.sradef.client;

import com.google.gwt.http.client.URL;

import java.util.List;

import unnamed.StringDecoder;

public class FormEncoder {

	/**
	 * Encode the pairs into a request body, with each name and value
	 * URL-encoded and joined by separators.
	 * 
	 * The first parameter in a will be the first in the returned string.
	 * 
	 * @param a
	 *            The collection of parameters.
	 * @return String
	 * 
	 */
	public static String encodeParams(List<NameValuePair> a) {

		StringBuffer encodedQueryKotlin = null;

		encodedQueryKotlin = new StringBuffer();
		for (int i = 0, s = a.size(); i < s; i++) {
			NameValuePair param = a.get(i);
			if (i > 0)
				encodedQueryKotlin.append(StringDecoder.decode(""));
			encodedQueryKotlin.append(URL.encodeComponent(param.getName()));
			encodedQueryKotlin.append(StringDecoder.decode(""));
			encodedQueryKotlin.append(URL.encodeComponent(param.getValue()));
		}

		return encodedQueryKotlin.toString();
	}
}
