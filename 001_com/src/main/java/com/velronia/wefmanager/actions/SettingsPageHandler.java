/*
 * Builds the settings page. It creates a token for the current user and client address, exposes a
 * browser-switching flag and the user id as request attributes, then redirects to the page.
 */
package com.velronia.wefmanager.actions;

import com.velronia.util.ClientAddress;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.license2.TokenStore;

import unnamed.StringDecoder;

public class SettingsPageHandler extends PageHandler {

	@Override
	protected void populateAttributes() {
		String token = TokenStore.getInstance().createToken(dispatcher.getUserId(), ClientAddress.getClientAddress(request));
		request.setAttribute(StringDecoder.decode(""), token);
		boolean isAdmin = Settings.getInstance().getValue("allowBrowserSwitching", "false").equals(StringDecoder.decode(""));
		// The flag is set only when the setting matches and the license is enterprise-level;
		// otherwise the attribute is false.
		request.setAttribute(StringDecoder.decode(""), isAdmin && LicenseLimits.getInstance().isEnterpriseLevel() ? StringDecoder.decode("") : "false");
		request.setAttribute(StringDecoder.decode(""), dispatcher.getUserId());
		redirectTo(StringDecoder.decode(""));
	}
}
