/*
 * Fetches a page's content and sends it through the inherited formatData and sendXml. The content
 * is looked up in order: PageDataService, then a mapping found and rendered by SradefFileUtils,
 * then a one-time session value, and finally a decoded default.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.plugin.PageDataService;
import com.velronia.sradef.util.SradefFileUtils;

import java.sql.Connection;

import unnamed.StringDecoder;

public class PageScriptFetcher extends ClientScriptConverter {

	private String lookupPageContent(Connection connection, String label,
			String s) {
		return PageDataService.getInstance().resolveRequest(connection, label, s,
				request);
	}

	/**
	 * All three parameters are required. The third, compared against a decoded token, sets
	 * formatData's wrap-or-strip flag, and serverFolder is passed as its last argument.
	 */
	@Override
	public boolean handle() {
		String content;
		String serverFolder;
		String pageSubject;
		String removeHeader = request
				.getParameter(StringDecoder.decode(""));
		if (((serverFolder = request
				.getParameter(StringDecoder.decode(""))) != null)
				&& ((pageSubject = request
						.getParameter(StringDecoder.decode(""))) != null)
				&& (removeHeader != null)) {
			content = fetchPageData(pageSubject, serverFolder);

			String parsedData = formatData(request, (removeHeader
					.equals(StringDecoder.decode(""))), content,
					serverFolder);
			sendXml(parsedData);
		} else {
			sendXml(StringDecoder.decode(""));
		}
		return true;
	}

	protected String fetchPageData(String pageSubject, String serverFolder) {
		SradefFileUtils fileUtils = new SradefFileUtils();
		String contentData;

		if ((contentData = lookupPageContent(dbConnection,
				pageSubject, serverFolder)) == null) {
			ExMAPPING exMapping = fileUtils.findMapping(dbConnection,
					pageSubject, serverFolder);
			if (exMapping != null) {
				contentData = fileUtils.renderMapping(dbConnection, exMapping,
						false, request, null);
				return contentData;
			}
			// The session value is removed once it is read, so it serves only one request.
			if ((contentData = (String) request.getSession().getAttribute(
					"LastPageContent")) != null) {
				request.getSession().removeAttribute(
						"LastPageContent");
				return contentData;
			}
			// The default applies only when all three earlier sources come up empty.
			contentData = StringDecoder.decode("");

		}

		return contentData;
	}
}
