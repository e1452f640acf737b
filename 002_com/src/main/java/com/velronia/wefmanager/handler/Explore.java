/*
 * Serves the explore view. handle() runs the parent handler, then checkForLicense(), which can end
 * the request by redirecting, warning or logging the user out. If the check passes, handle()
 * clears session attributes and sets request attributes from the license level, the user level, a
 * system property and configuration. It then calls dispatchToView(), which picks the applet page
 * or the main page. displayWarning() leaves a session marker that lets the next checkForLicense()
 * pass at once, and handle() removes that marker again after a passing check.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.BitUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.SessionTokenManager;
import com.velronia.wefmanager.util.LicenseChecker2;

import unnamed.StringDecoder;

public class Explore extends SynaManHandler{
	private static final String EMPTY_VALUE = "";

	/**
	 * The two parameter tests run in order, so the first match wins. Without a match, the applet
	 * page is chosen only when a user record exists, the license type is at least 3 and the
	 * browser type is 1. For example, license type 2 or browser type 0 always leads to the main
	 * page.
	 */
	protected void dispatchToView(){
		String login = worker.getLogin();
		// This can be null when no user matches the login; the null check below keeps that case on
		// the main page instead of failing.
		UserHolder user = UserManager.getInstance().fetchUserByLogin(login);
		
		if(request.getParameter(StringDecoder.decode(EMPTY_VALUE)) != null && request.getParameter(StringDecoder.decode(EMPTY_VALUE)).equals(StringDecoder.decode(EMPTY_VALUE))){
			showMainPage();
		}

		else if(request.getParameter(StringDecoder.decode(EMPTY_VALUE)) != null && request.getParameter(StringDecoder.decode(EMPTY_VALUE)).equals(StringDecoder.decode(EMPTY_VALUE))){
			displayAppletPage();
		}

		else {
			int licType = LicBean.getInstance().getLicType();
			if(user != null && 
					licType >= 3 &&
					user.getBrowserType() == 1  ){	
				displayAppletPage();
			}
			else{
				showMainPage();
			}
		}
	}

	/**
	 * Builds the warning text from decoded pieces, shows it through displayError, then stores the
	 * session marker that checkForLicense() looks for.
	 */
	protected void displayWarning(){
		StringDecoder.decode(EMPTY_VALUE);
		// The capacity of 1024 only presizes the buffer; longer text still makes it grow.
		StringBuffer message = new StringBuffer(1024);
		message.append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(EMPTY_VALUE).append(StringDecoder.decode(EMPTY_VALUE)).append(EMPTY_VALUE).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(EMPTY_VALUE).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE));

		// Both the title and the assembled message go through FileUtil2.decodeText before display.
		displayError(FileUtil2.decodeText(EMPTY_VALUE), FileUtil2.decodeText(message.toString()));
		// The key matches the one tested at the top of checkForLicense(), so the warned user gets
		// through on the following request.
		request.getSession().setAttribute(EMPTY_VALUE, StringDecoder.decode(EMPTY_VALUE));
	}

	/**
	 * Returns true to let handle() continue, and false when the response has already been
	 * produced. Decision 0 redirects. Decision 1 blocks every login except the one matching the
	 * decoded server name, and any other decision passes.
	 */
	protected boolean checkForLicense(){	
		
		// A marker left by displayWarning() skips the whole check for this session until handle()
		// removes it.
		if(request.getSession().getAttribute(EMPTY_VALUE) != null){
			return true;//we have already been here
		}
		
		String LICENSE_OF_SERVER = StringDecoder.decode(EMPTY_VALUE);	

		LicenseChecker2 license = new LicenseChecker2();
		// Only the values 0 and 1 change the flow; every other status lets the request through.
		int decision = license.getLicenseStatus(true);

		if(decision == 0){
			worker.redirect(StringDecoder.decode(EMPTY_VALUE), request, response);
			return false;
		}
		else
			if(decision == 1 && !worker.getLogin().equalsIgnoreCase(FileUtil2.decodeText(LICENSE_OF_SERVER)) ){
			// Stored days of -1 end the session, while 0 or more only show the warning; in both
			// cases the request is refused.
			if(license.getStoredDays() < 0){
				showErrorAndLogout();
			}
			else{
				displayWarning();
			}
			return false; // Let's not allow him in...					
		}
		
		return true;
	}

	/**
	 * Creates a session token bound to the login and the client IP. It stores the token, a
	 * connected-server value and the login as request attributes, then forwards to the JSP.
	 */
	protected void displayAppletPage(){
		
		String token = SessionTokenManager.getInstance().createToken(worker.getLogin(), ClientAddressResolver.getClientIp(request));
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), token);
		
		// This is true only when the configured string equals the decoded value. The attribute
		// below gets the decoded value only if the license is also enterprise or higher, otherwise
		// EMPTY_VALUE.
		boolean useConnectedServer = AppConfig.getInstance().getStringValue(EMPTY_VALUE, StringDecoder.decode(EMPTY_VALUE)).equals(StringDecoder.decode(EMPTY_VALUE));
		
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), (useConnectedServer && LicBean.getInstance().isEntOrHigher())?StringDecoder.decode(EMPTY_VALUE):EMPTY_VALUE);

		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), worker.getLogin());
		dispatchToJsp(StringDecoder.decode(EMPTY_VALUE));
	}
	
	
	/**
	 * Sets the same connected-server and login attributes as displayAppletPage(), without a token,
	 * plus a flag for whether the URL is shown.
	 */
	private void showMainPage(){
		
		boolean useConnectedServer = AppConfig.getInstance().getStringValue(EMPTY_VALUE, EMPTY_VALUE).equals(StringDecoder.decode(EMPTY_VALUE));
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), (useConnectedServer && LicBean.getInstance().isEntOrHigher())?StringDecoder.decode(EMPTY_VALUE):EMPTY_VALUE);

		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), worker.getLogin());
		long prop = AppConfig.getInstance().getLongValue(EMPTY_VALUE, 0L);
		// If BitUtils.hasBits reports 512 in the configured long, the URL is hidden; 0L is passed
		// as the fallback to getLongValue.
		boolean showURL = !BitUtils.hasBits(prop, 512L);
		// A license status below 3 or a worker mode other than 1 hides the URL regardless of the
		// configured bit.
		if(new LicenseChecker2().getStatus() < 3 || worker.getMode() != 1){
			showURL = false;
		}
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), showURL? StringDecoder.decode(EMPTY_VALUE):EMPTY_VALUE);
		
		dispatchToJsp(StringDecoder.decode(EMPTY_VALUE));
	}
		
	/**
	 * Always returns true, even when checkForLicense() has already answered, so the caller treats
	 * the request as handled in every case.
	 */
	@Override
	public boolean handle() {
		// The parent handler runs before the license check, so its setup applies even to requests
		// that are then refused.
		super.handle();
		
		 if(!checkForLicense()){
			return true;  
		 }
		
		// Removing these clears the marker set by displayWarning(), so the license is checked
		// again on the next request.
		request.getSession().removeAttribute(EMPTY_VALUE);
		request.getSession().removeAttribute(EMPTY_VALUE);
		request.getSession().removeAttribute(EMPTY_VALUE);
		
		String login = worker.getLogin();
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), StringDecoder.decode(EMPTY_VALUE));
		
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), StringDecoder.decode(EMPTY_VALUE));
		
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), LicBean.getInstance().isEntOrHigher() ? EMPTY_VALUE:EMPTY_VALUE);

		// User level 2 adds one more attribute; a null login skips the SecurityManager lookup
		// entirely.
		if(login != null && com.velronia.sradef.config.SecurityManager.getInstance().getUserLevel(login) == 2){
			request.setAttribute(StringDecoder.decode(EMPTY_VALUE), EMPTY_VALUE);
		}
		
		// System.getProperty returns the fallback when the property is unset, and the comparison
		// ignores case.
		if(System.getProperty(EMPTY_VALUE, EMPTY_VALUE).equalsIgnoreCase(StringDecoder.decode(EMPTY_VALUE))){
			request.setAttribute(StringDecoder.decode(EMPTY_VALUE), EMPTY_VALUE);
		}
		
		// This attribute is set only when the configured boolean is false.
		if(!AppConfig.getInstance().getBooleanValue(StringDecoder.decode(EMPTY_VALUE))){
			request.setAttribute(StringDecoder.decode(EMPTY_VALUE), StringDecoder.decode(EMPTY_VALUE));
		}
		
		request.setAttribute(StringDecoder.decode(EMPTY_VALUE), worker.getLogin()); 
		
		// Runs last, because every attribute above must already be on the request when the view is
		// forwarded.
		dispatchToView();
		return true; 
	}
	
	
	/**
	 * Shows the error, then invalidates the session, so every session attribute, including the
	 * warning marker, is dropped and the user must log in again.
	 */
	private void showErrorAndLogout(){
		StringBuffer message = new StringBuffer(1024);
		message.append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).
		append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE)).append(StringDecoder.decode(EMPTY_VALUE));

		displayError(FileUtil2.decodeText(EMPTY_VALUE), FileUtil2.decodeText(message.toString()));
		request.getSession().invalidate();
	}

	
}
