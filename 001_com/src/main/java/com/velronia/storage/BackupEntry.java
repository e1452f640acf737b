/*
 * Records one file that FileBackup moved aside, with its backup location and, once installed, the
 * replacement file.
 */
package com.velronia.storage;

import java.io.File;

class BackupEntry {
	File replacement;
	File backup;
	final FileBackup outer;
	
	BackupEntry (FileBackup outer, File backup, File replacement) {
		this.outer = outer;
		this.backup = backup;
		this.replacement = replacement;
	}
	
	BackupEntry (FileBackup fileBackup, File backup) {
		outer = fileBackup;
		this.backup = backup;
	}
	
}
