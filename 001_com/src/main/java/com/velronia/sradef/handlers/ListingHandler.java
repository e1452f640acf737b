package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtil2;
import com.velronia.logging.Logger2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.ProcessorRegistry;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.records.EntryCursor;
import com.velronia.sradef.records.PageRecord;
import com.velronia.sradef.records.SessionKeys;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.sradef.web2.RecordInfo;

import unnamed.StringDecoder;

import java.sql.SQLException;
import java.util.List;

/**
 * Produces the listing of available entries for a site, either built inline
 * or handed over to a view through request attributes.
 */
public class ListingHandler extends BaseHandler {

	@Override
	public boolean process() {
	
		
		// Determine what sort of listing is being asked for
		String site = SiteManager.getInstance().readHeaderFor(request);

		String method = request.getParameter(StringDecoder.decode(""));
		if (method != null && method.equalsIgnoreCase(StringDecoder.decode(""))) {
			// Build the listing right away and return it
			String listing = buildListing(site);
			dispatchTo(listing);
			return true;
		} else {
			EntryCursor ec = new EntryCursor(connection);
			try {
				// The query depends on whether authentication is required
				if (ServerConfig.getInstance().isAuthRequired()) {
					if (site == null || site.length() == 0) {
						// No site name is available
						ec.query(StringDecoder.decode(""));
					} else {
						// Site name is available
						ec.query(new StringBuilder(StringDecoder.decode("")).append(site).append(StringDecoder.decode("")).toString());
					}	
				} else {
					ec.query(StringDecoder.decode(""));
				}
			} catch (SQLException se) {
				LoggingFW.logError(40000, this, se.getMessage(), se);
				resetReturnUrl();
				return true;
			}
	
			List<RecordInfo> dlist = ProcessorRegistry.getInstance().collectItems(request, site);
			request.setAttribute(StringDecoder.decode(""), ec);
			request.setAttribute(StringDecoder.decode(""), dlist);
			redirectTo(StringDecoder.decode(""));
			return true;
		}
	}

	/**
	 * Build listing entries.
	 * 
	 * @param site
	 *            Site name read from the request, may be null or empty
	 */
	private String buildListing(String site) {
		StringBuffer sb = new StringBuffer();
		sb.append("");
		sb.append(StringDecoder.decode(""));
		
		String ip = getRequestIp();
		try {
			SessionKeys keys = new SessionKeys(connection);
			
			if (ServerConfig.getInstance().isAuthRequired()) {
				if (site == null || site.length() == 0) {
					// No site name is available
					keys.query(StringDecoder.decode(""));
				} else {
					// Site name is available
					keys.query(new StringBuilder(StringDecoder.decode("")).append(site).append("").toString());
				}	
			} else {
				keys.queryAll();
			}
			
			if (keys.getRowCount() > 0) {
				do {
					PageRecord page = keys.current();

					String title = page.getTitle();
					// Pages whose title carries the marker prefix are skipped
					if (title == null || !title.startsWith(StringDecoder.decode(""))) {
						sb.append(StringDecoder.decode(""));
						sb.append(StringDecoder.decode(""))
								.append(new StringBuilder(String.valueOf(ip)).append(page.getPath()).toString())
								.append(StringDecoder.decode(""));
						sb.append(StringDecoder.decode("")).append(FileUtil2.formatDate(page.getModified().getTime(), false))
								.append(StringDecoder.decode(""));
						sb.append(StringDecoder.decode(""));
						sb.append(StringDecoder.decode(""));
					}
				} while (keys.next());
			}
			List<RecordInfo> dlist = ProcessorRegistry.getInstance().collectItems(request, site);
			for (RecordInfo ri: dlist) {
				sb.append(StringDecoder.decode(""));
				sb.append(StringDecoder.decode(""))
						.append(new StringBuilder(String.valueOf(ip)).append(ri.getPath()).toString())
						.append(StringDecoder.decode(""));
				sb.append(StringDecoder.decode("")).append(FileUtil2.formatDate(ri.getTimestamp(), false))
						.append(StringDecoder.decode(""));
				sb.append(StringDecoder.decode(""));
				sb.append(StringDecoder.decode(""));
			}
			
		} catch (Throwable sqle) {
			LoggingFW.logMessage(40000, this, new StringBuilder(StringDecoder.decode("")).append(sqle.getClass().getName())
					.append(StringDecoder.decode("")).append(sqle.getMessage()).toString());
		}
		sb.append(StringDecoder.decode(""));
		
		return sb.toString();
	}

}
