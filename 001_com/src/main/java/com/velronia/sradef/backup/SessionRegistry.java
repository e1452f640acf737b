/*
 * Keeps in-memory hit counters keyed by client address and, while enabled, by page name. It passes
 * these counts to the registered PageRenderer handlers. dispatchRequest records a hit and then
 * notifies every handler. tryHandleRequest asks handlers in order whether to render and bumps the
 * matching counter on the first yes. Every getInstance call first purges entries created longer
 * ago than a configured number of minutes, so callers that go through getInstance see only recent
 * counters.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.extractor.tests.AuditLog;
import com.velronia.util.AddressFilter;
import com.velronia.util.ClientAddress;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.web2.PageRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

// Counts requests per client address and, when enabled, per page name,
// and hands these counts to the registered page renderers.

public class SessionRegistry {
    private static final String blankText = "";		// Empty String, no details

    private static SessionRegistry		instance = null;		// This is a singleton
    
    /**
     * Handlers are kept in registration order, and both dispatch and tryHandleRequest visit them
     * in that order.
     */
    private List<PageRenderer>			handlers = new ArrayList<PageRenderer>();
    private List<SessionEntry>			sessions = new Vector<SessionEntry>();		// Entries keyed by client address
    private List<SessionEntry>			pendingSessions = new Vector<SessionEntry>();		// Entries keyed by page name
    private boolean 					enabled = false;		// Whether entries keyed by page name are tracked
    private static final String	emptyText = "";
    
    // Purge sessions that are older than the specified minutes
    private void purgeExpiredSessions() {
    	// The fallback used when the system property does not parse as a number.
    	int minimumPageSaveTime = 10;
    	try {
    		minimumPageSaveTime = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
    	} catch (NumberFormatException e) {
    		// A non-numeric value is logged, and the 10-minute fallback stays in force.
    		LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).toString());
    	}

    	// Convert minutes to a cut-off time in milliseconds
    	long mCutOff = System.currentTimeMillis() - (minimumPageSaveTime * 60L * 1000L);	
    	// The loop runs backwards so that removing an element does not shift entries that have not
    	// been checked yet.
    	for (int i=sessions.size()-1; i>= 0; i--) {
    		// Entries expire by creation time, not by last hit. With 10 minutes, an entry created
    		// 11 minutes ago is dropped even if it was hit a second ago.
    		if (sessions.get(i).createdAt < mCutOff ) {
    			sessions.remove(i);
    		}
    	}
	}
    
    /**
     * Returns how many entries were dropped from both lists together.
     */
    public int clearSessions() {
    	int carry = sessions.size() + pendingSessions.size();
    	sessions.clear();
    	pendingSessions.clear();
    	return carry;
    }
    
    // Purge sessions that are older than the specified minutes
    private void purgeExpiredPending() {
    	int minimumPageSaveTime = 10;
    	try {
    		minimumPageSaveTime = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
    	} catch (NumberFormatException e) {
    		LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).toString());
    	}

    	// Convert minutes to a cut-off time in milliseconds
    	long mCutOff = System.currentTimeMillis() - (minimumPageSaveTime * 60L * 1000L);	
    	for (int i=pendingSessions.size()-1; i>= 0; i--) {
    		if (pendingSessions.get(i).createdAt < mCutOff ) {
    			pendingSessions.remove(i);
    		}
    	}
	}
    
    /**
     * When alreadyServed is false, the hit is counted first, so the handlers below see a count
     * that already includes this request. When it is true, nothing is counted, and handlers get
     * the current counts.
     */
    public void dispatchRequest(HttpServletRequest request, String pageName, String serverName, boolean alreadyServed) {
    	if (!alreadyServed) {
    		LoggingFW.log(10000, blankText, new StringBuilder(StringDecoder.decode("")).append(pageName).append(StringDecoder.decode("")).append(serverName).append(StringDecoder.decode("")).append(ClientAddress.getClientAddress(request)).toString());
    		// The hit is not recorded for an address that AddressFilter matches, so findSession
    		// below may return null and handlers then receive 0.
    		recordSession(ClientAddress.getClientAddress(request));		
    		recordPending(pageName);
    	}

    	// Client address --> Session 
    	SessionEntry session = findSession(ClientAddress.getClientAddress(request));
    	// The last argument, false, tells handlers the count belongs to the client address. The
    	// second loop passes true for the page-name count.
    	for (int i = 0; i<handlers.size(); i++) {
    		handlers.get(i).renderPage(request, pageName, serverName, alreadyServed, (session == null ? 0 : session.count), false);		// Fifth argument = hit count of the session 
    	}
    	
    	// Same again for the entry keyed by page name 
    	if (isEnabled()) {
    		SessionEntry pending = findPending(pageName);
	    	for (int i = 0; i<handlers.size(); i++) {
	    		handlers.get(i).renderPage(request, pageName, serverName, alreadyServed, (pending == null ? 0 : pending.count), true);		// Fifth argument = hit count of the page entry 
	    	}
    	}
    	
    	
    	// For a request already served whose address is listed in AuditLog, an extra log line is
    	// written after the handlers have run.
    	if (alreadyServed) {
	    	if (AuditLog.getInstance().contains(ClientAddress.getClientAddress(request))) {
	    		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(ClientAddress.getClientAddress(request)).append(StringDecoder.decode("")).toString());
	    	}
    	}
    }
    
    /**
     * Returns true at the first handler that approves, checking the address entry before the page
     * entry for each handler. The approved entry's count and lastSeen are bumped here. Returns
     * false when nothing approves or no entry exists.
     */
    public boolean tryHandleRequest(HttpServletRequest req, String pageName, String serverName) {
    	for (int i = 0; i<handlers.size(); i++) {
			SessionEntry session =  findSession(ClientAddress.getClientAddress(req));
			if (session != null) {
				boolean ok = handlers.get(i).shouldRender(req, pageName, serverName, session.count, false);
				if (ok) {
    				session.lastSeen = System.currentTimeMillis();
    				session.count++;
    				return true;
    			}
			}
						
			// This check is not gated by isEnabled, but page entries are only added while enabled,
			// so a disabled registry normally has none.
			SessionEntry pending =  findPending(pageName);
			if (pending != null) {
				boolean ok = handlers.get(i).shouldRender(req, pageName, serverName, pending.count, true);
				if (ok) {
	    			pending.lastSeen = System.currentTimeMillis();
	    			pending.count++;
	    			return true;
				}
			}
    	}

    	return false;
    }
    
    /**
     * Matching ignores case, unlike findSession. Only the first match is removed.
     */
    public void removeSession(String key) {
    	for (int i = 0; i<sessions.size(); i++) {
    		if (sessions.get(i).key.equalsIgnoreCase(key)) {
    			sessions.remove(i);
    			return;
    		}
    	}
    }
    
    /**
     * Matching is by page name, not by object identity, so removing one handler also drops every
     * other handler registered for the same page.
     */
    public void removeHandler(PageRenderer handler) {
    	// Remove every handler with the same page name
    	for (int i = handlers.size()-1; i>=0; i--) {
    		if (handlers.get(i).getPageName().equals(handler.getPageName())) {
    			handlers.remove(i);
    		}
    	}
    }
    
    private void recordSession (String key) {
    	if (System.getProperty("", blankText).equals(StringDecoder.decode(""))) {
    		return;
    	}

    	// Bypass this routine for listed IP Addresses
    	if (AddressFilter.getInstance().matches(key)) {
    		// Listed addresses get no entry and no count.
    		return;	 
    	}
    	
    	// New entries start at 0 and are incremented below, so the first recorded hit gives a
    	// count of 1.
    	SessionEntry session = findSession(key);
    	if (session == null) {
    		session = new SessionEntry(key);
    		sessions.add(session);
    	}
    	
    	session.lastSeen = System.currentTimeMillis();
    	session.count++;
    	LoggingFW.log(20000, this, new StringBuilder(String.valueOf(key)).append(StringDecoder.decode("")).toString());
    }
    
    
    public List<String[]> getSessionSummaries() {
    	List<String[]> summaries = new ArrayList<String[]>();
    	for (SessionEntry session: sessions) {
    		summaries.add(session.summary());
    	}
    	
    	return summaries;
    
    }

    /**
     * Each call purges both lists before returning, so even a read such as getSessionSummaries
     * runs the purge first.
     */
    public static SessionRegistry getInstance() {
    	if (instance == null) {
    		instance = new SessionRegistry();
    	}
    	
    	instance.purgeExpiredSessions();
    	instance.purgeExpiredPending();
    	return instance;
    }
    
    public void removePending(String key) {
    	for (int i = 0; i<pendingSessions.size(); i++) {
    		if (pendingSessions.get(i).key.equalsIgnoreCase(key)) {
    			pendingSessions.remove(i);
    			return;
    		}
    	}
	}
    
    private SessionEntry findSession(String key) {
    	for (int i = 0; i<sessions.size(); i++) {
    		// Lookup is exact and case-sensitive, so keys that differ only in case create separate
    		// entries.
    		if (sessions.get(i).key.equals(key)) {
    			return sessions.get(i);
    		}
    	}
    	
    	return null;
    }
    
    private SessionEntry findPending(String pageName) {
    	for (int i = 0; i<pendingSessions.size(); i++) {
    		if (pendingSessions.get(i).key.equals(pageName)) {
    			return pendingSessions.get(i);
    		}
    	}
    	
    	return null;
    }
    
    
    private void recordPending(String pageName) {
    	if (System.getProperty("", blankText).equals(StringDecoder.decode(""))) {
    		return;
    	}

    	// While disabled, page hits are not counted at all, not merely hidden.
    	if (!isEnabled()) {
    		return;
    	}
    	
    	
    	SessionEntry entry = findPending(pageName);
    	if (entry == null) {
    		entry = new SessionEntry(pageName);
    		pendingSessions.add(entry);
    	}
    	
    	entry.lastSeen = System.currentTimeMillis();
    	entry.count++;
    	LoggingFW.log(20000, this, new StringBuilder(String.valueOf(pageName)).append(StringDecoder.decode("")).toString());
    }
    
    
    /**
     * Gives one row per page entry, in the same layout as getSessionSummaries.
     */
    public List<String[]> getPendingSummaries() {
    	List<String[]> summaries = new ArrayList<String[]>();
    	for (SessionEntry session: pendingSessions) {
    		summaries.add(session.summary());
    	}
    	
    	return summaries;
    }

    public void addHandler(PageRenderer handler) {
    	handlers.add(handler);
    }

    private SessionRegistry(){
    	
    }

    public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


    /**
     * A single counter shared by both lists. The key is a client address in sessions and a page
     * name in pendingSessions.
     */
    private static class SessionEntry {
    	String key;			// Either client address or page name
    	long lastSeen;		// Last time session was seen 
    	long createdAt;		// Time when the entry was created.  Purged once older than the configured minutes
    	int count;			// Number of times this entry has been hit 
    	    	
    	SessionEntry (String key){
    		this.key = key;
    		this.createdAt = System.currentTimeMillis();
    		this.lastSeen = System.currentTimeMillis();
    		this.count = 0;
    	}
    	
    	@Override
    	public String toString() {
    		return key;		// Just the key 
    	}

		public String[] summary() {
			// The row holds the key, the creation time, the last-seen time and the count converted
			// to text by appending an empty constant.
			return new String[]{key, FileUtil2.formatDateTime(createdAt), FileUtil2.formatDateTime(lastSeen), count+emptyText};
		}
    	
    	
    }

}
