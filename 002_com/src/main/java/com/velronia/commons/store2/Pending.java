package com.velronia.commons.store2;

import java.io.File;

/**
 * A backup made by a FileTransaction and, if set, the file that was moved into the original's place.
 */
class Pending {
	
	File target;
	File backup;
	final FileTransaction owner;

	Pending(FileTransaction transaction, File backup, File target) {
		this.owner = transaction;
		this.backup = backup;
		this.target = target;
	}
	
	Pending(FileTransaction transaction, File backup) {
		this.owner = transaction;
		this.backup = backup;
	}
}
