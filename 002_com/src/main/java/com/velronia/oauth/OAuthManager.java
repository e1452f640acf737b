/*
 * Runs the OAuth authorization-code login for servlet requests through one shared instance.
 * setConfig must come first. authorize then builds a PKCE flow from that config on demand and
 * returns an authorization URL to redirect to. When the browser comes back with a code and a
 * matching state, the code is exchanged, user info is fetched and a UserProfile is put in the HTTP
 * session. Tokens are kept in a static in-memory data store, keyed by that profile's principal
 * name, so they do not survive a restart.
 */
package com.velronia.oauth;

import com.velronia.commons.util.FileUtils;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.DataStoreFactory;
import com.google.api.client.util.store.MemoryDataStoreFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class OAuthManager {
    private static final HttpTransport httpTransport = new NetHttpTransport();
    private static DataStoreFactory dataStoreFactory = new MemoryDataStoreFactory();
	/**
	 * Set by setConfig and cleared by resetConfigured; nothing else in this class reads it.
	 */
	private boolean configured = false;
    static final JsonFactory jsonFactory = new GsonFactory();
    private static OAuthManager instance = null;
    private OAuthConfig2 config;
    private final static String LOG_TAG = "OAuthManager";
    /**
     * Built on demand by authorize and cleared by setConfig.
     */
    private AuthorizationCodeFlow flow;
    private static final String SESSION_USER_KEY = "sv_OAuthUser";
    private static final String SESSION_STATE_KEY = "OAuthState";
    
    /**
     * The instance is created on the first call and reused after that.
     */
    public static OAuthManager getInstance() {
    	if (instance == null) {
    		instance = new OAuthManager();
    	}
    	return instance;
    }

    public void setConfig (OAuthConfig2 config) {
    	// Clearing the flow makes the next authorize rebuild it from the new config. A code that
    	// arrives before that rebuild is not exchanged, because authorize exchanges only when a
    	// flow exists.
    	flow = null;
    	this.config = config;
    	this.configured = true;
    }
    
    private String buildRedirectUri (HttpServletRequest request) {
    	// The same value has to be sent in the authorization URL and in the token request, which
    	// is why both build it here.
    	return buildBaseUrl(request) + "/" + config.getAppName();
    }
    
    /**
     * The port is left out only for a secure request on 443 or any request on 80. A request on
     * 8443, for example, gets the port appended after a decoded separator.
     */
    protected String buildBaseUrl (HttpServletRequest request) {
    	String baseUrl = request.getScheme() + StringDecoder.decode("") + request.getServerName();
		if (request.isSecure() && request.getServerPort()==443) {
			return baseUrl;
		}
		if (request.getServerPort() == 80) {
			return baseUrl;
		}
		baseUrl += StringDecoder.decode("") + request.getServerPort();
		return baseUrl;		
    }
    
    private void storeUser (HttpServletRequest request, UserProfile userProfile) {
    	// The profile's toString becomes the credential-store key through getStoredUserName.
    	request.getSession().setAttribute(SESSION_USER_KEY, userProfile);
    }
  
    public String getEndSessionEndpoint() {
    	return config.getEndSessionEndpoint();
    }
    
    /**
     * Returns the session user's toString, or "" when there is none, so before login every lookup
     * uses the key "".
     */
    private String getStoredUserName (HttpServletRequest request) {
    	if (request.getSession().getAttribute(SESSION_USER_KEY) != null) {
    		return request.getSession().getAttribute(SESSION_USER_KEY).toString();
    	}
    	return "";
    }
    
    /**
     * Exchanges the authorization code for a token and stores the user profile
     * @param request
     * @param code
     * @throws IOException
     */
    private void exchangeCode (HttpServletRequest request, String code) throws IOException {
    	// Uses the same redirect URI as the authorization request, as the token endpoint expects.
    	TokenResponse response = flow.newTokenRequest(code).setRedirectUri(buildRedirectUri(request)).execute();
        String accessToken = response.getAccessToken();
        // The uid claim is read from the token's payload and becomes "" when it is absent.
        IdToken token = IdToken.parse(jsonFactory, accessToken);
        IdToken.Payload payload = token.getPayload();
        System.out.println(StringDecoder.decode("")+token.toString());
        String uid = payload.get("uid") == null ? "" : payload.get("uid").toString();
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+payload.toPrettyString());
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+uid);
       
    	// The access token goes on the user-info GET as a Bearer Authorization header.
    	Credential oAuthToken = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(accessToken);
        HttpRequest httpRequest = httpTransport.createRequestFactory(oAuthToken).buildGetRequest( new GenericUrl(config.getUserInfoEndpoint()));
       
        HttpResponse httpResponse = httpRequest.execute();
        InputStream is = httpResponse.getContent();
        String userInfoStr = FileUtil2.readStreamFully(is);
        
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+userInfoStr); 
        UserProfile userProfile = new UserProfile();
        // Any parse or read failure is logged along with the raw body, and the method returns
        // before storing a user, so the next authorize finds no credential and redirects again.
        try {
		    JsonElement element = JsonParser.parseReader(new StringReader(userInfoStr));
		    if (element != null) {
		    	JsonObject userInfo = element.getAsJsonObject();
		    	// Fields missing from the user-info JSON become "".
		    	userProfile.name =  	userInfo.get("name") == null ? "" : userInfo.get("name").getAsString();
		    	userProfile.email = 	userInfo.get("email") == null ? "" : userInfo.get("email").getAsString();
		    	userProfile.displayName =		userInfo.get(StringDecoder.decode("")) == null ? "" : userInfo.get(StringDecoder.decode("")).getAsString();
		    	userProfile.fallbackName =	userInfo.get(StringDecoder.decode("")) == null ? "" : userInfo.get(StringDecoder.decode("")).getAsString();
		    	userProfile.logoutUrl = 		config.getEndSessionEndpoint();
		    	userProfile.accessToken = 		accessToken;
		    	userProfile.uid = 				uid;
		    }
		    is.close();
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+userInfoStr);
			return;
		}
        
        // Must come before createAndStoreCredential, because the key it stores under is read back
        // from the session profile.
        storeUser(request, userProfile);
        
        // Saves the token under the user's name and then reloads it; either failure is only
        // logged.
        Credential credential = flow.createAndStoreCredential(response, getStoredUserName(request));
        if (credential == null) {
        	LoggingFW.log(40000, this, StringDecoder.decode(""));
        	return;
        } 
        String userName = getStoredUserName (request);
        credential = flow.loadCredential(userName);
        if (credential == null) {
        	LoggingFW.log(40000, this, StringDecoder.decode(""));
        }
    }
    
    /**
     * authenticates a user
     * @param request
     * @throws IOException
     */
    public String authorize (HttpServletRequest request) throws IOException {  
    	String code = request.getParameter(StringDecoder.decode(""));
    	// && short-circuits, so the stored state is used up only when a code and a flow are both
    	// present.
    	if (code != null && flow != null && isExpectedState(request)) { 
        	exchangeCode(request, code); // this will authorize but not redirect
    	}
    	if (flow == null) {
        	flow = createFlow();
    	}
    	// A stored credential with an access token means this session is already logged in, so
    	// null tells the caller that no redirect is needed.
    	Credential credential = flow.loadCredential(getStoredUserName(request));
    	if (credential != null && credential.getAccessToken() != null) { // already authorized
   			return null; // no need to redirect	
    	}
    	AuthorizationCodeRequestUrl authorizationUrl = flow.newAuthorizationUrl();
    	authorizationUrl.setRedirectUri(buildRedirectUri(request)); 
    	// A fresh 10-character state per redirect, kept in the session for isExpectedState to
    	// check when the browser returns.
    	String state = FileUtils.randomString(10);
    	request.getSession().setAttribute(SESSION_STATE_KEY, state);
    	authorizationUrl.setState(state);
    	String authorizationUrlStr = authorizationUrl.toURI().toString();
    	LoggingFW.log(10000,LOG_TAG, StringDecoder.decode("")+authorizationUrlStr);
    	return authorizationUrlStr; // not yet authorized, need to redirect to authURL    	
			
    }
    
    private OAuthManager() {
    }

    private boolean isExpectedState (HttpServletRequest request) {
    	Object expected = request.getSession().getAttribute(SESSION_STATE_KEY);
    	// The stored state is removed before the comparison, so each state matches at most once
    	// and a repeated callback fails.
    	request.getSession().removeAttribute(SESSION_STATE_KEY);
    	String actual = request.getParameter("state");
    	return expected != null && actual != null && expected.toString().equals(actual);
    }

	private List<String> getRequestedScopes () {
    	// A system property, read with the default "false", is compared ignoring case; if it
    	// matches, the discovered scopes are used, and otherwise the defaults are.
    	boolean useSupportedScopes = System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""));
    	return useSupportedScopes ? config.getScopes() : config.getDefaultScopes();						
	}
	
	public boolean isConfigured () {
		return this.configured;
	}
	
	public void resetConfigured () {
		this.configured = false;
	}
	
	/**
	 * The client id and secret go as request parameters, and PKCE is on, so the flow adds a code
	 * challenge to the authorization URL and the verifier to the token request.
	 */
	private AuthorizationCodeFlow createFlow () throws IOException {
    	return new AuthorizationCodeFlow.Builder (
    		BearerToken.authorizationHeaderAccessMethod(), httpTransport, jsonFactory,    		
    		new GenericUrl(config.getTokenEndpoint()), 
    		new ClientParametersAuthentication (config.getClientId(), config.getClientSecret()), 
    		config.getClientId(),
    		config.getAuthorizationEndpoint())
    		.setScopes(getRequestedScopes())
    		.enablePKCE()
    		.setDataStoreFactory(dataStoreFactory)
    		.build();
	}
	
	/**
	 * Sends a GET with the session user's stored credential to the end-session endpoint and logs
	 * the response body, which overwrites the accessToken parameter. It returns the endpoint, or
	 * "" when an IOException occurs.
	 */
	public String fetchUserInfo (HttpServletRequest request, String accessToken) {
		String endSessionEndpoint = "";
		try {
			Credential oAuthToken = flow.loadCredential(getStoredUserName(request));
			
			HttpRequest httpRequest = httpTransport.createRequestFactory(oAuthToken).buildGetRequest(new GenericUrl(config.getEndSessionEndpoint() + ""));
			HttpResponse httpResponse = httpRequest.execute();
			InputStream is = httpResponse.getContent();
			accessToken = FileUtil2.readStreamFully(is);
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+accessToken); 
			is.close();
			endSessionEndpoint = config.getEndSessionEndpoint();
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}	
		return endSessionEndpoint;
	}
	
    public UserProfile getUser(HttpServletRequest request) {
    	// Null until exchangeCode has stored a profile in this session.
    	return (UserProfile) request.getSession().getAttribute(SESSION_USER_KEY);
    }    	
	
}
