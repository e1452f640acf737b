/*
 * Builds a zipped backup of chosen folders and, optionally, a database export. backupFiles first
 * fills a temporary folder: the database export goes under it through backupDatabase, which takes
 * a pooled connection, runs the per-name procedures and then exportToFolder. The listed folders
 * are then copied in with an exclusion filter. zipFolder then archives the folder into the backup
 * directory under a time-stamped name, and the temporary folder is deleted. Failures are logged
 * with code 40000 or printed rather than thrown, so each step still runs after an earlier one
 * fails.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.procedures.ProcedureCalls;
import com.velronia.commons.exception.VelroniaException;

public class DatabaseBackup {

	/**
	 * One procedure call is made per listed name. A SQLException ends the loop, so the remaining
	 * names are skipped and only logged once.
	 */
	private void exportTables(Connection connection) {
		try {
			ProcedureCalls calls = new ProcedureCalls();
			List list = calls.listNames(connection);
			for ( int i=0; i < list.size(); i++ ) {
				calls.callProcedure(connection, "", (String) list.get(i) );
			}
		} catch (SQLException e) {
			LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
	}
	/**
	 * Backs up the database into the given directory
	 */
	private void backupDatabase(String folderName) {
		
		Connection connection = null;
		try {
			// Without a connection the method returns before the target folder is created, so no
			// database folder appears.
			connection =  ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex1) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + ex1.getMessage() );
			return;
		}
		
		File folder = new File(folderName);
		if ( folder.exists() == false) {
			if ( folder.mkdirs() == false) {
				LoggingFW.log ( 40000, this, StringDecoder.decode(""));
				return;
			}
		}
		try {
			// Export regular tables
			exportTables(connection);
			ProcedureCalls procedureCalls = new ProcedureCalls();
			procedureCalls.exportToFolder(connection, folder.getAbsolutePath());
		} catch (SQLException e) {
			LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, so the connection handed out above is always
			// passed back through discard.
			ConnectionPool.getInstance().discard(connection);
		} 
	}
	
	/**
	 * folderList must not be null. excludes may be null or empty, which leaves the filter null so
	 * that nothing is excluded.
	 */
	public void backupFiles (List<File> folderList, final List<File> excludes, String backupDir, boolean backupDatabase) {
		
		// The full name of the temporary folder where we stuff the list of files to backup
		final String tempFolderName	= StringDecoder.decode("")	;
		File folder = new File ( backupDir );
		if ( folder.exists() == false ) {
			// mkdir creates only the last path level and its result is unchecked; the archive step
			// later relies on this directory.
			folder.mkdir();
		}
		File tempDst = new File(tempFolderName);
		if ( tempDst.exists() == false ) {
			tempDst.mkdir();
		}

		if ( backupDatabase ) {
			backupDatabase(tempFolderName + FileUtil2.FILE_SEPARATOR + StringDecoder.decode(""));
		}
		
		// Set up any filter for excluding files and folders
		FileFilter filter = null;
		if ( excludes != null && excludes.size() > 0 ) {
			// A directory in excludes rejects paths whose immediate parent equals it: excluding
			// /data/logs rejects /data/logs/a.txt. A file in excludes rejects only an equal path.
			filter = new FileFilter() {
				public boolean accept(File pathname) {
					for ( int i=0; i < excludes.size(); i++) {
						if ( excludes.get(i).isDirectory() ) {
							if ( pathname.getParentFile().equals ( excludes.get(i)) ) {
								return false;
							}
						} else if ( pathname.equals ( excludes.get(i)) ) {
							return false;
						}
					}
					return true;
				}
			};
		}
		
		// copy the files to backup to the temporary location...
		for( int i=0; i < folderList.size(); i++) {
			try {
				// The source path is appended to the temporary folder name, so each folder's full
				// path is mirrored beneath it. A failed copy is logged and the loop moves on to
				// the next folder.
				FileUtil2.copyDirectory( folderList.get(i), new File(tempFolderName + FileUtil2.FILE_SEPARATOR + folderList.get(i)), filter, true);
			} catch (IOException ex3) {
				LoggingFW.logException(40000, this, StringDecoder.decode("") + ex3.getMessage(), ex3);				
			}
		}

		// Now compress the temporary folder to the backup destination
		zipFolder ( tempFolderName, folder.getName() + FileUtil2.FILE_SEPARATOR + FileUtil2.currentTimestamp() + StringDecoder.decode(""));	
		
		// Clean up
		if ( FileUtil2.deleteRecursively ( tempDst ) == false ) {
			LoggingFW.log (40000, this, StringDecoder.decode(""));
		}
	}

	/**
	 * The archive stores paths relative to src, and the filter drops entries with either of two
	 * fixed names. Any exception is printed to the standard error stream, so callers cannot tell
	 * whether archiving worked.
	 */
	private void zipFolder ( String src, String dst) {
		try {
			ArchiveUtil au = new ArchiveUtil(dst, true) ;
			au.setDeleteAfterZip(true);
			au.setRelativePaths(true);
			au.setBasePath(src);
			au.addFiles( src, new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if ( name != null && (name.equals ( StringDecoder.decode("")) || name.equals ( "" )) ) {
						return false;
					}
					return true;
				}
			});
			au.finishArchive();
		} catch (VelroniaException e) {
			e.printStackTrace();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
