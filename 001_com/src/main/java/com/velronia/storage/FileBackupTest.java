/*
 * Exercises FileBackup against real files. Each test builds files with createFile, runs a
 * FileBackup, checks which files exist afterwards and deletes what it made. The counts returned by
 * discard show whether a rollback has already moved the backups back.
 */
package com.velronia.storage;


import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileBackupTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testMultipleBackups() {
		File file01 = createFile(StringDecoder.decode(""));
		File replacement01 = createFile(StringDecoder.decode(""));
		long length = replacement01.length();
		
		FileBackup backup =new FileBackup();
		// file01 exists, so replace moves it to a backup, records one entry and moves
		// replacement01 into its place. file01 then has replacement01's old length, and discard
		// deletes that single backup, returning 1.
		boolean success = backup.replace (file01,replacement01);
		assertTrue (success);
		assertFalse (replacement01.exists());
		assertEquals (file01.length(),length);
		int discarded  = backup.discard();
		assertEquals (1,discarded);
		file01.delete();
		
		// file02 is only named, never written, so replace moves the replacement in without
		// recording an entry, and the later discard finds nothing to delete.
		File file02 = new File (StringDecoder.decode(""),StringDecoder.decode(""));
		File replacement02 = createFile(StringDecoder.decode(""));
		
		backup =new FileBackup();
		success = backup.replace (file02,replacement02);
		assertTrue (success);
		assertFalse (replacement02.exists());
		
		discarded  = backup.discard();
		assertEquals (0, discarded);
		file02.delete();
		
		File file03 = createFile(StringDecoder.decode(""));
		File replacement03 = createFile(StringDecoder.decode(""));
		File notThere= createFile(StringDecoder.decode(""));
		File notBlank= createFile(StringDecoder.decode(""));
		File file04 = createFile(StringDecoder.decode(""));
		File replacement04 = createFile(StringDecoder.decode(""));
		
		backup = new FileBackup();
		// Two successful replaces leave two entries, each with its replacement set, which the
		// failing call below must undo.
		success = backup.replace (file03,replacement03);
		assertTrue (success);
		success = backup.replace(file04,replacement04);
		assertTrue (success);

		assertFalse (replacement03.exists());
		assertTrue (file03.exists());
		assertFalse (replacement04.exists());
		assertTrue (file04.exists());

		FileInputStream stream = null;
		try {
			stream = new FileInputStream (notThere);
			stream.read();
		}catch (IOException exp) {
			fail (exp.getMessage());
			return;
		}
		
		// Backup is not successful now. It is still replace.
		success = backup.replace(notThere,notBlank);
		// The failed replace adds no entry but rolls back both earlier ones. For file03 the
		// replacement file is gone, so file03's current content moves back to replacement03 and
		// the backup moves back to file03, which is why both names exist again.
		assertFalse (success);
		assertTrue (notBlank.exists());
		assertTrue (file03.exists());
		assertTrue (replacement03.exists());
		assertTrue (notThere.exists());
		assertEquals (StringDecoder.decode(""), file03.getName());
		assertEquals (StringDecoder.decode(""),replacement03.getName());
		
		// rollback has already occurred. 
		discarded  = backup.discard();
		// rollback leaves the entries in the list but has moved each backup file back, so discard
		// finds no existing backup.
		assertEquals (0, discarded);
		
		try {
			stream.close();
		}catch (IOException exp) {
			fail (exp.getMessage());
		}
		
		file03.delete();
		replacement03.delete();
		notThere.delete();
		notBlank.delete();
		file04.delete();
		replacement04.delete();
	}
	
	public void testBackupFiles (){
		
		File file01 = createFile(StringDecoder.decode(""));
		File file02 = createFile(StringDecoder.decode(""));
		File file03 = createFile(StringDecoder.decode(""));
		FileBackup backup = new FileBackup();
		boolean success  = backup.backup (file01);
		assertTrue (success);
		success = backup.backup (file02);
		assertTrue (success);
		success = backup.backup (file03);
		assertTrue (success);
		
		assertFalse (file01.exists());
		assertFalse (file02.exists());
		assertFalse (file03.exists());
		
		// Each successful backup moved its file to a generated name and recorded an entry, so
		// three backup files exist to delete.
		int discarded = backup.discard();
		assertEquals (3,discarded);
		
		File file04 = createFile(StringDecoder.decode(""));
		File file05 = createFile(StringDecoder.decode(""));
		File file06 = createFile(StringDecoder.decode(""));
		
		// Keep file 5 open so its backup fails.
		FileInputStream stream = null;
		try {
			stream = new FileInputStream (file05);
			stream.read();
		}catch (IOException exp) {
			fail (exp.getMessage());
			return;
		}
		
		backup = new FileBackup();
		success  = backup.backup (file04);
		assertTrue (success);
		
		// Since backup happens all or nothing
		success = backup.backup (file05);
		// The failed backup of file05 rolls back the entry for file04, moving its backup back to
		// the original name; file06 was never passed to this FileBackup.
		assertFalse (success);
		
		assertTrue (file04.exists());
		assertTrue (file05.exists());
		assertTrue (file06.exists());
		
		// At this point, it has already been rolled back. 
		discarded = backup.discard();
		assertEquals (0,discarded);
		

		try {
			
			// Close file05 so that it can be deleted
			stream.close();
		}catch (IOException exp) {
			fail (exp.getMessage());
		}		
		
		file04.delete();
		file05.delete();
		file06.delete();
	}
	
	public void testBackupNaming () {
		File file = new File (StringDecoder.decode("") , StringDecoder.decode(""));
		FileBackup fileBackup = new FileBackup();
		File backup = fileBackup.backupFileFor(file);
		// backupFileFor appends a suffix and eight random characters, so the name grows.
		// stripExtension cuts at the last '.', so the round trip holds only if that cut removes
		// exactly what was appended.
		assertTrue (file.getName().length() < backup.getName().length());
		assertEquals (new FileBackup().stripExtension(backup).getName(), file.getName());
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	/*
	 * Create a file 
	 */
	private File createFile (String name) {
		// Deleting an existing file first means each test starts from freshly written contents of
		// random length.
		File file = new File (StringDecoder.decode(""), name);
		if (file.exists()) {
			file.delete();
		}
		
		int length = FileUtils.randomInt(1, 50);
		String data = StringDecoder.decode("")
				+ name + StringDecoder.decode("") + FileUtils.randomString(length);
		FileUtil2.writeFile(file, data);
		return file;
	}
}
