package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.oauth.OAuthConfig2;
import com.velronia.oauth.OAuthManager;
import com.velronia.oauth.OpenIdDiscovery;
import com.velronia.oauth.UserProfile;
import com.velronia.sradef.config.OAuthConfig;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Utility class that can be used to start the OAuth authorization procedure
 * manually. 
 */
public class OAuthStarter {
	/**
	 * Starts the OAuth authentication procedure for the specified request.
	 * Returns the URL to send the client to if authorization is still needed;
	 * otherwise the user profile is stored in the session and null is returned.
	 * Null is also returned when an error occurs.
	 *
	 * @param request User's request instance
	 * @param savedUserAuthenticatorAttr Attribute name in the session for saved user authenticator
	 * @return Authorization URL, or null
	 */		
	public String startOAuth(HttpServletRequest request, String savedUserAuthenticatorAttr) {					
		String authServerUrl = OAuthConfig.getInstance().getAuthServerUrl();
		try {
			// If OAuth isn't configured yet, discover its configuration from the auth server
			if (!OAuthManager.getInstance().isConfigured()) {
				OpenIdDiscovery discovery = new OpenIdDiscovery();					
				OAuthConfig2 oauthConfig = discovery.discover(authServerUrl);
				oauthConfig.setClientId(OAuthConfig.getInstance().getClientId());
				oauthConfig.setClientSecret(OAuthConfig.getInstance().getClientSecret());
				OAuthManager.getInstance().setConfig(oauthConfig);
			}
			
			String url = OAuthManager.getInstance().authorize(request);
			if (url != null) {
				return url;
			}

            UserProfile profile = OAuthManager.getInstance().getUser(request);
            request.getSession().setAttribute("", profile);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + authServerUrl + StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		return null;
	}

}
