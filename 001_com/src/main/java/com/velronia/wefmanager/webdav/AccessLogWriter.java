/*
 * Turns each file access event into one ExACCESS_LOG database row, skipping events whose target
 * name equals the readme file name from WebdavFileResource. onFileAccess hands each insert to a
 * new thread so the caller never waits on the database, and failures there are only logged.
 * insertEntry takes a pooled connection, writes the record's fields plus original, lowercased and
 * hashed forms of the source and target paths, and gives the connection back in finally.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.commons.fileaccess.AbstractFileAccessLogger;
import com.velronia.commons.fileaccess.FileAccessListener;
import com.velronia.commons.fileaccess.FileAccessRecord;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.wefmanager.db.ExACCESS_LOG;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Receives file access events and stores them in the database as <code>ExACCESS_LOG</code> rows.
 */
public class AccessLogWriter implements FileAccessListener {
	
	/**
	 * Maps null to an empty string so folder and name columns never receive null; toLowerCase uses
	 * the default locale.
	 */
	public static String normalize(String val, boolean toLowercase) {
		if (val == null) {
			return "";
		}
		if (toLowercase) {
			return val.toLowerCase();
		}
		return val;
	}

	public void onFileAccess(final FileAccessRecord entry) {
		if (WebdavFileResource.getReadmeFileName().equals(entry.getTargetName())) {
			return;	// ignore readme files
		}
		Runnable r = new Runnable() {
			public void run() {
				try {
					Thread.currentThread().setName(unnamed.D.k("") + System.currentTimeMillis());
					insertEntry(entry);
				} catch (Throwable e) {
					LoggingFW.log(40000, this, unnamed.D.k("") + e.getMessage());
				}
			}
		};
		// Each event gets its own unpooled thread that nothing joins, so the row's timestamp is
		// taken when that thread runs, not when the event happened.
		new Thread(r).start();
		
	}

	public String getListenerName() {
		return unnamed.D.k("");
	}
	
	private void insertEntry(FileAccessRecord entry) throws SQLException {
		Connection conn = ConnectionPool.getInstance().getConnection();
		ExACCESS_LOG er 	= new ExACCESS_LOG(conn);
		try {
			// The hash columns hold String.hashCode of the lowercased folder and name joined with
			// no separator, e.g. "/Docs" and "A.txt" hash "/docsa.txt"; a non-numeric
			// formatVersion throws NumberFormatException, which the thread's catch logs.
			er.insert(
			// insert all columns of the record
				Integer.parseInt(entry.formatVersion), 
				new Timestamp(System.currentTimeMillis()),
				entry.getTypeCode(),
				entry.getLocation(),
				AbstractFileAccessLogger.eventCode(entry.event),
				entry.userName,
				entry.sessionId,
				entry.clientAddress,
				normalize(entry.getSourceFolder(),false),
				normalize(entry.getSourceName(),false),
				normalize(entry.getSourceFolder(), true),
				normalize(entry.getSourceName(), true),
				normalize(entry.getSourceFolder() + "" + entry.getSourceName(), true).hashCode(),
				normalize(entry.getTargetFolder(),false),
				normalize(entry.getTargetName(),false),
				normalize(entry.getTargetFolder(), true),
				normalize(entry.getTargetName(), true),
				normalize(entry.getTargetFolder()  + "" + entry.getTargetName(), true).hashCode(),
				entry.extraInfo);
		}  finally {
			// Runs whether or not the insert throws, so each connection taken above is always
			// passed to discard.
			ConnectionPool.getInstance().discard(conn);
		}
	}

}
