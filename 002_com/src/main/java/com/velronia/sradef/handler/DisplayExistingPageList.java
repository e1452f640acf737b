/*
 * Shows the existing pages in a chosen sort order. The filter comes from the request parameter,
 * then from the session, then a default. It is written back to the session, so a later request
 * without the parameter keeps the last choice. The filter picks a query suffix, which is prefixed
 * with the site root and loaded into a StringQuery handed to the JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.StringQuery;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;

import java.sql.SQLException;

/**
 * Displays the list of existing pages in the chosen sort order.
 */
public class DisplayExistingPageList extends RequestHelper {

	public DisplayExistingPageList() {
		super();
	}

	private static final String EMPTY_TEXT = "";
	
	/*
	 * (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.RequestHelper#handle()
	 */
	@Override
	public boolean handle() {
		String textFilterName = request.getParameter(unnamed.StringDecoder.B(""));
		StringQuery sq = new StringQuery(dbConnection);
		try {
			String siteRoot;
			String filterName;
			
			// In host-based mode the prefix is the current site name, normalized by
			// trimmedOrEmpty; otherwise it is a fixed text.
			if(StaticConfig.getInstance().isHostBased()){
				siteRoot = SiteManager.getInstance().getSiteName(request);
				siteRoot = SradefFileUtils.trimmedOrEmpty(siteRoot);
				filterName = textFilterName;
			}else{
				siteRoot = unnamed.StringDecoder.B("");
				filterName = textFilterName; 
			}
			
			if(filterName == null){
				filterName = (String) request.getSession().getAttribute("");
				if (filterName == null) {
					filterName = unnamed.StringDecoder.B("");
				}
			}

			// Always saved, even when taken from the session or the default, so the next request
			// sees the same filter.
			request.getSession().setAttribute("", filterName);

			if (filterName.equals(unnamed.StringDecoder.B(""))) {
				sq.load(siteRoot+unnamed.StringDecoder.B(""));
			} else if (filterName.equals(unnamed.StringDecoder.B(""))) {
				sq.load(siteRoot+unnamed.StringDecoder.B(""));
			} else if (filterName.equals(unnamed.StringDecoder.B(""))) {
				sq.load(siteRoot+unnamed.StringDecoder.B(""));
			} else {
				// Any filter value that matches none of the branches above uses this query.
				sq.load(siteRoot+unnamed.StringDecoder.B(""));
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			// true is returned even on failure, because the error page has already been sent.
			return true;
		}

		request.setAttribute(unnamed.StringDecoder.B(""), sq);
		dispatchToJsp(unnamed.StringDecoder.B(""));
		return true;
	}
}
