/*
 * Sends a six-digit one-time code by email and checks the user's entry against it later. sendCode
 * stores the code in the HTTP session under SESSION_KEY, and validate reads that same attribute.
 * So sendCode must run before validate, in the same session. When the address is invalid or the
 * mail fails, sendCode stores a decoded marker string in place of a code, and validate checks for
 * two decoded values before comparing codes. Subclasses supply the mailer through
 * createMailSender.
 */
package com.velronia.commons.tfa;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.net.mail.TrackFilter;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/*
 * Validator implementation for email
 */
public abstract class EmailTwoFactorValidator implements TwoFactorValidator {
	/**
	 * Session attribute name shared by sendCode and validate, so each session holds at most one
	 * pending code.
	 */
	private final static String SESSION_KEY = "SessionVarForEmail2FA";
	/**
	 * A single SecureRandom instance serves every request.
	 */
	private final static SecureRandom OTP_RANDOM = new SecureRandom();
	
	/**
	 * Create the mailer
	 * @return
	 */
	protected abstract TrackFilter createMailSender(String str);

	/**
	 * Sends the code to the supplied email address. Returns false if the email could not be sent.
	 */
	protected boolean sendEmailCode(HttpServletRequest request, String code, String emailAddress) {
		// The subject comes from a system property with a default, and the code is then
		// substituted into it.
		String subject = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		subject = FileUtils.replaceText(subject, StringDecoder.decode(""), code, true);
		
		// Without a template, the body repeats the subject and is sent as plain text.
		String body = subject;
		boolean htmlEmail = false;
		File emailTemplate = new File("config", StringDecoder.decode(""));
		String template = FileUtils.getCachedContentDefault(StringDecoder.decode("") + System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), emailTemplate);
		// An empty template content leaves the plain-text body in place.
		if(!template.isEmpty()) {
			String block = template;	// Reuse placeholders
			// Placeholders are filled with the code, the client IP and the current timestamp, and
			// the result is sent as HTML.
			Hashtable ht = new Hashtable();
			ht.put(StringDecoder.decode(""), code);
			ht.put(StringDecoder.decode(""), ClientAddressResolver.getClientIp(request));
			ht.put(StringDecoder.decode(""), FileUtil2.currentTimestamp());
			body = FileUtil2.fillTemplate(block, ht, StringDecoder.decode(""));
			htmlEmail = true;
		} 
		
		TrackFilter mailer = createMailSender("");
		try {
			// A VelroniaException is logged and turns into false, which makes sendCode overwrite
			// the stored code.
			mailer.accept(emailAddress, "", "", subject, body, htmlEmail);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return false;
		}
		
		return true;
	}

	@Override
	public String getChallenge(String userId) {
		return null;
	}

	@Override
	public void sendCode(HttpServletRequest request, String userId, String tfaData) {
		// For a missing or malformed address, nothing is sent and a marker replaces any code
		// stored earlier.
		if(tfaData == null || tfaData.isEmpty() || !MailUtil.isValidEmail(tfaData)) {
			request.getSession().setAttribute(SESSION_KEY, StringDecoder.decode(""));
			LoggingFW.log(10000, TwoFactorAuthManager.LOG_SOURCE, StringDecoder.decode("") + tfaData);
			return;			
		}
		
		// Create a random code
		int otp = 100000 + OTP_RANDOM.nextInt(900000);
		
		// Set into the session
		request.getSession().setAttribute(SESSION_KEY, "" + otp);
		// If sending fails, the stored code is replaced again, so it cannot be validated.
		if(!sendEmailCode(request, otp + "", tfaData)) {
			request.getSession().setAttribute(SESSION_KEY, StringDecoder.decode(""));
		}
		
		return;
	}

	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String userId, String tfaData, String code) {
		// A blank entry fails without touching the session, so a pending code stays valid.
		if(code == null || code.isEmpty()) {
			return TFAValidatorResults.fail;
		}
		
		String sessionCode = (String) request.getSession().getAttribute(SESSION_KEY);
		// This also happens after a successful validation, because that removes the attribute.
		if(sessionCode == null) { 
			// No code is stored in this session
			LoggingFW.log(10000, TwoFactorAuthManager.LOG_SOURCE, StringDecoder.decode(""));
			return TFAValidatorResults.fail;
		}
		
		if(sessionCode.equals(StringDecoder.decode(""))) {
			return TFAValidatorResults.error;
		}
		if(sessionCode.equals(StringDecoder.decode(""))) {
			return TFAValidatorResults.missing;
		}
		
		// The entry is trimmed first, so " 123456 " matches "123456".
		if(sessionCode.equals(code.trim())) {
			// The code is good for one login only
			request.getSession().removeAttribute(SESSION_KEY);
			return TFAValidatorResults.pass;
		}
		
		return TFAValidatorResults.fail;
	}

}
