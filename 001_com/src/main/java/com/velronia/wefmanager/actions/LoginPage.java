/*
 * Runs the password-reset flow for one request, choosing a branch in execute from a request
 * parameter after a mail setting check. A reset request either mails a link holding an encrypted
 * "username, separator, expiry" token or mails the reset password itself. Following the link
 * decodes and decrypts that token, checks it, and calls startSession. startSession stores the
 * username in the HTTP session, and processPasswordCheck later reads it from there to change the
 * password. So a token check, or an earlier failed change attempt, must run in the same session
 * before a password change is accepted.
 */
package com.velronia.wefmanager.actions;

import com.velronia.common.exception.CryptoException;
import com.velronia.common.net.mail.EmailAddresses;
import com.velronia.common.util.CommonUtils;
import com.velronia.common.util.CryptoConstants;
import com.velronia.common.util.RequestUtils;
import com.velronia.common.util.logging.LogWriter;
import com.velronia.sradef.config.Environment;
import com.velronia.sradef.config.PasswordManager;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.security.PasswordValidator;
import com.velronia.sradef.web.action.BaseAction;
import com.velronia.wefmanager.mail.MailSender;
import com.velronia.wefmanager.users.LocalUser;
import com.velronia.wefmanager.users.LocalUsersEngine;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class LoginPage  extends BaseAction {

	private static final String SESSION_USER_KEY = "";
	private static final String LINK_ERROR_TEXT = "";

	/**
	 * The username comes from the session attribute written by startSession, never from a request
	 * parameter. Each rejection sets an error attribute and calls startSession again, so the user
	 * goes back to the change form with the same session username.
	 */
	private void processPasswordCheck(){
		String newPwd = request.getParameter( StringDecoder.k( ""));
    	String confirmPassword = request.getParameter( StringDecoder.k( ""));
    	String username = (String) request.getSession().getAttribute( "");
    	if ( username == null){
    		// terminate
    		setAlertAndRedirect( StringDecoder.k( ""), StringDecoder.k( ""));
    		return;
    	}else{
    		// If either field is missing, this block is skipped and the code at the end shows the
    		// change form again.
    		if ( newPwd != null && confirmPassword != null){
        		if ( !newPwd.equals( confirmPassword)){
        			request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
        			startSession( username);
        			return;
        		}
        		
        		// check for strong password
        		PasswordValidator np = new PasswordValidator();
        		// A non-null result is the rejection reason, and it is appended to the error
        		// message shown to the user.
        		String reason = np.check( newPwd);
        		if ( reason != null){
        			request.setAttribute( StringDecoder.k( ""), StringDecoder.k( "") + reason);
        			startSession( username);
        			return;
        		}
        		
        		// get the user
        		LocalUser user = LocalUsersEngine.getInstance().getUser( username);
    			if ( user == null){
    				user = LocalUsersEngine.getInstance().lookupUser( username);	
    			}
    			if ( user == null){
    				LogWriter.log( 40000, this, StringDecoder.k( "") + RequestUtils.getRemoteAddress( request) + StringDecoder.k( "") + username);
    				request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
    				startSession( username);
        			return;
    			}
    			// A null auth type means the account has no password entry this manager can
    			// change, so the attempt is logged with the client address.
    			String oldP = PasswordManager.getInstance().getAuthType( user.getUserId());
    			if ( oldP == null){
    				LogWriter.log( 40000, this, StringDecoder.k( "") + RequestUtils.getRemoteAddress( request) + StringDecoder.k( "") + username);
    				request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
    				startSession( username);
        			return;
    			}
    			// The two auth types are compared case-insensitively, and either one blocks the
    			// change.
    			if ( oldP.equalsIgnoreCase( "") ||
    					 oldP.equalsIgnoreCase( "")){
    				LogWriter.log( 40000, this, StringDecoder.k( "") + RequestUtils.getRemoteAddress( request) + StringDecoder.k( "") + username);
    				request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
    				startSession( username);
    				return;
    			}   					
    			// save runs only when changePassword reports success. The session username is
    			// removed in either case, so a repeated post then takes the null-username branch
    			// at the top.
    			if ( PasswordManager.getInstance().changePassword( request, user.getUserId(), newPwd, null)){
    				PasswordManager.getInstance().save();
    			}
    			request.getSession().removeAttribute( "");
    			redirect( getServerUrl());
    			return;
        	}
    	}
    	
    	/////////////////////////////////////////////////////////////////////////////////////
		///// At this point, direct the user to change password
		////////////////////////////////////////////////////////////////////////////////////
    	startSession( username);
    	return;
	}
	
	/*
	 * Reads/creates a file with keys...
	 */
	private String ensureKeyFile(){
		// Keeps an existing file at this path untouched and returns it, so edits made to it are
		// kept. Otherwise it writes generated content, or fixed text if generation throws
		// CryptoException. sendResetLink reads the returned path as its mail template.
		String px = Environment.getInstance().getHomeDirectory() + StringDecoder.k( "");
		File pxF =  new File(px);
		if ( pxF.exists()){
			return px;
		}
		
		try{
			String key = CommonUtils.generateKey( StringDecoder.k( ""), 5000);
			CommonUtils.writeFile( pxF, key);
		}catch ( CryptoException e){
				LogWriter.log( 40000, this, StringDecoder.k( ""));
				// 201 is only the initial capacity, and the buffer grows as the pieces are
				// appended.
				StringBuffer sb = new StringBuffer( 201);
				sb.append( StringDecoder.k( "")).append( StringDecoder.k( ""));
				sb.append( StringDecoder.k( ""));
				sb.append( StringDecoder.k( ""));
				sb.append( StringDecoder.k( ""));
				sb.append( StringDecoder.k( ""));
				CommonUtils.writeFile( pxF, sb.toString());
		}
		return px;
	}

    /**
     * Puts the raw name in the session for processPasswordCheck, then sets request attributes with
     * the plain name and an encrypted copy. If encryption fails, a fixed value is stored and the
     * failure is logged. Every call ends in redirectTo.
     */
    private void startSession( String unRaw){
    	request.getSession().setAttribute( "", unRaw);
    	request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
    	request.setAttribute( StringDecoder.k( ""), unRaw);
    	try{
    		request.setAttribute( StringDecoder.k( ""),  CommonUtils.encrypt(  unRaw));
    	}catch ( CryptoException e){
    		LogWriter.log( 40000, this, StringDecoder.k( ""));
    		request.setAttribute( StringDecoder.k( ""),  StringDecoder.k( ""));
    	}
    	redirectTo( StringDecoder.k( ""));
    }
    
    /*
     * Sends reset link by email
     */
    private void sendResetLink( String username){
    	String href = getFullUrl();
    	String key = null;
    	CommonUtils.limitLength( username, 8);
    	// The next line returns a system property. Guaranteed not to return null
    	String prop = StringDecoder.k( "");
    	// Integer.parseInt throws NumberFormatException if the property is not a whole number.
    	int minutes = Integer.parseInt( System.getProperty( "", prop));
    	// The long literal keeps the multiply out of int range. With minutes = 30 the expiry is
    	// now + 1,800,000 ms, while an int product would overflow once minutes exceeds 35,791.
    	long ttl = System.currentTimeMillis() + 60000L * minutes;
    	try{
    		// validateResetToken splits the decrypted text at the first '#'. The part before it is
    		// the username, and the part after it must equal the ttl parameter of the link.
    		key = CommonUtils.encrypt( username + StringDecoder.k( "") + ttl);
    	}catch ( CryptoException e){
    		LogWriter.log( 40000, this, StringDecoder.k( "") + e.getMessage() + StringDecoder.k( ""));
    		return;
    	}
    	
    	// encode the encrypted key so that it can be placed in the link
    	String k2;
    	try{
    		// Makes the encrypted key fit in a URL, and validateResetToken reverses this with
    		// decodeChars. If the named charset is unsupported, the platform default is used.
    		k2 = new String( CommonUtils.encodeBytes( key.getBytes( "")));
    	}catch ( UnsupportedEncodingException e1){
    		k2 = new String( CommonUtils.encodeBytes( key.getBytes()));
    	}

    	// The ttl also travels in plain form, so expiry can be checked before decrypting. It is
    	// then matched against the encrypted copy, so editing it breaks the match.
    	String url = href + StringDecoder.k( "") + k2 + StringDecoder.k( "") + ttl;
    	
    	String sentToWhom = Settings.getInstance().get( "");
    	// Hashtable.put throws NullPointerException on a null value, so a null setting or address
    	// here ends the method with that exception.
    	Hashtable<String, String> ht = new Hashtable<String, String>();
    	ht.put( StringDecoder.k( ""), RequestUtils.getRemoteAddress( request));
    	ht.put( StringDecoder.k( ""), url);
    	ht.put( StringDecoder.k( ""), sentToWhom);
    	ht.put( StringDecoder.k( ""), "" + minutes);
    	ht.put( StringDecoder.k( ""), "" +  CommonUtils.formatDate( ttl));
    	
    	String contentType = System.getProperty(  "", StringDecoder.k( ""));
    	
    	// This default is what the request carries when reading the template throws IOException.
    	String retCode = StringDecoder.k( "");
    	try{
    		String tmpF = ensureKeyFile();

    		// fetch the file
    		String mailContent = CommonUtils.readFile( tmpF);

    		// substitute
    		mailContent = CommonUtils.replaceTagsDelimited( mailContent, ht, StringDecoder.k( ""));

    		int retC = new MailSender().sendResetLinkMail( username, contentType, mailContent);
    		// A return code of 3 is logged and mapped to one result code, and any other value maps
    		// to the other.
    		if ( retC == 3){
    			LogWriter.log( 40000, this, StringDecoder.k( ""));
    			retCode = StringDecoder.k( "");
    		}else{
    			retCode = StringDecoder.k( "");
    		}
    	}catch ( FileNotFoundException e){
    		LogWriter.log( 40000, this, e.getMessage());
    	}catch ( IOException e){
    		LogWriter.log( 40000, this, e.getMessage());
    	}

    	//////////////////////////////////////////////////////
    	// Request has an attribute that has the return code
    	request.setAttribute( StringDecoder.k( ""), retCode);
    	redirectTo( StringDecoder.k( ""));
    }

	/**
	 * Same create-if-absent pattern as ensureKeyFile, with CRLF-separated default lines.
	 * sendResetByMail reads it as the template for the mail that carries the password.
	 */
	private String ensureSettingsFile(){
		String px = Environment.getInstance().getHomeDirectory() + StringDecoder.k( "");
		File pxF =  new File(px);
		if ( pxF.exists()){
			return px;
		}
		
		StringBuffer sb = new StringBuffer( 201);
		sb.append( StringDecoder.k( "")).append( "\r\n");
		sb.append( StringDecoder.k( "")).append( "\r\n");
		sb.append( "\r\n");
		sb.append( StringDecoder.k( "")).append( "\r\n");
		sb.append( "\r\n");
		sb.append( StringDecoder.k( ""));
		CommonUtils.writeFile( pxF, sb.toString());
		return px;
	}
	
    /*
     * Sends the reset password through email. Requires the password
     */
    private void sendResetByMail( String username, String p_drw){
    	// Unlike sendResetLink, the reset password itself goes into the template, and replaceTags
    	// is called without a delimiter argument.
    	String sentToWhom = Settings.getInstance().get( "");
    	Hashtable<String, String> ht = new Hashtable<String, String>();
    	ht.put( StringDecoder.k( ""), RequestUtils.getRemoteAddress( request));
    	ht.put( StringDecoder.k( ""), p_drw);
    	ht.put( StringDecoder.k( ""), sentToWhom);
    	
    	String contentType = System.getProperty(  "", StringDecoder.k( ""));
    	String retCode = StringDecoder.k( "");
    	try{
    		String tmpF = ensureSettingsFile();

    		// fetch the file
    		String mailContent = CommonUtils.readFile( tmpF);

    		// substitute
    		mailContent = CommonUtils.replaceTags( mailContent, ht);

    		int retC = new MailSender().sendPasswordMail( username, contentType, mailContent);
    		if ( retC == 3){
    			LogWriter.log( 40000, this, StringDecoder.k( ""));
    			retCode = StringDecoder.k( "");
    		}else{
    			retCode = StringDecoder.k( "");
    		}
    	}catch ( FileNotFoundException e){
    		LogWriter.log( 40000, this, e.getMessage());
    	}catch ( IOException e){
    		LogWriter.log( 40000, this, e.getMessage());
    	}

    	//////////////////////////////////////////////////////
    	// Request has an attribute that has the return code
    	request.setAttribute( StringDecoder.k( ""), retCode);
    	redirectTo( StringDecoder.k( ""));
    }

    /*
     * Password reset has been selected
     */
    private void handleResetRequest(){
    	String username = request.getParameter(  StringDecoder.k( ""));
    	if ( username == null){
    		// terminate
    		request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
    		redirectTo( StringDecoder.k( ""));
    		return;
    	}
    	
    	// A change status of 2 stops the request before any reset password is fetched.
    	int retCode = PasswordManager.getInstance().getChangeStatus( username);
    	if ( retCode == 2){
    		request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
    		redirectTo( StringDecoder.k( ""));
    		return;
    	}
    	
		String p_drw = PasswordManager.getInstance().getResetPassword( username, false);
    	if ( p_drw == null || p_drw.equals( "")){
    		request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
    		redirectTo( StringDecoder.k( ""));
    		return;
    	}
    	if ( p_drw.equals( "")){
    		LogWriter.log( 40000, this, StringDecoder.k( ""));
    		request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
    		redirectTo( StringDecoder.k( ""));
    		return;
    	}
    	
    	LocalUsersEngine.getInstance().getUser( username);
    	// For a name that is not an email address, the local account's address replaces username.
    	// From here on the link token, and so the later session, carry that address.
    	if ( !EmailAddresses.isValid( username)){
    		// the username is not an email address, use the address of the local account
    		LocalUser u = LocalUsersEngine.getInstance().getUser( username);
    		if ( u == null || !EmailAddresses.isValid( u.getEmail())){
    			request.setAttribute( StringDecoder.k( ""), StringDecoder.k( ""));
        		redirectTo( StringDecoder.k( ""));
        		return;
    		}
    		username = u.getEmail();
    	}
    	
    	// The property picks the mode, so the same request sends either a link or the password.
    	String resetMode = System.getProperty(  "",  StringDecoder.k( ""));
    	if ( resetMode.equals( StringDecoder.k( ""))){
    		sendResetLink( username);
    	}else{
    		sendResetByMail( username, p_drw);
    	}
    }
    
	private void validateResetToken(){
    	String token = request.getParameter(  StringDecoder.k( ""));
    	String ttlS = request.getParameter(  StringDecoder.k( ""));
    	long ttl = 0;
    	String username;
    	if ( token == null){
    		// terminate
    		setAlertAndRedirect(  StringDecoder.k( ""), "");
    		return;
    	}
       	if ( ttlS == null){
       		ttlS = "";
    	}
       	ttl = Long.parseLong( ttlS);
    	
    	// make sure its not expired
    	// The next line returns a default, if needbe. 
    	// Guarantees to not return null
    	String prop = StringDecoder.k( "");
    	// Expiry is enforced only when the property matches the constant. For example, a link
    	// built with ttl T + 1,800,000 is refused at any time after that value.
    	if ( System.getProperty( "", prop).equals( StringDecoder.k( ""))){
        	if ( ttl < System.currentTimeMillis()){
        		setAlertAndRedirect(  StringDecoder.k( ""), StringDecoder.k( ""));
        		return;
        	}
    	}
    	
    	// reverse the encoding applied when the link was created
    	try{
    		// Reverses encodeBytes from sendResetLink. The fallback uses the platform default
    		// charset.
    		token = new String( CommonUtils.decodeChars( token.toCharArray()), "");
    	}catch ( UnsupportedEncodingException e1){
    		token = new String( CommonUtils.decodeChars( token.toCharArray()));
    	}
    	
    	// Tokens without the suffix are refused before decrypt is attempted.
    	if ( !token.endsWith( CryptoConstants.ENCRYPTED_SUFFIX)) {
    		// not encrypted in the expected way
    		setAlertAndRedirect( StringDecoder.k( ""), "");
    		return;
    	}

    	String oldVal = null;
    	int indx;
    	try{
    		oldVal = CommonUtils.decrypt( token);
    		indx = oldVal.indexOf( '#');
    		if ( indx == -1){
    			// inconsistent data
        		setAlertAndRedirect( StringDecoder.k( ""), "");
        		return;
    		}
    		String ttlTest = oldVal.substring( indx + 1);
    		// This is a string comparison, not a numeric one. A ttl parameter "01800000" fails
    		// against an embedded "1800000" even though Long.parseLong gives the same value.
    		if ( !ttlTest.equals( ttlS)){
    			// inconsistent data
        		setAlertAndRedirect( StringDecoder.k( ""), "");
        		
        		String tm = StringDecoder.k( "");
        		LogWriter.log( 30000, this, tm);
        		return;
    		}
    		// Only text before the first '#' becomes the session username passed to startSession.
    		username = oldVal.substring( 0, indx);
    	}catch ( CryptoException e){
    		LogWriter.log( 30000, this, StringDecoder.k( "") + e.getMessage());
    		setAlertAndRedirect( StringDecoder.k( ""), "");
    		return;
    	}
		
		// create a session and send the user to the change password page
		startSession( username);
    }
    
	/**
	 * The mail setting check runs before the action is read, so while it fails no branch runs, not
	 * even the password change. A null or unknown action goes to the default page, and every path
	 * returns true.
	 */
	@Override
	public boolean execute(){
		// check for mail servers
		String action = request.getParameter( StringDecoder.k( ""));
		String mailSTP = Settings.getInstance().getValue( StringDecoder.k( ""), StringDecoder.k( ""));
		if ( mailSTP.equals( "")){
    		setAlertAndRedirect( StringDecoder.k( ""), StringDecoder.k( ""));
    		return true;
    	}else if ( action != null && action.equals( StringDecoder.k( ""))){
			handleResetRequest();
    	}else if ( action != null && action.equals( StringDecoder.k( ""))){
    		validateResetToken();
    	}else if ( action != null && action.equals( StringDecoder.k( ""))){
    		processPasswordCheck();
    	}else{
    		redirectTo( StringDecoder.k( ""));
    	}
		return true;
	}
}
