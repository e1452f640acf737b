/*
 * Resolves a page from request parameters, loads its entries and passes them, with a rendered
 * form, to a view through request attributes. handleRequest supplies a default when the id is
 * missing, and processUploadRequest validates the id and page parameter and looks up the page
 * record. storeUploadResults then collects and renders the entries. Invalid input ends in an alert
 * and a redirect, while database or collection failures reset the return URL instead.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.records.ConfigSource;
import com.velronia.sradef.servlet.base.BaseServeHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PageUploadAction extends BaseServeHandler {

	@Override
	public boolean handleRequest() {
		String pageList = request.getParameter(StringDecoder.decode(""));
		String idString = request.getParameter(StringDecoder.decode(""));
		if (idString == null) idString = StringDecoder.decode("");
		processUploadRequest(pageList, idString);
		return true;
	}

	private void processUploadRequest(String pageList, String idString) {
		int id;
		try {
			// Any id that is not an integer stops here with an alert, before the page parameter is
			// checked.
			id = Integer.parseInt(idString);
		} catch (NumberFormatException ge) {
			setAlertAndRedirect(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}
		if (pageList == null) {
			setAlertAndRedirect(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		String siteName = null;
		if (StaticConfig.getInstance().isHostBased()) {
			siteName = SiteManager.getInstance().readHeaderFor(request);
			// In host-based mode an empty header value becomes null, so later lookups treat the
			// site as unspecified.
			if (siteName.length() == 0) siteName = null;
		}

		ConfigSource cfgSrc = null;
		try
		{
			// A numeric page value is taken as a record id: "42" loads record 42, and the record
			// becomes null if no such record exists. A non-numeric value such as "home" throws
			// here and is looked up by name and site instead.
			int intId = Integer.parseInt(pageList);
			cfgSrc = new ConfigSource(connection);
			if (!cfgSrc.loadById(intId)) cfgSrc = null;
		} catch (NumberFormatException miss) {
			cfgSrc = new PageProcessor().findPageRecord(connection, pageList, siteName);

		} catch (SQLException se) {
			LoggingFW.logException(40000, this, se.getMessage(), se);
			resetReturnUrl();
			return;
		}

		storeUploadResults(cfgSrc, id, siteName, pageList);
	}

	private void storeUploadResults(ConfigSource cfgSrc, final int id, String siteName, String pageList) {
		List list = new ArrayList(100);
		// The earlier check makes pageList non-null here, so this branch means a non-empty page
		// value matched no record, and the view gets an empty list. An empty page value with no
		// record continues with a null record.
		if (cfgSrc == null && pageList != null && pageList.length() > 0) 
		{
			request.setAttribute(StringDecoder.decode(""), list);
			request.setAttribute(StringDecoder.decode(""), "");
			redirectTo(StringDecoder.decode(""));
			return;
		}


		PageProcessor pageProcessor = new PageProcessor();

		// Load all entries of the given page
		if (!pageProcessor.collectPageEntries(connection, list, cfgSrc, id, siteName, pageList))
		{
			// If collecting fails, no view attributes are set, and the return URL is reset instead
			// of redirecting.
			resetReturnUrl();
			return;
		}

		if (cfgSrc == null) {
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), cfgSrc.getValue());
		}
		request.setAttribute(StringDecoder.decode(""), list);

		String obj = pageProcessor.renderEntries(connection, cfgSrc, pageList, siteName);
		request.setAttribute(StringDecoder.decode(""), obj);

		redirectTo(StringDecoder.decode(""));
	}

}
