/*
 * Describes an origin-category resource whose description is a decoded prefix followed by the
 * URL-encoded resource name.
 */
package com.velronia.wefmanager.recycle;

import static unnamed.StringDecoder.decode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.velronia.wefmanager.branding.Resource;

public class EncodedSummary extends Resource {

	@Override
	public CategoryKind getDetails() {
		return CategoryKind.ORIGIN;
	}

	@Override
	public String getDescription() {
		String encodedName = this.name;
		try {
			// If UTF-8 encoding throws, the raw name is kept, so the description still ends with
			// the name, just unencoded.
			encodedName = URLEncoder.encode(encodedName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Use the name as is
		}
		return new StringBuilder(decode("")).append(encodedName).toString();
	}

	public EncodedSummary(String name, long size) {
		super(name, size);
	}
}
