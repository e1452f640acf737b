/*
 * Sets up the user tables and, on a freshly created database only, loads journal files from the
 * local base directory into event rows. createAllTables first touches the DerbyServerManager
 * singleton so that the server and connection pool exist. It then runs createUserTables on every
 * call and passes the import to a background thread through createProcedures. That thread runs
 * createConstraints, which borrows one pooled connection, lists the matching files and feeds each
 * one to importFile. importFile splits records with the journal separator and stores each through
 * a new EventRow on that shared connection.
 */
package com.velronia.wefmanager.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.common.io.ConfigException;
import com.velronia.journal.AbstractJournalListener;
import com.velronia.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.backup.SchemaInstaller;
import com.velronia.wefmanager.webdav.AccessLogWriter;
import com.velronia.wefmanager.webdav.LocalRootResource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DataImporter extends SchemaInstaller {
	/**
	 * Builds a script from 23 decoded fragments, each ended by CRLF, and passes it with a decoded
	 * first argument to the inherited executeIfNoRows. Three further decoded pairs then go to
	 * executeIfCountZero, in order.
	 */
	void createUserTables() throws VelroniaException{
        
        // 556 is only the initial capacity; the buffer grows if the fragments need more room.
        StringBuffer sb = new StringBuffer(556);
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(StringDecoder.decode("")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        
		executeIfNoRows(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
		
		executeIfCountZero(StringDecoder.decode(""), //$NON-NLS-1$
							StringDecoder.decode("") //$NON-NLS-1$
				);

		executeIfCountZero(StringDecoder.decode(""), //$NON-NLS-1$
				StringDecoder.decode("") //$NON-NLS-1$
				);
		
		executeIfCountZero(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void createAllTables() {
		try{
			//
			// Journal files are imported only into a freshly created database
			//
			DerbyServerManager.getInstance();
			// User tables are created on every call; the freshness check after this only decides
			// whether the import runs.
			this.createUserTables();
			if (!DerbyServerManager.getInstance().isFreshlyCreated()){
				return;
			}

			// The import runs asynchronously, so createAllTables returns before any journal row is
			// stored.
			this.createProcedures();
			
		}catch (Throwable ex) {
			// Any Throwable, errors included, is logged at level 40000 with its class name and
			// message and not rethrown, so the caller gets no sign that setup failed.
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getClass().getName() + StringDecoder.decode("") + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Reads one journal file record by record, and the loop ends when nextTokens returns null. A
	 * record needs at least 13 fields, indices 0 to 12: field 0 is parsed as an int and field 1 as
	 * epoch milliseconds for the Timestamp.
	 */
	private void importFile(File f, Connection con){
		try {
			FileReader reader = new FileReader(f);
			ConfigException tokenizer = new ConfigException(reader, AbstractJournalListener.SEPARATOR);
			String[] tokens = null;
			// Counts every record read, stored or not, and starts at 1 so that log messages carry
			// one-based record numbers.
			int count = 1;

			while((tokens = tokenizer.nextTokens()) != null) {
				if (tokens.length < 13){
					LoggingFW.log(40000, this, StringDecoder.decode("") + count + StringDecoder.decode("") + f); //$NON-NLS-1$ //$NON-NLS-2$
				}
				EventRow row = new EventRow(con);
				try{
					// Fields 8 and 9 are stored raw, lowercased, and as the hashCode of
					// AccessLogWriter.normalize applied to their concatenation. Fields 10 and 11
					// get the same treatment, and field 12 is passed last.
					row.store (
							Integer.valueOf(Integer.parseInt(tokens[0])),
							new Timestamp(Long.parseLong(tokens[1])),
							tokens[2], tokens[3], tokens[4], tokens[5], tokens[6], tokens[7], tokens[8], tokens[9], 
							tokens[8].toLowerCase(), 
							tokens[9].toLowerCase(), 
							Integer.valueOf(AccessLogWriter.normalize(tokens[8] + "" + tokens[9], true).hashCode()), //$NON-NLS-1$
							tokens[10], tokens[11], 
							tokens[10].toLowerCase(), 
							tokens[11].toLowerCase(),
							Integer.valueOf(AccessLogWriter.normalize(tokens[10] + "" + tokens[11], true).hashCode()), //$NON-NLS-1$
							tokens[12]);
				} catch (NumberFormatException ex){
					// A bad number in field 0 or 1 skips only this record, and the loop moves on
					// to the next one.
					LoggingFW.log(30000, this, StringDecoder.decode("") + count + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (SQLException e) {
					// A failed store is logged with the driver's message and likewise skips just
					// this record.
					LoggingFW.log(30000, this, StringDecoder.decode("") + count + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				count ++;
			}

			// count starts at 1 and rises once per record, so count-1 is the number of records
			// read: three records leave count at 4, and 3 is logged.
			LoggingFW.log(20000, this, StringDecoder.decode("") + (count-1) + StringDecoder.decode("") + f.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			tokenizer.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	/**
	 * Imports journal files. It borrows one connection from the pool, lists the files in the
	 * LocalRootResource base directory that match the decoded include pattern, and imports them
	 * one after another on that connection.
	 */
	protected void createConstraints() {
		Connection con = null;
		try {
			con = ConnectionPool.getInstance().getConnection();		
		} catch (SQLException e) {
			// Without a connection nothing is imported, and the return happens before the
			// try/finally below, so no release is attempted.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
			return;
		}
		
		try {		
	        final File dir = new LocalRootResource().getBaseDir();
	        // A missing base directory ends the import quietly, and the finally block still hands
	        // the connection back.
	        if (dir == null)
	            return;
	        
			PatternFileFilter filter = new PatternFileFilter();
			filter.addInclude(StringDecoder.decode("")); //$NON-NLS-1$
			
			File[] files = dir.listFiles(filter);
	    	for (File f: files){
	    		this.importFile(f, con);
	    	}
		} catch (Throwable ex) {
			LoggingFW.logException(40000, this, StringDecoder.decode("") + ex.getMessage(), ex); //$NON-NLS-1$
		
		} finally{
			// Runs on every exit from the try, the early return included, so the borrowed
			// connection goes back to the pool.
			ConnectionPool.getInstance().releaseConnection(con);
		}
	}

	/**
	 * Runs createConstraints on a new thread so that the file import does not hold up
	 * createAllTables.
	 */
	private void createProcedures() {
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				createConstraints();
			}			
		};
		new Thread(runnable).start();
    }
}
