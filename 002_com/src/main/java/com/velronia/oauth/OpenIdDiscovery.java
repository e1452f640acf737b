/*
 * Fetches an OpenID Connect discovery document and copies its authorization, token, user-info and
 * end-session endpoints and its supported scopes into a new OAuthConfig2. A null URL, an empty or
 * missing response and malformed JSON raise VelroniaException with codes 100, 101 and 102. Client
 * id, secret and app name are left for the caller to set.
 */
package com.velronia.oauth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;

import unnamed.StringDecoder;

public class OpenIdDiscovery {

	static private final  String WELL_KNOWN_PATH = ".well-known/openid-configuration";

	public OAuthConfig2 discover (String wellKnownUrl) throws VelroniaException {

		if (wellKnownUrl == null ) {
			throw new VelroniaException (StringDecoder.decode(""), 100);
		}

		// A base URL B becomes B + "/" + the well-known path; if B ends in a slash, the result
		// holds a double slash.
		wellKnownUrl = wellKnownUrl.endsWith(WELL_KNOWN_PATH) ? wellKnownUrl : wellKnownUrl + "/" + WELL_KNOWN_PATH;
		
		OAuthConfig2 oauthConfig = new OAuthConfig2();
		String response = FileUtil2.fetchUrl(wellKnownUrl, 5000); // 5 seconds
		if (response == null || response.isEmpty()) {
			throw new VelroniaException (StringDecoder.decode("")+wellKnownUrl, 101);
		}
		
		JsonObject jsonObj = null;
		try {
			jsonObj = JsonParser.parseString(response).getAsJsonObject();
			if (jsonObj != null) { // success
				// Missing keys become "", so these four getters never return null after discovery.
				oauthConfig.setAuthorizationEndpoint(jsonObj.get(OAuthConfig2.AUTHORIZATION_ENDPOINT_KEY) == null ? "" : jsonObj.get(OAuthConfig2.AUTHORIZATION_ENDPOINT_KEY).getAsString());
				oauthConfig.setTokenEndpoint(jsonObj.get(OAuthConfig2.TOKEN_ENDPOINT_KEY) == null ? "" : jsonObj.get(OAuthConfig2.TOKEN_ENDPOINT_KEY).getAsString());
				oauthConfig.setUserInfoEndpoint (jsonObj.get(OAuthConfig2.USERINFO_ENDPOINT_KEY) == null ? "" : jsonObj.get(OAuthConfig2.USERINFO_ENDPOINT_KEY).getAsString());
				oauthConfig.setEndSessionEndpoint(jsonObj.get(OAuthConfig2.END_SESSION_ENDPOINT_KEY) == null ? "" : jsonObj.get(OAuthConfig2.END_SESSION_ENDPOINT_KEY).getAsString());
				// Each supported scope is appended to the config's own list; without the key, the
				// list stays empty.
				JsonArray scopesJa = jsonObj.get(OAuthConfig2.SCOPES_SUPPORTED) == null ? null : jsonObj.get(OAuthConfig2.SCOPES_SUPPORTED).getAsJsonArray();
				if (scopesJa != null) {
					for (JsonElement e: scopesJa) {
						oauthConfig.getScopes().add(e.getAsString());
					}
				}
			}
		} catch (JsonSyntaxException jse) {
			throw new VelroniaException (StringDecoder.decode("")+wellKnownUrl, 102);
		}
		
		return oauthConfig;
	}

}
