/*
 * Summary entry of type rbsUserHome whose view anchor is a decoded prefix followed by the raw,
 * unencoded name.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.wefmanager.bean.RbSummaryBean;

import unnamed.StringDecoder;

public class UserHomeSummary extends RbSummaryBean {

	public UserHomeSummary(String name, long size) {
		super(name, size);
	}

	@Override
	public RbSummaryType getType() {
		return RbSummaryType.rbsUserHome;
	}

	@Override
	public String getViewAnchor() {
		return StringDecoder.decode("") + name;
	}
}
