/*
 * Moves files aside to random-named backups in the same directory and can move them back. Each
 * successful backup or replace records a Pending entry in the pending list. A failed move calls
 * rollback, which walks that list in insertion order and tries to restore every recorded file.
 * discardBackups deletes the backups once the caller keeps the changes.
 */
package com.velronia.commons.store2;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <b>Description:</b><br>
 * 
 * FileTransaction manages a reversible file mutation. The typical usage is:
 * 
 * 1. Perform a backup() of a file *before* updating its contents, or replace() it with a new file
 * 2. If the update is successful, perform discardBackups()
 * 
 * A failed backup() or replace() rolls back the files moved so far.
 */
public class FileTransaction {

	List<Pending> pending = new ArrayList<Pending>();
	int count;

	/**
	 * Names the backup after the file plus a separator and 8 random characters, in the file's own
	 * directory.
	 */
	File backupFile(File f) {
		return new File(f.getParent(), 
				new StringBuilder().append(f.getName()).append(unnamed.M.B("")).append(FileUtils.randomString(8)).toString());
	}
	
	private void rollback() {
		Iterator<Pending> i = pending.iterator();
		while (i.hasNext()) {
			Pending p = i.next();
			// Only replace sets target; there the replacement now sits at the original path, so it
			// is moved back to where it came from before the backup returns to that path.
			File destination = withoutExtension(p.backup);
			if (p.target != null) {
				if (!p.target.exists()) {
					if (!FileInfoPrinter.createFileOperations().moveFile(destination, p.target, false)) {
						LoggingFW.log(30000, this, new StringBuilder(unnamed.M.B("")).append(destination)
								.append(unnamed.M.B("")).append(p.target).toString());
					} else {
						LoggingFW.log(20000, this, new StringBuilder(unnamed.M.B("")).append(destination)
								.append(unnamed.M.B("")).append(p.target).append(unnamed.M.B("")).toString());
					}
				} else {
					LoggingFW.log(30000, this, new StringBuilder(unnamed.M.B("")).append(p.target).toString());
				}
			}
			/* Rollback */
			if (!FileInfoPrinter.createFileOperations().moveFile(p.backup, destination, false)) {
				LoggingFW.log(30000, this, new StringBuilder(unnamed.M.B("")).append(p.backup)
						.append(unnamed.M.B("")).append(destination).toString());
			} else {
				LoggingFW.log(20000, this, new StringBuilder(unnamed.M.B("")).append(p.backup)
						.append(unnamed.M.B("")).append(destination).append(unnamed.M.B("")).toString());
			}
		}
	}
	
	public boolean backup(File f) {
		if (f == null || !f.exists()) {
			// A missing or null file needs no backup and counts as success, with nothing recorded
			// to roll back.
			return true;
			
		} else {
			File bkp = backupFile(f);
			if (FileInfoPrinter.createFileOperations().moveFile(f, bkp, false)) {
				Pending p = new Pending(this, bkp);
				pending.add(p);
				return true;
			} else {
				rollback();
				return false;
			}
		}
	}
	
	File withoutExtension(File f) {
		int p = f.getName().lastIndexOf('.');
		String s = f.getName().substring(0, p);
		return new File(f.getParent(), s);
	}
	
	public int discardBackups() {
		int count = 0;
		Iterator<Pending> i = pending.iterator();
		while (i.hasNext()) {
			Pending p = i.next();
			if (p.backup.exists()) {
				p.backup.delete();
				count++;
			}
		}
		return count;
	}
	public boolean replace(File old, File replacement) {
		File bkp = backupFile(old);
		if (old.exists()) {
			if (FileInfoPrinter.createFileOperations().moveFile(old, bkp, false)) {
				Pending p = new Pending(this, bkp);
				pending.add(p);
				if (FileInfoPrinter.createFileOperations().moveFile(replacement, old, false)) {
					p.target = replacement;
					return true;
				}
			}
		} else {
			// No original means no backup and no Pending entry, so a later rollback cannot undo
			// this move.
			return FileInfoPrinter.createFileOperations().moveFile(replacement, old, false);
		}
		rollback();
		return false;

	}
}
