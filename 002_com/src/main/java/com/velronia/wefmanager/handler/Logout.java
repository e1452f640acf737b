/*
 * Ends the user's session on logout and sends the browser on to another page. If the session holds
 * an OAuth user, that user's logout URL is used, falling back to its default URL, and a system
 * property can override it; the handler then returns right after redirecting. Otherwise a system
 * property chooses between a fixed redirect and a countdown driven by a request parameter, and the
 * session is invalidated at the end.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.oauth.OAuthUser;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.IOException;

import unnamed.StringDecoder;

public class Logout extends RequestHelper {
	
	@Override
	public boolean handle() {
				
		try {
			
			// Check if user is authenticated through OAuth
			Object obj = request.getSession().getAttribute("sv_OAuthUser");
			if( null != obj ) {
				// Sign out
				final OAuthUser oAuthUser = (OAuthUser) request.getSession().getAttribute("sv_OAuthUser");				
				
				String redirectUrl = oAuthUser.getLogoutUrl(request);
				if( null == redirectUrl || redirectUrl.trim().isEmpty() )
					redirectUrl = oAuthUser.getDefaultLogoutUrl();
				// System.getProperty returns redirectUrl itself when the property is unset, so the
				// provider's URL is kept unless the property overrides it.
				redirectUrl = System.getProperty(StringDecoder.decode(""), redirectUrl);
				request.getSession().invalidate();
				if( null != redirectUrl ) {
					sendRedirect(redirectUrl);
				}
				return true;
			}
		} catch (Throwable e) {
			// Any failure in the OAuth branch still invalidates the session, and the error is
			// logged rather than thrown.
			request.getSession().invalidate();
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + e.getClass().getName()
					+ StringDecoder.decode("") + e.getMessage());
			return true;
		}
		
		try {	
			if( System.getProperty("redirect.2.login.page.after.logout", StringDecoder.decode("")).equals(StringDecoder.decode("")) ) {				
				response.sendRedirect(StringDecoder.decode(""));
			} else {
				String countStr = request.getParameter(StringDecoder.decode(""));
				if( countStr == null )
					countStr = "";
				
				// A missing or unparsable value becomes 0. For example, "3" gives count 2 and a
				// redirect ending in 2; "1" gives 0 and the JSP; a missing parameter gives -1 and
				// the JSP.
				int count = FileUtil2.parseIntOrDefault(countStr, 0);
				
				-- count;
				request.setAttribute(StringDecoder.decode(""), "" + count);
				
				// This tests the original parameter, not the decremented count, so "1" still sets
				// this attribute even though it falls through to the JSP.
				if (FileUtil2.parseIntOrDefault(countStr, 0) > 0) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				
				if( count > 0 )
					response.sendRedirect(StringDecoder.decode("") + count);
				else
					dispatchToJsp(StringDecoder.decode(""));				
			}
				
					
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		request.getSession().invalidate();
		
		return true;
	}
	
	

}
