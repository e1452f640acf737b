/*
 * Loads delimited access-log files into the access log table, but only on a new install.
 * initialize obtains the DerbyServerManager singleton, seeds default pages, and then, if
 * getNewInstall is true, starts a thread that runs createLogTable. createLogTable borrows one
 * pooled connection, lists the filtered files in the LocalRootResource base directory and passes
 * each file to importLogFile, which inserts one ExACCESS_LOG row per record. Errors are logged at
 * each level and processing goes on, and the connection is discarded in a finally block.
 */
package com.velronia.wefmanager.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.AbstractFileAccessLogger;
import com.velronia.commons.text.DelimitedReader;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.util.DynamicPagesSetup;
import com.velronia.wefmanager.webdav.AccessLogWriter;
import com.velronia.wefmanager.webdav.LocalRootResource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class AccessLogImporter extends DynamicPagesSetup {

	/**
	 * Reads the file one record at a time and inserts each record through the connection shared by
	 * the whole import.
	 */
	private void importLogFile(File file, Connection connection) {

		FileReader fileReader = null;
		DelimitedReader csvReader = null;
		try {
			fileReader = new FileReader(file);
			csvReader = new DelimitedReader(fileReader, AbstractFileAccessLogger.SEPARATOR);
			// 1-based number of the current record, used in every message. It goes up whether or
			// not the insert worked, so a file of 3 records leaves it at 4 and the summary reports
			// 3 records read.
			int recordCount = 1;
			String[] fields = null;
			while ((fields = csvReader.readRecord()) != null) {
				// A record with fewer than 13 fields is reported at level 40000 with its number
				// and the file.
				if (fields.length < 13) {
					LoggingFW.log(40000, this, 
							StringDecoder.decode("")+recordCount+StringDecoder.decode("")+ file);
				}

				ExACCESS_LOG entry = new ExACCESS_LOG(connection);
				try {
					String srcFilePath = null;
					String srcFileName = null;
					String destFilePath = null;
					String dest1FileName = null;

					// Arguments follow the column order named in the comments. Field 0 is parsed
					// as an int and field 1 as epoch milliseconds, and either throws
					// NumberFormatException on bad text. Each hash is the String hashCode of
					// normalize(path + name, true); for example, path "/a/" and name "B.txt" hash
					// normalize("/a/B.txt", true).
					entry.insert (
							// ID
							Integer.parseInt(fields[0]),

							// DATE_ADDED
							new Timestamp(Long.parseLong(fields[1])),

							// USER_ID
							fields[2],
							// EVENT_STR
							fields[3],
							// IP_ADDRESS
							fields[4],
							// SOURCE
							fields[5],
							// VER
							fields[6], 
							// TLF
							fields[7],
							// SRC_FILE_PATH
							srcFilePath = fields[8],
							// SRC_FILE_NAME
							srcFileName = fields[9],
							// SRC_FILE_PATH_LC
							srcFilePath.toLowerCase(),
							// SRC_FILE_NAME_LC
							srcFileName.toLowerCase(),
							// SRC_HASH
							AccessLogWriter.normalize(srcFilePath + "" + srcFileName , true).hashCode(),
							// DEST_FILE_PATH
							destFilePath = fields[10],
							// DEST_FILE_NAME
							dest1FileName = fields[11],
							// DEST_FILE_PATH_LC
							destFilePath.toLowerCase(),
							// DEST_FILE_NAME_LC
							dest1FileName.toLowerCase(),
							// DEST_HASH
							AccessLogWriter.normalize(destFilePath + "" + dest1FileName , true).hashCode(),
							// FILE_TYPE
							fields[12]);
				} catch (NumberFormatException nexp) {
					// A bad number costs only this record, and the loop moves on.
					LoggingFW.log(30000, this, 
							StringDecoder.decode("")+ recordCount + StringDecoder.decode(""));
				} catch (SQLException sqlexp) {
					// A database error on one row is logged with its message and does not stop the
					// file.
					LoggingFW.log(30000, this, 
							StringDecoder.decode("")+ recordCount+StringDecoder.decode("")+sqlexp.getMessage());
				}
				recordCount++;

			}
			LoggingFW.log(20000, this, StringDecoder.decode("")+(recordCount - 1)+StringDecoder.decode("")+ file.getName());

			csvReader.close();
		} catch (IOException ioexp) {
			// An error while opening or reading the file ends only this file's import, and
			// createLogTable goes on to the next file.
			LoggingFW.log(40000, this, StringDecoder.decode("")+file+StringDecoder.decode("")+ioexp.getMessage());
		}
	}

	/**
	 * Starts the Derby server, seeds the default pages and, on a new install,
	 * imports the log files in the background.
	 *
	 */
	@Override
	public void initialize ()  {
		try {
			// Creates the Derby server.
			DerbyServerManager.getInstance();
			// The first getInstance call above starts the server and pool, so seeding runs after
			// them.
			seedDefaultPages ();
			
			// On an existing install the method stops after seeding, so log files are imported
			// only into a fresh database.
			if (DerbyServerManager.getInstance().getNewInstall() == false)
				return;
			createSessionTable();
		} catch (Throwable e) {
			LoggingFW.log(40000,  this, StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage());
		}
	}
	/**
	 * Runs createLogTable on a new thread
	 *
	 */
	private void createSessionTable () {
		// The import runs on its own thread, which is never joined, so initialize returns while
		// files may still be loading.
		Runnable runnable = new Runnable () {
			@Override
			public void run() {
				createLogTable();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}	

	/**
	 * Imports the log files found in the log directory
	 *
	 */
	protected void createLogTable() {
		Connection connection;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e1.getMessage());
			return;
		}

		try {		

			// A null base directory ends the import, and the finally block still discards the
			// connection.
			File logDir = new LocalRootResource().getBaseDir();
			if (logDir == null) 
				return;

			FileNameFilter fileFilter = new FileNameFilter();
			fileFilter.addIncludePattern(StringDecoder.decode(""));
			// Files are imported one after another in the order listFiles returns them, and File
			// does not promise that order is sorted.
			File [] logList = logDir.listFiles(fileFilter);
			for (File file : logList) {
				importLogFile (file, connection);
			}

		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage(), e);
		} finally {
			// Connections must always be returned to the pool!
			ConnectionPool.getInstance ().discard(connection);
		}
	}
	/**
	 * Builds one text of 23 lines, each ending in CRLF, in a buffer presized to 556 characters,
	 * and passes it to the inherited insertIfEmpty, then makes three createIfMissing calls. Unlike
	 * the log import, this runs on every initialize.
	 */
	void seedDefaultPages() throws VelroniaException {
		StringBuffer buffer = new StringBuffer (556);
		
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		buffer.append(StringDecoder.decode("")).append("\r\n");
		insertIfEmpty (StringDecoder.decode(""), buffer.toString());		
		
		createIfMissing (StringDecoder.decode(""), StringDecoder.decode(""));		
		createIfMissing (StringDecoder.decode(""), StringDecoder.decode(""));		
		createIfMissing (StringDecoder.decode(""), StringDecoder.decode(""));		


	}
	

}
