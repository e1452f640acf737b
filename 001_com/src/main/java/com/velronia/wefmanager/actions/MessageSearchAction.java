/*
 * Searches stored message paths in three modes chosen by a request parameter. With no action it
 * loads the category list. One action runs a SQL search, stores the PathResolver results in the
 * session and reloads categories. Another takes an index into that session list and loads every
 * event under the chosen path. The session list links the search and load steps, so a message can
 * be loaded only after a search. Category loading needs license level 3 or higher.
 */
package com.velronia.wefmanager.actions;

import com.velronia.util.FileUtils;
import com.velronia.db.query.ResultSetQuery;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.branding.HistoryEntry;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.NamePair;
import com.velronia.wefmanager.branding.PathResolver;
import com.velronia.wefmanager.db.EventRow;
import com.velronia.wefmanager.db.SearchQuery;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * MessageSearchAction implements the message search
 */

public class MessageSearchAction extends ConnectionPage {

    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * Replaces "*" in the search string with its equivalent in SQL (percentage (%)). Also, converts
     * characters to lower case.
     * 
     * @param s
     *            the input string
     * @return the suitable search string for the SQL engine.
     */
    protected String normalizeSearchPattern(String s) {
        // Every '*' becomes '%' and the result is lower-cased, so "Inv*Ice" becomes "inv%ice". The
        // caller checks for null before calling.
        if (s.indexOf('*') == -1)
            return s.toLowerCase();
        else
            return s.replace('*', '%').toLowerCase();
    }

    private void loadMessage(Connection c) {

        // Scan the session to get the list of PathResolvers.
        List sPathResolvers = (List) request.getSession().getAttribute(""); //$NON-NLS-1$
        // With no stored search results, for example in a new session, the category page is shown
        // instead.
        if (sPathResolvers == null) {
            loadCategories();
            return;
        }

        // A missing or non-numeric index makes parseInt throw NumberFormatException.
        int msgIndex = Integer.parseInt(request.getParameter("")); //$NON-NLS-1$
        // The index is a zero-based position in the list saved by searchMessages, so with 5
        // results only 0 to 4 are accepted.
        if (msgIndex < 0 || msgIndex >= sPathResolvers.size()) {
            LoggingFW.log(40000, this,
                            StringDecoder.decode("") + msgIndex //$NON-NLS-1$
                                            + StringDecoder.decode("") + sPathResolvers.size()); //$NON-NLS-1$
            loadCategories();
            return;
        }

        PathResolver pathResolver = (PathResolver) sPathResolvers.get(msgIndex);
        try {

            SearchQuery sq = new SearchQuery(c);
            List allMessages = new ArrayList();
            // search returns the row count. The loop reads that many rows with getCurrent before
            // each moveToNext and wraps each EventRow in a HistoryEntry.
            int count = sq
                            .search(pathResolver.rootOrder, pathResolver.subPath, pathResolver.fullPath);
            for (int t = 0; t < count; t++) {
                EventRow e = sq.getCurrent();
                HistoryEntry he = new HistoryEntry(e);
                allMessages.add(he);
                sq.moveToNext();
            }

            // Add list of all messages to the request.
            request.setAttribute(StringDecoder.decode(""), allMessages); //$NON-NLS-1$
            request.setAttribute(StringDecoder.decode(""), pathResolver); //$NON-NLS-1$
            redirectTo(StringDecoder.decode(""));

        } catch (SQLException e1) {

            // On SQL failure the error page is shown and none of the message attributes are set.
            LoggingFW.log(40000, this, StringDecoder.decode("") //$NON-NLS-1$
                            + e1.getMessage());
            this.showError();
            return;
        }
    }

    private void searchMessages(Connection c) throws SQLException {

        // First get all the form variables
        String searchText = request.getParameter("");
        String user = request.getParameter("uid");
        String sDate1 = request.getParameter(StringDecoder.decode(""));
        String sDate2 = request.getParameter(StringDecoder.decode(""));

        // A result of 0 means no date was given. A start date without an end date searches up to
        // now.
        long dt1 = FileUtils.parseDate(sDate1);
        long dt2 = FileUtils.parseDate(sDate2);

        if (dt1 > 0 && dt2 == 0)
            dt2 = System.currentTimeMillis();

        // For example, a start of 2000 ms and an end of 1000 ms are swapped so the range runs from
        // 1000 to 2000.
        if (dt1 > dt2) { // Swap dates given in reverse order
            long t = dt1;
            dt1 = dt2;
            dt2 = t;
        }

        // Compile the SQL query
        List args = new ArrayList();
        // Each optional clause is appended together with its arguments, so the order of args
        // follows the clause order.
        StringBuffer SQL = new StringBuffer(246);
        SQL.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$
        SQL.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$
        SQL.append(StringDecoder.decode("")); //$NON-NLS-1$

        // Blank or whitespace-only text adds no text filter. The pattern is built from the
        // untrimmed text.
        if (searchText != null && searchText.trim().length() > 0) {
            args.add(normalizeSearchPattern(searchText));
            SQL.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$
        }

        // The start and end timestamps are added in that order, already sorted by the swap above.
        if (dt1 > 0) { // Date based search is On
            args.add(new Timestamp(dt1));
            args.add(new Timestamp(dt2));
            SQL.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$
        }

        if (user != null && !user.equals(EMPTY)) {
            args.add(user);
            SQL.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$
        }

        SQL.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$

        // isLocal compares a system property, with a decoded fallback value, against a decoded
        // value. When it is true, rows whose third column starts with a decoded prefix are
        // skipped.
        boolean isLocal = System.getProperty("", StringDecoder.decode("")) //$NON-NLS-1$ //$NON-NLS-2$
                        .equals(StringDecoder.decode(""));

        // Create the query engine and run the query
        ResultSetQuery ss = new ResultSetQuery(c);
        ss.executePrepared(SQL.toString(), args);
        List results = new ArrayList();
        List rowAl = null;

        // Columns are read by position: 0 root path, 1 full path, 2 sub path, 3 root order and 4
        // entry count. Both numbers fall back to 0 through toInt.
        while ((rowAl = ss.nextRow()) != null) {
            if (isLocal && rowAl.get(2) != null && ((String) rowAl.get(2)).startsWith(StringDecoder.decode("")))
                continue;

            PathResolver path = new PathResolver();
            path.rootPath = (String) rowAl.get(0);
            path.fullPath = (String) rowAl.get(1);
            path.subPath = (String) rowAl.get(2);
            path.rootOrder = FileUtils.toInt((String) rowAl.get(3), 0);
            path.entryCount = FileUtils.toInt((String) rowAl.get(4), 0);
            path.resolveRoot();

            results.add(path);
        }

        // The list replaces any earlier search in the session, and loadMessage later picks from it
        // by position.
        request.getSession().setAttribute("", results); //$NON-NLS-1$
    }

    @Override
    protected boolean doWithConnection(Connection c) throws SQLException {
        String action = request.getParameter(StringDecoder.decode(""));
        // An action that matches neither value falls through and returns true without this method
        // sending any page.
        if (action == null)
            loadCategories();
        else if (action.equals(StringDecoder.decode("")))
            try {
                // After the results are stored, categories are reloaded so the search page is
                // rendered again.
                searchMessages(c);
                loadCategories();
            } catch (SQLException ex) {
                LoggingFW.log(40000, this, StringDecoder.decode("")
                                + ex.getMessage());
                this.showError();
                return true;
            }
        else if (action.equals(StringDecoder.decode("")))
            loadMessage(c);

        return true;
    }

    /**
     * Called to load all categories.
     * <p>
     */
    private void loadCategories() {

        // Below level 3 the user is redirected and no category data is set.
        if (LicenseLimits.getInstance().getLevel() < 3) {
            redirectTo(StringDecoder.decode(""));
            return;
        }

        List folders = AccountManager.getInstance().getFolders();

        List lst = new ArrayList();
        // Each folder becomes a NamePair of description and name. The raw sort relies on
        // NamePair's natural ordering.
        for (Iterator itr = folders.iterator(); itr.hasNext();) {
            CacheFolder f = (CacheFolder) itr.next();
            NamePair np = new NamePair();
            np.prefix = f.getDescription();
            np.suffix = f.getName();
            lst.add(np);
        }
        Collections.sort(lst);

        // 86400000 ms is one day, so the end date defaults to tomorrow. 15552000000 ms is 180 ×
        // 86400000, which puts the start date 180 days back.
        request.setAttribute(StringDecoder.decode(""), FileUtils.formatDate( //$NON-NLS-1$
                        System.currentTimeMillis() + 86400000L, false));
        // 180 days back
        request.setAttribute(StringDecoder.decode(""), FileUtils.formatDate( //$NON-NLS-1$
                        System.currentTimeMillis() - 15552000000L, false));

        request.setAttribute(StringDecoder.decode(""), lst); //$NON-NLS-1$
        redirectTo(StringDecoder.decode(""));
    }

}
