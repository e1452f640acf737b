/*
 * Shows a page's backup history and restores a chosen backup. handle picks the step from an action
 * parameter: none or empty shows the history, one matching value restores, and any other value
 * produces no response. The history step lists entries with SradefFileUtils and sorts them. It
 * then finds the page's mapping and hands the page contents, the list and the mapping's name,
 * subject and modification time to a JSP. The restore step calls restoreFile with the page id, the
 * backup base name and the site, then forwards on success.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.sradef.util.SiteManager;

import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class PageBackup extends RequestHelper {	

	public void restorePage() {
				
		String pageToBeRestoredID = request.getParameter(StringDecoder.decode(""));
		String siteName = SiteManager.getInstance().getSiteName(request);
		String backupBaseName = request.getParameter(StringDecoder.decode(""));
		
		// A missing or non-numeric page id makes Integer.parseInt throw NumberFormatException
		// before any file is touched.
		boolean success = new SradefFileUtils().restoreFile(Integer.parseInt(pageToBeRestoredID) , backupBaseName, siteName);
		
		if (success) {
			
			// The restored page id is passed to the forward target as a request attribute.
			request.setAttribute(StringDecoder.decode(""), pageToBeRestoredID);
			worker.forward(StringDecoder.decode(""), request, response);
			
		} else {
			
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			
		}

	}

		
	private void showPageHistory() {
		
		
		String pageId = request.getParameter(StringDecoder.decode(""));
		String siteName = SiteManager.getInstance().getSiteName(request);
		SradefFileUtils utils = new SradefFileUtils();

		// The same parseInt rule applies here, and the list is read for the current site only.
		List historyEntryList = utils.listFileEntries(siteName, Integer.parseInt(pageId));
		
		// With no history entries the step ends on an error page before the mapping is looked up.
		if (historyEntryList.size() == 0) {
			
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
			
		} else {
			
			// Collections.sort uses the entries' natural ordering, so each entry must be
			// Comparable.
			Collections.sort(historyEntryList);
			
		}
		
		
		ExMAPPING mapping = utils.findMapping(dbConnection, pageId, siteName);
		
		// A page without a mapping cannot supply the name, subject and date shown below, so it
		// ends on an error page.
		if (mapping == null) {
			
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
			
		}
		
		 
		String htmlContent = getPageContents(dbConnection, StringDecoder.decode(""), siteName, true);
		
		request.setAttribute(StringDecoder.decode(""), htmlContent);
		request.setAttribute(StringDecoder.decode(""), historyEntryList);
		
		request.setAttribute(StringDecoder.decode(""), mapping.getSHORTNAME());
		request.setAttribute(StringDecoder.decode(""), mapping.getSUBJECT());
		request.setAttribute(StringDecoder.decode(""), mapping.getLASTMODIFIEDString());
		
		dispatchToJsp(StringDecoder.decode(""));
		
	}
	

	@Override
	public boolean handle() {
		
		String action = request.getParameter(StringDecoder.decode(""));
		
		if (action == null || action.isEmpty()) {
			
			showPageHistory();
			
		} else if (action.equals(StringDecoder.decode(""))) {
			
			restorePage();
			
		}
		
		return true;
	}

}
