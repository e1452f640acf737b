package com.velronia.wefmanager.access;

import com.velronia.wefmanager.actions.AttachmentHandler;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry;
import com.velronia.wefmanager.license2.TokenStore;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Authorizes access through a token and checks the mount point given in the request
 * against the mount points of the account.
 */
public class MountPointFilter extends AttachmentHandler {

	@Override
	protected void sendNotFound() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e1) {
			return;
		}
	}
	
	@Override
	protected boolean checkAccess() {
		
		TokenStore ts=TokenStore.getInstance();

		// Validate token
		if (!ts.authenticate(request, dispatcher)) {
			return false;
		}
		
		// Validate current mount point
		String mountPoint=request.getParameter(StringDecoder.decode(""));
		
		if (mountPoint==null || mountPoint.length()==0) {
			return false;
		}

		// Get the mounting point relative path
		String u=StringEscapeUtils.unescapeHtml(mountPoint);
		
		// Compute mounting point
		int pos = u.indexOf('$');
		if (pos < 0) {
			return false;
		}

		// Get the mounting point name
		mountPoint = u.substring(0, pos);
		
		// Get account name
		String accountName=dispatcher.getAccountName();
		
		// Set current mount point in session 
		request.getSession().setAttribute("CurrentMountingPoint", mountPoint);
		
		List<CacheEntry> mountingPoints = AccountManager.getInstance().getAccount(accountName).getMountingPoints();
		boolean matched=false;
		for (int i=0; i < mountingPoints.size(); i++) {
			CacheEntry entry=mountingPoints.get(i);

			// A matching entry that is not accessible denies access
			if (isWithin(mountPoint, entry.getPath())) {
				if (!entry.isAccessible()) {
					return false;
				}
				matched=true;
			}
		}
		
		// A mount point that matches no entry of the account is denied
		return(matched);
	}

	private static boolean isWithin(String mountPoint, String path) {
		if (path==null || !mountPoint.startsWith(path)) {
			return false;
		}
		if (path.length()==0 || mountPoint.length()==path.length()) {
			return true;
		}
		char last=path.charAt(path.length()-1);
		char next=mountPoint.charAt(path.length());
		return last=='/' || last=='\\' || next=='/' || next=='\\';
	}
}
