package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringQuery;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Shows and updates the keyword, description and access key of a page mapping.
 */
public class AdvancedPageOptions extends RequestHelper {

	public AdvancedPageOptions() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.servlet.helper.RequestHelper#handle()
	 */
	@Override
	public boolean handle() {
		String url = request.getParameter(unnamed.StringDecoder.B(""));
		String step = request.getParameter(unnamed.StringDecoder.B(""));

		if (step == null) {
			//	Get current page options and show it
			showPageOptions(url);
		} else if (step.equals(unnamed.StringDecoder.B(""))){
			//	Update the page with new settings
			updatePage(url);
		}

		return true;
	}

	/**
	 * Builds the keyword list of the current site. The argument is not used.
	 * 
	 * @param category
	 */
	private void buildKeywordList(String category) {
		String siteRootName = SiteManager.getInstance().getSiteName(request);
		StringQuery sq = new StringQuery(dbConnection);
		List keywords = sq.queryColumn(siteRootName);
		if (keywords == null || keywords.size() == 0) {
			return;
		}
		
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.StringDecoder.B(""));
		for(int i=0; i<keywords.size();i++){
			if(keywords.get(i) != null){
				sb.append(unnamed.StringDecoder.B("")
						+ (String) keywords.get(i) + unnamed.StringDecoder.B("") + (String) keywords.get(i) + unnamed.StringDecoder.B(""));
			}
		}
		request.setAttribute(unnamed.StringDecoder.B(""), sb.toString());
	}
	
	
	/**
	 * Stores the new keyword, description and access key of a page.
	 * 
	 * @param url
	 */
	private void updatePage(String url) {
		if (url == null) {
			//	Display an error message
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}

		//	Get mapping corresponding to the page
		String siteName = SiteManager.getInstance().getSiteName(request);
		ExMAPPING mapping = new SradefFileUtils().findMapping(dbConnection, url, siteName);
		if (mapping == null) {
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}

		//	Get the new values
		String new_keyword = request.getParameter(unnamed.StringDecoder.B(""));
		String new_title = request.getParameter(unnamed.StringDecoder.B(""));
		String new_category = request.getParameter(unnamed.StringDecoder.B(""));

		mapping.setKEYWORD(new_keyword);
		mapping.setDESCRIPTION(new_title);
		mapping.setACCESSKEY(new_category);

		try {
			mapping.post();
			request.setAttribute(unnamed.StringDecoder.B(""), url);
			worker.forward(unnamed.StringDecoder.B(""), request, response);
			return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Shows the current options of a page.
	 * 
	 * @param url
	 */
	private void showPageOptions(String url) {

		if (url == null) {
			//	Display an error message
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}

		//	Get mapping corresponding to the page
		String siteName = SiteManager.getInstance().getSiteName(request);
		ExMAPPING mapping = new SradefFileUtils().findMapping(dbConnection, url, siteName);
		if (mapping == null) {
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}

		//	Prepare the page
		buildKeywordList(mapping.getACCESSKEY());
		request.setAttribute(unnamed.StringDecoder.B(""), mapping.getSHORTNAME());
		request.setAttribute(unnamed.StringDecoder.B(""), mapping.getKEYWORD());
		request.setAttribute(unnamed.StringDecoder.B(""), mapping.getDESCRIPTION());
		request.setAttribute(unnamed.StringDecoder.B(""), mapping.getACCESSKEY());
		dispatchToJsp(unnamed.StringDecoder.B(""));
	}

}
