/*
 * Clears session attributes when the request is not for the current site, then passes the
 * logged-in user name to a JSP and dispatches to it.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;

import unnamed.M;

public class TemplateDesignerHome extends RequestHelper {
	
	@Override
	public boolean handle () {
		if (! SiteManager.getInstance().isCurrentSite(request, dbConnection)) {
			SradefFileUtils.clearSessionAttributes (request);
		}
		request.setAttribute(M.B(""), worker.getUserName());
		dispatchToJsp(M.B(""));
		return true;
	}
}
