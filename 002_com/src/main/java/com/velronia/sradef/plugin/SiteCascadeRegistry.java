/*
 * Keeps ModuleListener instances in the order they were registered and forwards request and
 * site-operation events to each of them in turn. An exception from one listener ends the loop and
 * reaches the caller, so listeners after it are not called. The before/after methods declare
 * SQLException for this; notifySiteOperation can only end early through unchecked exceptions.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SiteCascadeRegistry {

	private static SiteCascadeRegistry instance = null;
	/**
	 * Package-visible list, so classes in this package can reach it directly as well as through
	 * addListener.
	 */
	List<ModuleListener> listeners = new ArrayList<ModuleListener>(5);

	public void notifyBefore(String requestURI, boolean doPost, Connection conn, HttpServletRequest req) throws SQLException {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).beforeRequest(requestURI, doPost, conn, req);
		}
	}

	public void notifyAfter(String requestURI, boolean doPost, Connection conn, HttpServletRequest req) throws SQLException {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).afterRequest(requestURI, doPost, conn, req);
		}
	}

	public static SiteCascadeRegistry getInstance() {
		if (instance == null)
			instance = new SiteCascadeRegistry();
		return instance;
	}

	/** Make on constructor private */
	private SiteCascadeRegistry() {
	}

	/**
	 * Arguments are forwarded by position: flag as op, option1 as complete, option2 as
	 * newSiteName, option3 as oldSiteName and option4 as newDir.
	 */
	public void notifySiteOperation(Connection conn, HttpServletRequest req, ExSITE sourceSite, ExSITE targetSite, String flag, String option1, String option2,
			String option3, String option4) {

		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).siteOperation(conn, req, sourceSite, targetSite, flag, option1, option2, option3, option4);
		}

	}

	/**
	 * No duplicate check; a listener added twice is called twice for each event.
	 */
	public void addListener(ModuleListener aLi) {
		listeners.add(aLi);
	}

}
