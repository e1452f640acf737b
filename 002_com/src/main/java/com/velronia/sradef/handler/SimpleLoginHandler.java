package com.velronia.sradef.handler;

import com.velronia.commons.auth.AuthenticationParam;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.guard.RequestGuard;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.TextUtil;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.AuthWorker;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.LoginRedirector;
import com.velronia.sradef.util.LoginWatcher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import static unnamed.StringDecoder.decode;

/**
 * This class verifies the user id, password combination provided through a
 * form and, if found valid, completes the login. If it fails, the login result
 * page is displayed. If requested, verifies the user's two factor authentication code.
 *
 */
public class SimpleLoginHandler extends RequestHelper {
	
	private static final String EMPTY_VALUE = "";
	private static final String encryptionKey = System.getProperty(decode(""), TextUtil.resolveDefault(decode("")));
	private static final String SEPARATOR = "^^^^^^^^";
	private static final String EMPTY_VALUE_2 = "";
	
	/**
	 * This method copies over session attributes to a new session. This is done to
	 * ensure that the previous session cannot be reused through "session fixation".
	 *  
	 */
	private void copySessionAttributes(){
		
		// Session attributes
		Enumeration attribNames = request.getSession().getAttributeNames();
		Hashtable ht = new Hashtable();
		while (attribNames.hasMoreElements()) {
			String attribName = (String) attribNames.nextElement();
			ht.put(attribName, request.getSession().getAttribute(attribName));
			LoggingFW.log(10000, this,  decode("") + attribName);
		}
		request.getSession().invalidate();
		
		attribNames = ht.keys();
		while (attribNames.hasMoreElements()) {
			String attribName = (String) attribNames.nextElement();
			request.getSession().setAttribute(attribName, ht.get(attribName));
			LoggingFW.log(10000, this,  decode("") + attribName);
		}
	}

	
	/**
	 * Validates the submitted credentials and continues with the login
	 */
	private boolean processLogin() {

		String userName = request.getParameter("uid");
		String password = request.getParameter("");
		
		// If no plain user name was sent, use the decoded value of the alternate parameter
		if (request.getParameter(decode("")) != null && userName == null){
			userName = TextUtil.decodeValue(request.getParameter(decode("")));
		}
		
		String urlPrefix = StaticConfig.getInstance().getControllerPath();
		
		// See if default authentication parameters are stored in the session
		if (userName == null && request.getSession().getAttribute("") != null){
			AuthenticationParam authParam = (AuthenticationParam) request.getSession().getAttribute("");
			userName = authParam.getUserName();
			password = decode("");
		}
		
		// See if the request contains an auth token 
		String authToken = request.getParameter(decode(""));
		if (authToken != null && userName == null && password == null){
			
			StringBuffer userNameBuffer = new StringBuffer();
			StringBuffer passwordBuffer = new StringBuffer();
			
			if (parseAuthToken(authToken, userNameBuffer, passwordBuffer)){
				userName = userNameBuffer.toString();
				password = passwordBuffer.toString();
			}
		}
		
		boolean useLimits = System.getProperty(decode(""), decode("")).equalsIgnoreCase(decode(""));
		
		// Validate the client. Make sure it has not crossed the limit
		if (useLimits && RequestGuard.getInstance().checkLimit(ClientAddressResolver.getClientIp(request), false, 6)) {
			request.setAttribute(decode(""), decode(""));
			dispatchLoginResult();
			
			LoggingFW.log(20000, this, 
					decode("")+
					ClientAddressResolver.getClientIp(request) + 
					decode(""));
			
			return true;
		}

		if (decode("").equalsIgnoreCase(System.getProperty(decode(""), decode("")))
				&& RequestGuard.getInstance().checkLimit(ClientAddressResolver.getClientIp(request), false, 5)) {
			
			request.setAttribute(decode(""), decode(""));
			dispatchLoginResult();
			
			LoggingFW.log(20000, this, 
					decode("") + 
					ClientAddressResolver.getClientIp(request) + 
					decode(""));
			
			return true;
		}
		
		// Only continue if both a user name and a password are present
		if (userName == null || password == null || userName.trim().length() == 0){
			request.setAttribute(decode(""), decode(""));
			dispatchLoginResult();
			return true;
		}
		
		userName = userName.toLowerCase().trim();

		if (LoggingFW.isDebugEnabled(decode(""))){
			LoggingFW.log(10000, decode(""), 
				decode("") +
				ClientAddressResolver.getClientIp(request) +
				decode("") +
				userName + 
				decode("") +
				"********" +
				decode(""));
		}
		
		if (password.trim().length() == 0 && !AppConfig.getInstance()
				.getBooleanValue(decode(""))) {
			password = TextUtil.randomString(10);
		}
		
		boolean bypassIpCheck = com.velronia.sradef.config.SecurityManager.getInstance().initializeSecurity(EMPTY_VALUE, decode(""), false);

		// Stop if the login watcher rejects this attempt
		if (useLimits && LoginWatcher.getInstance().checkAttempt(request, userName, password)) {
			request.setAttribute(decode(""), decode(""));
			dispatchLoginResult();
			return true;
		}
		
		// At this point it is the regular authentication.  
		int result = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(userName, password, request);
		
		// -1 means invalid credentials
		if (result == -1) {
			LoginWatcher.getInstance().recordAttempt(request, userName, password, false);

			// Don't pass up the real reason unless explicitly allowed.
			String reason = (String)request.getAttribute("");
			if (reason == null){
				reason = decode(""); 
			} 
			if (!AppConfig.getInstance().getBooleanValue("")){
				reason = decode(""); 
			}
			
			
			request.setAttribute(decode(""), reason);
			dispatchLoginResult();
			return true;
		}
		
		// Authentication passed. Store the configuration value if it is not set yet
		if (!AppConfig.getInstance().isConfigured("")) {
			try {
				AppConfig.getInstance().addConfigValue("", decode(""), (short) 4);
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				;
			}
		}
		
		// See if the two factor step was already marked in the session.
		boolean tfaChallengeSent = request.getSession().getAttribute("")!= null?true:false;
		
		if (System.getProperty(decode(""), decode("")).equals(decode("")) && !tfaChallengeSent){
			TFARecord tfaRecord = TwoFactorAuthManager.getInstance().getRecord(userName);
			
			// If there is no TFA record available and the setting requires one
			if (tfaRecord == null && AppConfig.getInstance().getBooleanValue("")){
				
				if (AppConfig.getInstance().getBooleanValue("")){
				
					// 1 is the result reported for this user level
					if (result == 1){
						LoggingFW.log(10000, decode(""), new StringBuilder(decode("")).append(userName).toString());
						request.getSession().setAttribute("", decode(""));
					}
					
				} else {
					String email = TwoFactorAuthManager.getInstance().getEmailValidator().getChallenge(userName);
					
					if (email != null){
						tfaRecord = new TFARecord();
						tfaRecord.setActive(true);
						tfaRecord.setTfaData(email);
						tfaRecord.setTfaType(TFARecord.TFAType.tfaEmail);
						tfaRecord.setUserId(userName);
						TwoFactorAuthManager.getInstance().addRecord(tfaRecord);
						TwoFactorAuthManager.getInstance().save();
					}
				}	
			}
			
			// If a record is found, it is active and not disabled
			if (tfaRecord != null && tfaRecord.isActive()) {
	
				if (tfaRecord.getDisabledUntil() < System.currentTimeMillis()) {				
				
					TwoFactorAuthManager.getInstance().sendCode(request, tfaRecord);
	
					worker.setTwoFactorState(AuthWorker.TwoFactorAuthState.tfaAuthRequired);
				
					// Save TFA related attributes in session so that we can pick them up 
					// from the session
					request.getSession().setAttribute(decode(""), tfaRecord.getTfaTypeAsString());
					request.getSession().setAttribute(decode(""), tfaRecord.getTfaData());
					LoggingFW.log(10000, decode(""),
							new StringBuilder(decode("")).append(userName).append(decode("")).append(tfaRecord.getTfaData())
							.append(decode("")).append(tfaRecord.getTfaTypeAsString())
							.toString());
				}
			}
		}
		

		return proceedWithLogin(bypassIpCheck, result, userName.toString(), password, urlPrefix);
	}

	/**
	 * Creates a token for a given user id, password combination
	 * 
	 * @param userId
	 * @param pwd
	 * @param expTime
	 * @throws VelroniaException
	 * @return auth token/code
	 */
	public static String createCode(String userId, String pwd, long expTime) throws VelroniaException {
		// Encrypt the original string
		String encrypted = FileEncryptor.encryptWithPassword(userId + SEPARATOR + pwd + SEPARATOR + expTime, encryptionKey);
		
		// Then encode it since it will be part of URL. The URL encoding below 
		// will help if the value contains some of the reserved characters. 
		String s = decode("");
		try {
			 s = new String (ByteCodec.encode(encrypted.getBytes(EMPTY_VALUE)));
			 s = URLEncoder.encode(s, EMPTY_VALUE_2);
		} catch (UnsupportedEncodingException e) {
			;
		}
		return s;
	}

	/**
	 * Performs the login function.
	 */
	@Override
	public boolean handle() {
		
		// If the requester has specified the verification flag then the user is trying to provide
		// the verification code. Otherwise the program defaults to the login.
		String tfaValue = request.getParameter(decode(""));
		
		if (tfaValue != null && tfaValue.equals(decode(""))){
			return verifyTwoFactorCode();
		} else {
			return processLogin();
		}
	}


	/**
	 * Forwards the user to the login form.
	 */
	private void dispatchLoginPage() {
		if (worker.isTwoFactorUser(request)) {
			dispatchToJsp(decode(""));
		} else {
			dispatchToJsp(decode(""));
		}
	}
	
		
	/**
	 * Completes the login, or stores the login details in the session while the
	 * two factor authentication is still pending.
	 * 
	 * @param bypassIpCheck result of the security initialization
	 * @param result the result of the user check
	 * @param userName the validated user name
	 * @param password the user's password
	 * @param urlPrefix the controller path
	 * @return always true
	 */
	public boolean proceedWithLogin(boolean bypassIpCheck, int result, String userName, String password, String urlPrefix){
		
		worker.setUserName(userName);
		
		// If the two factor step is required or failed, save the user details in the session
		// and show the form again. Don't proceed until the two factor step is completed.
		if (worker.getTwoFactorState() == AuthWorker.TwoFactorAuthState.tfaAuthRequired
				|| worker.getTwoFactorState() == AuthWorker.TwoFactorAuthState.tfaFail){
			request.getSession().setAttribute(decode(""), userName);
			request.getSession().setAttribute(decode(""), password);
			request.getSession().setAttribute(decode(""), String.valueOf(result));
			request.getSession().setAttribute(decode(""), String.valueOf(urlPrefix));
			request.getSession().setAttribute(decode(""), String.valueOf(bypassIpCheck)); 
			
			LoggingFW.log(10000, decode(""),
					decode("") + userName);
			
			dispatchLoginPage();
			return true;
		}
		

		worker.setUserLevel(result);
		
		// User is validated, record this info along with the source
		LoginWatcher.getInstance().recordAttempt(request, userName, password, true);
		
		// Copy over the session attributes to a new session. The current one is closed 
		// immediately and a new one is created.	
		copySessionAttributes();
		request.getSession().setAttribute("", userName);
		request.getSession().setAttribute("", result);

		// If the security initialization reported a bypass, dispatch directly instead of redirecting
		if (bypassIpCheck) {
			request.setAttribute(decode(""), "");
			dispatchToJsp(decode(""));
			return true;
		}
		
		worker.isTwoFactorUser(request); 	
		
		if (LoginRedirector.getInstance().redirectIfNeeded(worker, request, response)){
			return true;
		}
		
		// Check if a destination was saved or requested. If yes, redirect the user to
		// that location. Otherwise use the default destination.
		String dest = (String) request.getSession().getAttribute(decode(""));
		if (dest == null) {
			dest = request.getParameter("");
			if (dest != null && !isLocalDestination(dest)) {
				dest = null;
			}
		}

		// Fall back to the default destination
		if (dest == null) {
			dest = urlPrefix + decode("") 
					+ AppConfig.getInstance().getStringValue(decode(""), "");
		}
		
		// Override the destination when the session flag requests it
		if (request.getSession().getAttribute("") != null 
				&& request.getSession().getAttribute("").equals(decode(""))){
				dest = urlPrefix + decode("");
		}
		
		// Send the user to the requested location
		LoggingFW.log(10000, this, decode("") + (dest == null ? decode("") : dest));
		try {
			if (dest.endsWith(decode(""))) {
				dest = decode("");
			}
			response.sendRedirect(dest);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
		return true;
	}
	
	
	/**
	 * Checks that a requested destination stays on this server, i.e. it has
	 * neither a scheme nor a host part.
	 */
	static boolean isLocalDestination(String dest) {
		if (dest.startsWith("//") || dest.startsWith("/\\") || dest.startsWith("\\")) {
			return false;
		}
		try {
			URI uri = new URI(dest);
			return uri.getScheme() == null && uri.getRawAuthority() == null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * Dispatches to the login result page matching the user's setup
	 */
	private void dispatchLoginResult() {
		
		if (worker.isTwoFactorUser(request)){
			dispatchToJsp(decode(""));
		} else {
			dispatchToJsp(decode(""));
		}
	}
	
	/**
	 * Processes 2FactorAuth code received from the browser
	 */
	private boolean verifyTwoFactorCode(){
		// Get the session saved parameters
		String validatedUser = (String) request.getSession().getAttribute(decode(""));
		String userPassword = (String)request.getSession().getAttribute(decode(""));
		String userLevelString = (String)request.getSession().getAttribute(decode(""));
		String urlPrefix = (String)request.getSession().getAttribute(decode(""));
		String bypassIp = (String)request.getSession().getAttribute(decode(""));
		
		// If not all the values are found, process the request as a regular login.
		if (validatedUser == null || userPassword == null || userLevelString == null || 
				urlPrefix == null || bypassIp == null){
			processLogin();
			return true;
		} 
		
		// Get the code from the user provided form.
		String authCode = request.getParameter(decode(""));
		if (authCode == null){
			request.setAttribute(decode(""), decode(""));
			
			LoggingFW.log(10000, decode(""),
					new StringBuilder(decode("")).append(validatedUser).toString());
			
			dispatchLoginPage();
			return true;
		}
		
		// Verify if the authorization code entered by the user is correct
		if (TwoFactorAuthManager.getInstance().verify(request, validatedUser, authCode)){
			
			LoggingFW.log(10000, decode(""),
					new StringBuilder(decode("")).append(validatedUser).toString());
			
			worker.setTwoFactorState(AuthWorker.TwoFactorAuthState.tfaPass);
			
			// The password kept for the two factor step is not needed any more
			request.getSession().removeAttribute(decode(""));
			
			return proceedWithLogin(bypassIp.equalsIgnoreCase(decode("")), Integer.parseInt(userLevelString), validatedUser, userPassword, urlPrefix);
		} else {
			LoggingFW.log(10000, decode(""),
					new StringBuilder(decode("")).append(validatedUser).toString());
			
			request.setAttribute(decode(""), decode(""));
			dispatchLoginPage();
			return true;
		}
	}
	
	/**
	 * Parses the auth token which contains the user name, password and expiry
	 * 
	 * @param authToken
	 * @param userName
	 * @param password
	 * @return <code>true</code> if the token is valid and not expired
	 */
	private static boolean parseAuthToken (String authToken, StringBuffer userName, StringBuffer password) {
		
		if (authToken == null || authToken.isEmpty()){
			return false;
		}
		
		try {
			String decrypted = FileEncryptor.decryptWithPassword(new String(ByteCodec.decode(authToken.toCharArray()), EMPTY_VALUE), encryptionKey);
			Tokenizer tokenizer = new Tokenizer(decrypted, SEPARATOR);
			if (tokenizer.countTokens() == 3) {
				long expTime = Long.parseLong(tokenizer.getToken(2));
				if ((expTime > 0 && expTime > System.currentTimeMillis()) || (expTime == -1)) {
					userName.append(tokenizer.getToken(0));
					password.append(tokenizer.getToken(1));
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			LoggingFW.log(10000, decode(""), e.getMessage());
		}
		return false;
	}
	
}
