/*
 * Serves the access-log search and detail pages over a database connection. handle picks an action
 * from a request parameter: with none it shows the user login page; one action runs
 * searchAccessLogs and then shows the login page again; another runs showAccessDetails. The search
 * builds a parameterized SQL query from optional file, date and user filters and stores the
 * resulting AccessLogBean list in the session. The details action picks one entry from that stored
 * list by index, loads its rows through AccessLogKeyDao and forwards them to a JSP, so details
 * only work after a search in the same session.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.db.SelectQuery;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.AccessLogBean;
import com.velronia.wefmanager.bean.AccessLogBeanDetail;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.UserLoginBean;
import com.velronia.wefmanager.db.AccessLogKeyDao;
import com.velronia.wefmanager.db.ExACCESS_LOG;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class AccessLogs extends SynaManDbHandler {
	
	/**
	 * Shared key: searchAccessLogs stores its result list in the session under it and
	 * showAccessDetails reads that list back, so both must keep using the same constant; it is
	 * also the name of the selection and file-name request parameters.
	 */
	private static final String EMPTY							= "";
	
	private void showAccessDetails(Connection conn) {

		// Get previous result set
		List<AccessLogBean> previousOutput = (List<AccessLogBean>)request.getSession().getAttribute(EMPTY);
		// No stored list means no search has run in this session, so the login page is shown
		// instead of failing.
		if ( previousOutput == null ) {
			showUserLogins();
			return;
		}
		
		// Get current selection
		int selection = Integer.parseInt(request.getParameter(EMPTY));
		// The index refers to the list stored by the last search; with 5 results only 0 to 4 are
		// valid, so 5 is logged with the list size and falls back to the login page.
		if ( selection < 0 || selection >= previousOutput.size() ) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(selection).append(StringDecoder.decode("")).append(previousOutput.size()).toString());
			showUserLogins();
			return;
		}		
		
		// Display selected entry
		AccessLogBean selected = previousOutput.get(selection);
		
		try {

			ExACCESS_LOG	logs;
			
			// Lookup logs 		
			AccessLogKeyDao dao = new AccessLogKeyDao(conn); 
			// The selected bean's path hash, file name and absolute path together form the lookup
			// key, and the returned count bounds the loop below.
			int count = dao.findByKey(selected.pathHash, selected.fileName, selected.absolutePath);
			
			// Build the detail beans
			List<AccessLogBeanDetail> details = new ArrayList<AccessLogBeanDetail>();
			// Each pass reads the current log with nextLog before advance moves on; swapping the
			// two calls would skip the first row.
			for ( int i = 0; i < count; i++ ) {
				logs = dao.nextLog();
				details.add(new AccessLogBeanDetail(logs));
				dao.advance();
			}
			
			// Pass results to the page
			request.setAttribute(StringDecoder.decode(""), details);
			request.setAttribute(StringDecoder.decode(""), selected);
			dispatchToJsp(StringDecoder.decode(""));
			// Returning here keeps the internal server error below for the SQLException path only.
			return;
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		displayInternalServerError();
	}
	
	private void showUserLogins() {
		
		// Smaller license types get a separate page
		if (  LicBean.getInstance().getLicType() < 3 ) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		List<UserHolder> holders = UserManager.getInstance().getUsers();
		List<UserLoginBean> users = new ArrayList<UserLoginBean>();
		for ( UserHolder h: holders ) {
			UserLoginBean bean = new UserLoginBean();
			bean.fullName = h.getFullName();
			bean.login = h.getLogin();
			users.add(bean);
		}
		// Ordering comes from UserLoginBean's own natural ordering.
		Collections.sort(users);
		
		// Default upper date is one day (86,400,000 ms) ahead of now; the 24L literal keeps the
		// arithmetic in long.
		request.setAttribute(StringDecoder.decode(""), FileUtil2.formatDate(System.currentTimeMillis() + 24L*60*60*1000, false));
		// Default lower date is 180 days back: 86,400,000 × 180 = 15,552,000,000 ms, which would
		// overflow an int without the long literal.
		request.setAttribute(StringDecoder.decode(""), FileUtil2.formatDate(System.currentTimeMillis() - 24L*60*60*1000*180, false));
		request.setAttribute(StringDecoder.decode(""), users);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Turns a wildcard file name into a lower-cased SQL LIKE pattern by replacing each '*' with
	 * '%', e.g. "Report*.TXT" becomes "report%.txt"; a name without '*' is only lower-cased.
	 */
	protected String dosFileNameToSql(String dosName) {
		if ( dosName.indexOf('*') == -1 )
			return dosName.toLowerCase();
		return dosName.replace('*', '%').toLowerCase();
	}
	
	@Override
	protected boolean handle(Connection conn) throws SQLException {

		// Decide what to do
		String selected = request.getParameter(StringDecoder.decode(""));
		if ( selected == null ) {
			showUserLogins();
			return true;
		}

		// Handle request to search, if search is requested
		if ( selected.equals(StringDecoder.decode("")) ) {
			
			try {
				searchAccessLogs(conn);
			} catch ( SQLException e ) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				displayInternalServerError();
				return true;
			}
			// After a search the login page is shown again; the results reach it through the
			// session list, not a request attribute.
			showUserLogins();
			return true;
		}
		
		// Handle request to show entries
		if ( selected.equals(StringDecoder.decode("")) ) {		
			showAccessDetails(conn);
			return true;
		}

		return true;
	}
	
	private void searchAccessLogs(Connection conn) throws SQLException {
		
		// Search
		String fileNameRaw = request.getParameter(EMPTY);
		String uid = request.getParameter("uid");
		String fromRaw = request.getParameter(StringDecoder.decode(""));
		String toRaw = request.getParameter(StringDecoder.decode(""));
		
		// A missing or unparseable date becomes 0, which below means no date filter.
		long from = FileUtils.parseDateMillis(fromRaw, 0);
		long to = FileUtils.parseDateMillis(toRaw, 0);
		
		// A start date without an end date searches up to now; a start of 0 leaves the date filter
		// off whatever the end is.
		if ( from > 0 && to == 0 )
			to = System.currentTimeMillis();
		// Dates given the wrong way round are swapped, e.g. from 10 March and to 1 March become
		// from 1 March to 10 March.
		if ( from > to ) {
			// Swap
			long temp = from;
			from = to;
			to = temp;
		}

		// Values must be added in the same order as their placeholders are appended: file name,
		// then from and to, then user id.
		List<Object> params = new ArrayList<Object>();
		StringBuffer sql = new StringBuffer(246);

		// Build Query
		sql.append(StringDecoder.decode(""));
		sql.append("\r\n");
		sql.append(StringDecoder.decode("")).append("\r\n");
		sql.append(StringDecoder.decode(""));
		
		// Each optional clause and its values are added in the same step, keeping placeholders and
		// parameters aligned.
		if ( fileNameRaw != null && fileNameRaw.trim().length() > 0 ) {
			String fileName = dosFileNameToSql(fileNameRaw);
			params.add(fileName);
			sql.append(StringDecoder.decode("")).append("\r\n");
		}
		// The date clause takes two values, start then end.
		if ( from > 0 ) {
			params.add(new Timestamp(from));
			params.add(new Timestamp(to));
			sql.append(StringDecoder.decode("")).append("\r\n");
		}
		if ( uid != null && ! uid.equals("")) {
			params.add(uid);
			sql.append(StringDecoder.decode("")).append("\r\n");
		}
		
		sql.append(StringDecoder.decode("")).append("\r\n");
		
		// Get preference for hiding site management access
		boolean hideSiteMgrAccess = StringDecoder.decode("").equals(System.getProperty("", StringDecoder.decode("")));
		
		// Run the query
		SelectQuery rs = new SelectQuery(conn);
		rs.executeWithParams(sql.toString(), params);
		
		// Build a bean for each row
		List<AccessLogBean> logs = new ArrayList<AccessLogBean>();
		List<String> datum;
		// nextRow returns null after the last row; columns are read by position (0 tlf, 1 absolute
		// path, 2 file name, 3 path hash, 4 count), and when hiding is on, rows whose file name
		// starts with the given prefix are dropped.
		while ( (datum = rs.nextRow()) != null ) {
			// Ignore site management accesses
			if ( hideSiteMgrAccess && datum.get(2)!=null && datum.get(2).startsWith(StringDecoder.decode("")))
				continue;
			
			AccessLogBean al = new AccessLogBean();
			al.tlf = datum.get(0);
			al.absolutePath = datum.get(1);
			al.fileName = datum.get(2);
			// A missing or non-numeric hash or count becomes 0.
			al.pathHash = FileUtil2.parseIntOrDefault(datum.get(3), 0);
			al.count = FileUtil2.parseIntOrDefault(datum.get(4), 0); 
			// Called only after the path fields above are filled.
			al.computeRelativePath();
			logs.add(al);
		}
		
		// Replaces any earlier result list, so indices later sent to showAccessDetails refer to
		// this search.
		request.getSession().setAttribute(EMPTY, logs);
	}
}
