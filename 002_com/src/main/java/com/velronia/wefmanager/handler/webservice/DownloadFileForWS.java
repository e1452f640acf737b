package com.velronia.wefmanager.handler.webservice;

import com.velronia.wefmanager.handler.DownloadFile;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.SessionTokenManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * This class extends DownloadFile. The only change is that it is checking the token in the request
 * and also we are returning slightly different error codes.
 *
 */
public class DownloadFileForWS extends DownloadFile {

	@Override
	protected boolean isAllowed() {
		if (!SessionTokenManager.getInstance().authenticate(request, worker)) return false;
		
		String mountingPoint;
		if ((mountingPoint = request.getParameter(StringDecoder.decode(""))) == null || mountingPoint.length() == 0) return false;
		mountingPoint = StringEscapeUtils.unescapeHtml(mountingPoint);
		int idx = mountingPoint.indexOf('$');
		if (idx < 0) return false;
		String siteName = mountingPoint.substring(0, idx);
		String userName = worker.getLoginName();
		
		// We are setting the mounting point in the session.
		request.getSession().setAttribute("CurrentMountingPoint", siteName);
		
		// Deny when no folder mapping matches or a matching folder mapping does not allow reading
		List<UserFolder> folderMapping = UserManager.getInstance().fetchUserByLogin(userName).getFolderMappings();			
		boolean matched = false;
		for (int i=0; i<folderMapping.size(); i++) {
			if (siteName.equals(folderMapping.get(i).getSharedFolderNamePk())) {
				if (!folderMapping.get(i).isAllowRead()) return false;
				matched = true;
			}
		}	
		
		return matched; // Allowed to continue only when a mapping matched
	}

	@Override
	protected void send404() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException ioe) {
			// Nothing we can do
		}
		
	}
	
}
