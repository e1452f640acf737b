/*
 * Turns an invite link into a new user account in two requests, chosen by one request parameter.
 * Without the create command, acceptInvitation decodes and decrypts the link, splits it into a
 * shared value, an expiry time, an admin flag and an email, checks each, then stores the email and
 * admin flag in the session and shows a page. With the create command, createUserFromInvite takes
 * a login from the session and checks the submitted password pair. It then rejects existing logins
 * or a full user count, and only after that adds and saves the user, optionally emailing the
 * administrator.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.PasswordValidator;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.SecurityEventMailer;

import unnamed.StringDecoder;

/**
 * Allows creating a user using the invite link.<br />
 * <br />
 */
public class InviteCreator extends SynaManHandler {
	private static final String EMPTY = "";

	@Override
	public boolean handle() {
		super.handle();
		
		String command = request.getParameter(StringDecoder.decode(""));
		// Any other value, including a missing parameter, falls through to acceptInvitation.
		if ( command != null && command.equals(EMPTY) ){
			createUserFromInvite();
		}
		else{
			acceptInvitation();
		}
		return true;
	}
	
	private void createUserFromInvite(){
		String password = request.getParameter(StringDecoder.decode(""));
		String passwordCheck = request.getParameter(StringDecoder.decode(""));
		
		// Validate
		if ( password == null || password.isEmpty() || !password.equals(passwordCheck) ){
			// A null, empty or mismatched password pair sets a message attribute and dispatches a
			// page; nothing after this runs.
			request.setAttribute( EMPTY, StringDecoder.decode(""));
 			dispatchToJsp(StringDecoder.decode(""));
 			return;
		}
		// The validator reports problems as a non-null message, which is shown with extra text
		// appended; null means the password passed.
		String isPasswordIssueExists = new PasswordValidator().validate( password );
		if ( isPasswordIssueExists != null ){
 			request.setAttribute( EMPTY, isPasswordIssueExists + StringDecoder.decode("") );
 			dispatchToJsp(StringDecoder.decode(""));
 			return;
		}

		// See if we have login
		String login = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		// Without a login in the session the user cannot be created.
		if ( login == null ){
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		// Check to see if the user name already exists
		if ( UserManager.getInstance().fetchUserByLogin(login.toLowerCase()) != null ){
			// The login is lowercased for this lookup, so an existing user differing only in
			// letter case also blocks creation.
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return;			
		}
		
		// Make sure that we are not going to exceed the max users
		if ( UserManager.getInstance().isMaxUsersReached() ){
			displayError( StringDecoder.decode(""), EMPTY);
			return;			
		}
		
		
		String homeDir = null;
		
		// A home directory is computed only when the configured value is non-blank after trimming;
		// otherwise null is passed to addOrModifyUser.
		if ( AppConfig.getInstance().getStringValue(EMPTY).trim().length() > 0 ){
			homeDir = UserManager.getInstance().calculateHomeDirectoryPath(login, true);
			LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + homeDir);
		}

		String defaultHomeDirLabel = StringDecoder.decode("");
		if (  AppConfig.getInstance().isConfigured(EMPTY) ){
			defaultHomeDirLabel = AppConfig.getInstance().getStringValue( EMPTY );			
		}
		
		// Each flag is true only when its system property, or the given default when unset, equals
		// the decoded constant.
		boolean skipChecks = System.getProperty( EMPTY, EMPTY).equals(StringDecoder.decode(""));
		boolean enableResources = System.getProperty(EMPTY,StringDecoder.decode(""))
		.equals(StringDecoder.decode(""));
		
		// Create the user
		UserManager.getInstance().addOrModifyUser(
				request.getParameter(StringDecoder.decode("")),
				login,
				login,
				password,
				EMPTY,
				0, 
				homeDir,
				defaultHomeDirLabel,
				skipChecks, //skipInputCheck
				enableResources,
				0
		);
		
		// Persist
		UserManager.getInstance().save();
				
		// Are we expected to notify the administrator
		if ( request.getSession().getAttribute(StringDecoder.decode("")) != null
				&& request.getSession().getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode("")) ){

			String subject = StringDecoder.decode("") + login + StringDecoder.decode("");
			
			String body=StringDecoder.decode("") 
					+ login + "\r\n" + 
					StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + 
					"\r\n" + StringDecoder.decode("") +
					ClientAddressResolver.getClientIp(request);
			
			// Only status 3 is logged; no status stops the final forward.
			int status = new EmailSender().sendMailWithDefaults(AppConfig.getInstance().getStringValue(""), subject, body);
			if ( status == 3 ){
				
				// Proceed since the user has already been created
				LoggingFW.log( 40000, this, StringDecoder.decode("") );
			}
		}
		
		worker.forward(StringDecoder.decode(""), request, response);
	}

	
	/**
	 * Validates the invite link and stores the invited email in the session. Call from {@link #handle()}
	 */
	private void acceptInvitation(){
		String enc = request.getParameter( EMPTY );
		// A missing or empty link parameter forwards away without changing the session.
		if ( enc == null || enc.isEmpty() ){
			worker.forward(StringDecoder.decode(""), request, response);			
			return;
		}
		
		byte[] chars = FileUtil2.decodeBase64Url( enc.toCharArray() );
		String msg;
		try {
			// First step is to decrypt
			msg = FileEncryptor.decryptWithPassword(new String( chars, EMPTY ), EMPTY );
			Tokenizer tokenizer = new Tokenizer( msg, EMPTY );
			String governingPass = tokenizer.getToken( 0 );
			// The expiry is absolute epoch milliseconds; a link made for 7 days carries its
			// creation time plus 604,800,000.
			long expiresOn = Long.parseLong( tokenizer.getToken( 1 ) );
			boolean enableAdmin = tokenizer.getToken( 2 ).equals( EMPTY );
			String email = tokenizer.getToken( 3 );
 			
			// A mismatch is reported as a security event with the client IP and the email from the
			// link.
			if ( !AppConfig.getInstance().getStringValue(EMPTY).equals( governingPass  ) ){
				String failMsg = StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + email + StringDecoder.decode("");
				SecurityEventMailer.getInstance().reportEvent(request, 5, failMsg, email);

				return;
			}
			
			if ( expiresOn < System.currentTimeMillis() ){
				displayError( StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			
			// Save in the session
			UserHolder user;
			// Invites for an email that already exists as a login, in any letter case, are
			// refused.
			if ( (user = UserManager.getInstance().fetchUserByLogin(email.toLowerCase())) != null ){
				displayError( StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			
			
			request.getSession().setAttribute( StringDecoder.decode(""), email );
			// The admin flag is stored as the text form of the boolean.
			request.getSession().setAttribute( StringDecoder.decode(""), enableAdmin + EMPTY );

			// Go to the user
			dispatchToJsp(StringDecoder.decode(""));
			
		} catch (Exception e) {
			// Decryption failures and non-numeric expiry values land here and are logged with the
			// client IP and the raw link value.
			LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + enc );
			return;
		}

		
	}
	
}
