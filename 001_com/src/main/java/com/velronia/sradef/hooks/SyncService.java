/*
 * Keeps one shared list of request hooks and sends each event to them in the order addHook added
 * them. fireBefore and fireAfter stop at the first hook that throws SQLException and pass it on,
 * so later hooks are skipped. fireRender declares no checked exception and calls every hook unless
 * one throws at run time.
 */
package com.velronia.sradef.hooks;

import com.velronia.sradef.records.Session2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SyncService {
	
	/**
	 * Duplicates are kept, so a hook added twice runs twice for every event.
	 */
	List<RequestHook> 		hooks = new ArrayList<RequestHook>(5);
	private static SyncService instance = null;

	private SyncService () { }
	
	
	public void fireBefore(String op, boolean avoidPasswordResetCheck, Connection conn, HttpServletRequest request) throws SQLException {
		RequestHook hook;
		for (int i=0; i<hooks.size(); i++) {
			hook = (RequestHook) hooks.get(i);
			hook.onBefore(op, avoidPasswordResetCheck, conn, request);
		}		
	}
	
	public static SyncService getInstance() {
		if (instance == null)
			instance = new SyncService();
		return instance; 
	}
	
	public void fireAfter(String op, boolean avoidPasswordResetCheck, Connection conn, HttpServletRequest request) throws SQLException  {
		RequestHook hook;
		for (int i=0; i<hooks.size(); i++) {
			hook = (RequestHook) hooks.get(i);
			hook.onAfter(op, avoidPasswordResetCheck, conn, request);
		}
	}
	
	/**
	 * The string arguments are passed by position, so uRef, pRef, bill, rev and op arrive in
	 * onRender as op, msg, key, mId and tId.
	 */
	public void fireRender(Connection conn, HttpServletRequest request, Session2 req, Session2 resp, String uRef, String pRef, String bill, String rev, String op) {
		RequestHook hook;
		for (int i=0; i<hooks.size(); i++) {
			hook = (RequestHook) hooks.get(i);
			hook.onRender(conn, request, req, resp, uRef, pRef, bill, rev, op);
		}		
	}
	
	
	public void addHook(RequestHook hook) {
		hooks.add(hook);
	}

}
