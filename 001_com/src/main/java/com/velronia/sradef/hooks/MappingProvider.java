/*
 * Defines what DatabaseAccess calls on each configured provider: lifecycle and file events, row
 * and name listing, resolving a single value, chained processing and descriptive getters.
 */
package com.velronia.sradef.hooks;

import com.velronia.sradef.records.Session2;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface MappingProvider {
	
	/**
	 * Shared message text; isSubscribed is what loadMappings copies into each registered
	 * attribute.
	 */
	String NOT_SUBSCRIBED_MESSAGE = "The application you are trying to access does not "
			+ " come with your subscription package. Please contact sales@vendor.example"
			+ " for details.";
	
	String getName();
	boolean isSubscribed();
	
	void remove(Connection conn, String id);
	void prepare(Connection conn, String id);
	void copy(Connection connection, Session2 src, Session2 tgt);
	void syncFiles(List<File> listingBefore, List<File> listingAfter);
	void store(Connection conn, File source, String fileName);
	void storeAs(Connection conn, File source, String fileName, String uFileName);
	void reset();
	
	List<String[]> listRows(Connection dbConn, String mappingKey, String scopeId, HttpServletRequest request);
	List<String> listNames(Connection dbConn, String mappingKey, String scopeId, HttpServletRequest request);
	
	String 	resolve(Connection dbConn, String mappingKey, String scopeId, String key, HttpServletRequest req);
	/**
	 * DatabaseAccess.resolveValue passes any non-null return as op to the next provider, so an
	 * implementation returns null to leave the current value unchanged.
	 */
	String  process(Connection dbConn, int uRef, int pRef, long bill, long rev, String op, String msg, HttpServletRequest request);

	long    getLastModified();
	String  getKey();
	String  getDisplayName();
	String  getDescription();
	
	/**
	 * DatabaseAccess skips a provider that returns false here for most calls, though file events
	 * still reach it.
	 */
	boolean isEnabled();
	boolean isActive();
}
