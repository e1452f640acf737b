/*
 * Summary entry of type rbsVirtualFolder whose view anchor is a decoded prefix followed by the
 * URL-encoded name.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.wefmanager.bean.RbSummaryBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

public class VirtualFolderSummary extends RbSummaryBean {

	public VirtualFolderSummary(String name, long size) {
		super(name, size);
	}

	@Override
	public RbSummaryType getType() {
		return RbSummaryType.rbsVirtualFolder;
	}

	@Override
	public String getViewAnchor() {
		String selectedVirtualFolderEncoded;
		selectedVirtualFolderEncoded = name;
		try {
			// Form-encodes as UTF-8 so the name can sit in a link, e.g. "My Docs/A" becomes
			// "My+Docs%2FA".
			selectedVirtualFolderEncoded = URLEncoder.encode(selectedVirtualFolderEncoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported; the unencoded name is kept otherwise.
		}
		return StringDecoder.decode("") + selectedVirtualFolderEncoded;
	}

}
