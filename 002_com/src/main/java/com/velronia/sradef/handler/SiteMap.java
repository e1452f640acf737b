/*
 * Serves a site map in one of two forms, chosen by a request parameter: an XML document built from
 * the database's URL mappings and the site's categories and written straight to the response, or a
 * category tree query plus a category list handed to a JSP. Both forms insert the site name into
 * their query when the configuration is host based and a site name is present; otherwise they use
 * a fixed query (the XML form loads every mapping).
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.CategoryTreeQuery;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringQuery;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.CategoryProvider;
import com.velronia.sradef.web.Category;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import unnamed.M;

public class SiteMap extends RequestHelper {
	
	@Override
	public boolean handle () {
		String siteName = com.velronia.sradef.util.SiteManager.getInstance().getSiteName(request);
		String siteMapType = request.getParameter(M.B(""));
		// The parameter is compared ignoring case; a missing parameter falls through to the JSP
		// form, never the XML one.
		if (siteMapType != null && siteMapType.equalsIgnoreCase(M.B(""))) {
			String siteMapXml = buildSitemapXml(siteName);
			displayXML(siteMapXml);
			return true;
		}

		// The tree query runs on the handler's database connection; a SQL failure is logged with
		// its stack trace and answered with the internal server error page, without dispatching.
		CategoryTreeQuery rsCTQ = new CategoryTreeQuery(dbConnection);

		try {
			// In host-based mode an empty or null site name uses a fixed query instead of one with
			// the site name placed between two fixed fragments.
			if (StaticConfig.getInstance().isHostBased()) {
				if (siteName == null || siteName.length() == 0) {
					rsCTQ.load(M.B(""));
				} else {
					rsCTQ.load(M.B("") + siteName + M.B(""));
				}
			} else {
				rsCTQ.load(M.B(""));
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return true;
		}
		
		List categories = CategoryProvider.getInstance().getCategories(request, siteName);
		
		request.setAttribute(M.B(""), rsCTQ);
		request.setAttribute(M.B(""), categories);
		dispatchToJsp(M.B(""));
		return true;
	}
	
	/**
	 * Builds the whole XML as one string: a header, one entry per mapping, one per category, then
	 * a footer; each entry joins the page host, the item's short-name URL and its formatted
	 * last-modified date.
	 */
	private String buildSitemapXml (String siteName) {
    	StringBuffer buff = new StringBuffer();
    	buff.append("");
    	buff.append(M.B(""));
    	String contextPath = getPageUrlHost();
    	StringQuery rsSitemap = null;
    	try {
    		rsSitemap = new StringQuery(dbConnection);
			if (StaticConfig.getInstance().isHostBased()) {
				if (siteName == null || siteName.length() == 0) {
					rsSitemap.load(M.B(""));
				} else {
					rsSitemap.load(M.B("") + siteName +"");
				}
			} else {
				rsSitemap.loadAll();
			}
    		
    		// The cursor starts on the first row, so size is checked before the do-while, which
    		// advances with moveToNext until that returns false; the continue below still runs
    		// that test, so skipped rows do not stall the loop.
    		if (rsSitemap.size() > 0) {
    			do {
	    			ExMAPPING ea = rsSitemap.getCurrent();
	    			String tempLoc = ea.getDESCRIPTION();
	    			if (tempLoc != null && tempLoc.startsWith(M.B(""))) {
	    				continue;  // Mappings with this description prefix are left out of the index
	    			}
	    			
	    			buff.append(M.B(""));
	    			buff.append(M.B("") + contextPath + ea.getShortNameUrl() + M.B(""));
	    			buff.append(M.B("") + FileUtil2.formatDate(ea.getLASTMODIFIED().getTime(), false) + M.B(""));
	    			buff.append(M.B(""));
		    		buff.append(M.B(""));
    			} while (rsSitemap.moveToNext());
    		}
    		
			// Add every category of this site to the sitemap
    		List categories = CategoryProvider.getInstance().getCategories(request, siteName);
    		Iterator iter = categories.iterator();
    		while (iter.hasNext()) {
    			Category category = (Category) iter.next();
    			
    			buff.append(M.B(""));
    			buff.append(M.B("") + contextPath + category.getShortNameUrl() + M.B(""));
    			buff.append(M.B("") + FileUtil2.formatDate(category.getLastModified(), false) + M.B(""));
    			buff.append(M.B(""));
	    		buff.append(M.B(""));
    		}
    		
    	} catch (Throwable e) {
			LoggingFW.log(40000, this, M.B("") + e.getClass().getName() + M.B("") + e.getMessage());
    	}
    	
		buff.append(M.B(""));
    	return buff.toString();
	}
}
