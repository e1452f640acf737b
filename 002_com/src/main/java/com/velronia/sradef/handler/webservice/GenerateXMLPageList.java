/*
 * Writes an XML page list for the current site. The list first comes from PageDataService; only
 * when that returns null does the code fall back to a StringQuery keyed on the trimmed site name,
 * which emits each row's subject and short-name URL. Both paths write the same header and closing
 * lines around the entries.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.StringQuery;
import com.velronia.sradef.plugin.PageDataService;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class GenerateXMLPageList extends RequestHelper {
	private static final String DEFAULT_LABEL = "";

	/**
	 * A request attribute overrides the worker's server folder when it is present.
	 */
	private List<String[]> queryPageList(Connection connection, String siteName) {
		String serverFolder;
		if ((serverFolder = (String) request.getAttribute("")) == null)
			serverFolder = worker.getServerFolder();
		return PageDataService.getInstance().resolveList(connection,
				siteName, serverFolder, request);
	}

	@Override
	public boolean handle() {
		String siteName = SiteManager.getInstance().getSiteName(request);
		displayPageList(siteName);
		return true;
	}

	/**
	 * A null list triggers the database fallback, while an empty, non-null list prints no entries
	 * at all.
	 */
	protected void displayPageList(PrintWriter out, String siteName) {
		out.println(StringDecoder.decode(""));
		out.println(DEFAULT_LABEL);
		out.println(StringDecoder.decode(""));

		List detailedList = null;
		if ((detailedList = queryPageList(dbConnection, siteName)) == null) {
			String simpleSiteName;
			StringQuery stringQuery = new StringQuery(dbConnection);
			simpleSiteName = SradefFileUtils
					.trimmedOrEmpty(siteName);
			try {
				int rowCount;
				// load returns the row count. Only a count above zero enters the do-while, which
				// reads the current row before moveToNext, so the first row is printed too.
				if ((rowCount = stringQuery
						.load(new StringBuilder(String.valueOf(simpleSiteName)).append(
								StringDecoder.decode("")).toString())) > 0) {
					do {
						out.println(StringDecoder.decode(""));
						out.println(new StringBuilder(StringDecoder.decode(""))
								.append(stringQuery.getCurrent().getSUBJECT())
								.append(StringDecoder.decode("")).toString());
						out.println(new StringBuilder(StringDecoder.decode(""))
								.append(stringQuery.getCurrent().getShortNameUrl())
								.append(StringDecoder.decode("")).toString());
						out.println(StringDecoder.decode(""));
					} while (stringQuery.moveToNext());
				}
			} catch (SQLException sqlException) {
				// On an SQLException the entries printed so far stay in the output, and the
				// closing line below is still written.
				LoggingFW.log(40000, this, sqlException.getMessage(),
						sqlException);
			}
		} else {
			// j advances in step with i, so each pass reads entry i; index 0 of the array is
			// printed first and index 1 second.
			for (int i = 0, j = 0; i < detailedList.size(); i++) {
				out.println(StringDecoder.decode(""));
				out.println(new StringBuilder(StringDecoder.decode(""))
						.append(((String[]) detailedList.get(j))[0])
						.append(StringDecoder.decode("")).toString());
				out.println(new StringBuilder(StringDecoder.decode(""))
						.append(((String[]) detailedList.get(j))[1])
						.append(StringDecoder.decode("")).toString());
				j++;
				out.println(StringDecoder.decode(""));
			}
		}

		out.println(StringDecoder.decode(""));
	}

	/**
	 * Sets the content type, wraps the response stream in a writer and flushes it after writing;
	 * an IOException is only logged.
	 */
	protected void displayPageList(String siteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream outputStream = response.getOutputStream();
			PrintWriter out;
			displayPageList(out = new PrintWriter(outputStream), siteName);
			out.flush();
		} catch (IOException ioException) {
			LoggingFW.log(40000, this, ioException.getMessage());
		}
	}
}
