/*
 * Callbacks that a hook implements to run before and after an operation and when a response is
 * rendered; SyncService calls them in the order the hooks were registered.
 */
package com.velronia.sradef.hooks;

import com.velronia.sradef.records.Session2;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Callbacks that SyncService forwards to every registered hook.
 */
public interface RequestHook {

	/**
	 * SyncService.fireBefore passes this exception straight to its caller, so the hooks after the
	 * one that threw are not called.
	 */
	void onBefore(String op, boolean avoidPasswordResetCheck, Connection conn, HttpServletRequest request) throws SQLException;
	void onAfter(String op, boolean avoidPasswordResetCheck, Connection conn, HttpServletRequest request) throws SQLException;
	void onRender(Connection conn, HttpServletRequest request, Session2 req, Session2 resp, String op, String msg, String key, String mId, String tId);
	
}
