package com.velronia.server2;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.mail.test.ConnectionTester;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Implements 2FA support using email
 *
 */
public abstract class EmailAuthHandler implements AuthHandler {

	private static final String SESSION_ATTRIBUTE = "SessionVarForEmail2FA";
	
	@Override
	public String getDeliveryAddress(String personaId) {
		return null;
	}

	@Override
	public void sendCode(HttpServletRequest httpServletRequest, String resolvedId, String destAddress) {
		
		if (destAddress == null || destAddress.isEmpty() || MailUtil.isValidEmail(destAddress) == false) {
			httpServletRequest.getSession().setAttribute(SESSION_ATTRIBUTE, StringDecoder.decode(""));
			LoggingFW.log(10000, "TwoFactorAuth", 
					StringDecoder.decode("")
					+ destAddress);
			return;
		}

		int rand = FileUtils.randomInt(100000, 999999);
		httpServletRequest.getSession().setAttribute(SESSION_ATTRIBUTE, String.valueOf(rand));
		if (sendCodeByEmail(httpServletRequest, String.valueOf(rand), destAddress) == false) {
			// The code could not be sent. Reset the 2FA value in the session 
			httpServletRequest.getSession().setAttribute(SESSION_ATTRIBUTE, StringDecoder.decode(""));
		}
		
	}

	/**
	 * Create and return an instance of {@link ConnectionTester}
	 * @return An instance of {@link ConnectionTester}
	 */
	protected abstract ConnectionTester createMailer(String userName);
	
	/**
	 * Send authorization code using an email message
	 * @param httpServletRequest Http servlet request object
	 * @param code  Code (to be used to authenticate user, with the one provided when he connect) to be sent
	 * @param destinationAddress Email address of the recipient
	 * @return True if the code was sent successfully, false otherwise 
	 */
	protected boolean sendCodeByEmail(HttpServletRequest httpServletRequest, String code, String destinationAddress) {

		// Communicate code to user using a second channel
		String subject = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		subject = FileUtils.replaceText(subject, StringDecoder.decode(""), code, true);
		
		String body = subject;
		boolean isHtml = false;
		File templateFile = new File("config", StringDecoder.decode(""));
		String template = FileUtils.getCachedContentDefault(StringDecoder.decode("") + System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), templateFile);
		if (template.isEmpty() == false) {
			String content;
			Hashtable<String, String> variables = new Hashtable<String, String>();
			variables.put(StringDecoder.decode(""), code);
			variables.put(StringDecoder.decode(""), ClientAddressResolver.getClientIp(httpServletRequest));
			variables.put(StringDecoder.decode(""), FileUtil2.getHostName());
			isHtml = true;
			body = FileUtil2.fillTemplate( content = template, variables, StringDecoder.decode(""));
		}

		ConnectionTester smtpClient = createMailer("");
		try {
			smtpClient.checkConnection(destinationAddress, 
					"", 
					"", 
					subject, body, isHtml);
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return false;
		}

	}

	@Override
	public AuthResult checkCode(HttpServletRequest httpServletRequest, String personaId, String destinationAddress, String code) {
		if (code == null || code.isEmpty()) {
			return AuthResult.EXPIRED;
		}
		
		String sessionVar = (String)httpServletRequest.getSession().getAttribute(SESSION_ATTRIBUTE);
		if (sessionVar == null) {
			LoggingFW.log(10000, "TwoFactorAuth", StringDecoder.decode(""));
			return AuthResult.EXPIRED;
		}
		
		if (sessionVar.equals(StringDecoder.decode(""))) {
			return AuthResult.MISSING;
		}

		if (sessionVar.equals(StringDecoder.decode(""))) {
			return AuthResult.INVALID;
		}

		if (sessionVar.equals(code.trim())) {
			// The code is good for one login only
			httpServletRequest.getSession().removeAttribute(SESSION_ATTRIBUTE);
			return AuthResult.VERIFIED;
		} else {
			return AuthResult.EXPIRED;
		}
	}


}
