package com.velronia.storage;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A class to help with file backup and rollback.
 */
public class FileBackup {

	/*
	 * Each entry is a file that has been moved.
	 */
	List<BackupEntry> entries = new ArrayList<BackupEntry>();
	
	int count =0;

	/**
	 * Backup a the file and then replace it with the second file.
	 * @param origFile
	 * @param replaceWith
	 */
	public boolean replace (File origFile, File replaceWith) {
		File backup = backupFileFor(origFile);
		if (!origFile.exists()) {
			// Don't need to back up as file doesn't exist.
			return FileInfoReporter.createOperations().move(replaceWith, origFile, false);
		}else {
			// move 1 to its backup
			boolean move01 = FileInfoReporter.createOperations().move(origFile, backup, false);
			if (move01) {
				BackupEntry entry1 = new BackupEntry (this, backup);
				entries.add(entry1);
				// move 2 on to 1
				boolean move02 = FileInfoReporter.createOperations().move(replaceWith, origFile, false); 
				if (move02) {
					entry1.replacement = replaceWith;
					return true;
				} else {
					rollback ();
					return false;
				}
			}else {
				rollback ();
				return false;
			}
		}
	}
	
	/**
	 * Backup the file by renaming it. 
	 * 
	 * @param origFile
	 */
	public boolean backup (File origFile) {
		if (origFile == null || !origFile.exists()) {
			// Nothing to backup 
			return true;
		}else {
			File backupFile = backupFileFor(origFile);
			boolean success = FileInfoReporter.createOperations().move(origFile, backupFile, false);
			if (success) {
				BackupEntry backupEntry = new BackupEntry (this, backupFile);
				entries.add(backupEntry);
				return true;
			} else {
				// Rollback entire operation
				rollback ();
				return false;
			}
		}
	}
	
	public int discard () {
		int deleted = 0;
		for (Iterator<BackupEntry> iter = entries.iterator();iter.hasNext();) {
			BackupEntry entry = iter.next();
			File file = entry.backup;
			if (file.exists()) {
				file.delete();
				deleted ++;
			}
		}
		return deleted;
	}
	
	File stripExtension(File backupFile){
		int pos = backupFile.getName().lastIndexOf('.');
		String name = backupFile.getName().substring(0, pos);
		return new File (backupFile.getParent(), name);
	}
	
	private void rollback () {
		for (Iterator<BackupEntry> iterator = entries.iterator(); iterator.hasNext();) {
			BackupEntry entry = iterator.next();
			File origFile = stripExtension (entry.backup);
			// Restore if new was not properly installed
			if (entry.replacement != null) {
				// replacement should not exist 
				if (!entry.replacement.exists()) {
					// Move from orig to replacement
					boolean success = FileInfoReporter.createOperations().move(origFile, entry.replacement, false);
					if (!success) {
						LoggingFW.log(30000, this, StringDecoder.decode("") + origFile + StringDecoder.decode("") + entry.replacement);
					}
					else {
						LoggingFW.log(20000, this, StringDecoder.decode("") + origFile + StringDecoder.decode("") + entry.replacement + StringDecoder.decode(""));	
					}					
				}else {
					LoggingFW.log(30000, this, StringDecoder.decode("") + entry.replacement);
				}
			}
			
			boolean success = FileInfoReporter.createOperations().move(entry.backup, origFile, false);
			if (!success) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + entry.backup + StringDecoder.decode("") + origFile);
			}else {
				LoggingFW.log(20000, this, StringDecoder.decode("") + entry.backup + StringDecoder.decode("") + origFile + StringDecoder.decode(""));
			}
			
		}
	}
	
	
	File backupFileFor (File origFile){
		File backup = new File (origFile.getParent(), origFile.getName() + StringDecoder.decode("") + FileUtils.randomString(8));
		return backup;
	}
}
