package com.velronia.wefmanager.webdav;

import com.velronia.journal.AbstractJournalListener;
import com.velronia.journal.JournalEntry;
import com.velronia.journal.JournalListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;
import com.velronia.wefmanager.db.EventRow;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Receives journal events and stores them in the database as <code>EventRow</code> objects.
 */
public class AccessLogWriter implements JournalListener {
	
	public static String normalize(String val, boolean toLowercase) {
		if (val == null) {
			return "";
		}
		if (toLowercase) {
			return val.toLowerCase();
		}
		return val;
	}

	public void onEvent(final JournalEntry entry) {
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
		new Thread(r).start();
		
	}

	public String getFile() {
		return unnamed.D.k("");
	}
	
	private void insertEntry(JournalEntry entry) throws SQLException {
		Connection conn = ConnectionPool.getInstance().getConnection();
		EventRow er 	= new EventRow(conn);
		try {
			er.store(
			// insert all columns of the record
				Integer.parseInt(entry.kind), 
				new Timestamp(System.currentTimeMillis()),
				entry.getKind(),
				entry.getOriginLabel(),
				AbstractJournalListener.codeFor(entry.action),
				entry.userName,
				entry.computerName,
				entry.serverName,
				normalize(entry.getSourceDirectory(),false),
				normalize(entry.getSourceName(),false),
				normalize(entry.getSourceDirectory(), true),
				normalize(entry.getSourceName(), true),
				normalize(entry.getSourceDirectory() + "" + entry.getSourceName(), true).hashCode(),
				normalize(entry.getTargetDirectory(),false),
				normalize(entry.getTargetName(),false),
				normalize(entry.getTargetDirectory(), true),
				normalize(entry.getTargetName(), true),
				normalize(entry.getTargetDirectory()  + "" + entry.getTargetName(), true).hashCode(),
				entry.clientName);
		}  finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
	}

}
