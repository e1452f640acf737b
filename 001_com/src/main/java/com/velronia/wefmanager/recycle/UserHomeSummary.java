/*
 * Describes a user-home category resource; its description is a decoded prefix followed by the
 * inherited name, appended without any encoding.
 */
package com.velronia.wefmanager.recycle;

import static unnamed.StringDecoder.decode;

import com.velronia.wefmanager.branding.Resource;

public class UserHomeSummary extends Resource {

	@Override
	public CategoryKind getDetails() {
		return CategoryKind.USER_HOME;
	}

	@Override
	public String getDescription() {
		return new StringBuilder(decode("")).append(name).toString();
	}

	public UserHomeSummary(String name, long size) {
		super(name, size);
	}
}
