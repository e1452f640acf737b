/*
 * Checks RecordStore, which keeps fixed-size records in a data file and an index file, with Entry
 * records whose key is their position. Adds are not counted until flush. Records are then found in
 * key order, counted from 1. A deleted record stays counted until compact, and a reopened store
 * sees the compacted data.
 */
package com.velronia.commons.store2;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordStoreFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A key and a weight; DataRecord pads through FileUtil2, whose start stops at a hidden property name. */
	static class Entry implements RecordFile {
		int key, weight;
		boolean valid;

		Entry(int key, int weight) {
			this.key = key;
			this.weight = weight;
		}

		/**
		 * Writes 4 + 4 + 1 bytes, matching getRecordSize's 9. readRecord must read the same fields
		 * in the same order, or every later record would be misread.
		 */
		public void writeRecord(RandomAccessFile file) throws IOException {
			file.writeInt(key);
			file.writeInt(weight);
			file.writeBoolean(valid);
		}

		public int getRecordSize() {
			return 9;
		}

		public void readRecord(RandomAccessFile file) throws IOException {
			key = file.readInt();
			weight = file.readInt();
			valid = file.readBoolean();
		}

		public boolean isValid() {
			return valid;
		}

		public void setSynced(boolean b) {
			valid = b;
		}

		/**
		 * The key doubles as the position, so the store orders and finds records by key.
		 */
		public int getPosition() {
			return key;
		}

		public boolean attach(RecordFile keysFile, int nIndex) {
			return false;
		}
	}

	/**
	 * The factory supplies blank records, which the store fills through readRecord.
	 */
	private RecordStore open() throws IOException {
		return new RecordStore(new File(tmp.getRoot(), "data").getPath(), new File(tmp.getRoot(), "index").getPath(),
				() -> new Entry(0, 0));
	}

	/** The demo's job: records stored, looked up by key in order, updated, deleted, compacted, reopened. */
	@Test
	public void storesLooksUpUpdatesAndCompacts() throws Exception {
		RecordStore store = open();
		// Keys are added in descending order 20, 18, …, 2, so any ascending order seen later comes
		// from the store.
		for (int key = 10; key > 0; key--) {
			store.add(new Entry(2 * key, key), false);
		}
		// Nothing is counted until flush writes the pending adds.
		assertEquals(0, store.recordCount());
		store.flush();
		assertEquals(10, store.recordCount());
		// Index 1 holds key 2, the smallest, so indexes start at 1 and follow key order.
		assertEquals(2, store.getRecord(1).getPosition());
		// Key 8 is the fourth smallest (2, 4, 6, 8), giving index 4. Key 7 does not exist, and 0
		// signals a missing key.
		assertEquals(4, store.indexOf(8));
		assertEquals(0, store.indexOf(7));
		// update finds the record by its key, 8, and replaces its weight at index 4.
		store.update(new Entry(8, 99));
		assertEquals(99, ((Entry) store.getRecord(4)).weight);
		try {
			// Only 10 records exist, so index 12 must throw IOException.
			store.getRecord(12);
			fail();
		} catch (IOException expected) {
		}
		// Deleting index 1 (key 2) leaves the record count at 10. getRecordIds(false) leaves out
		// the deleted record and getRecordIds(true) includes it.
		store.deleteRecord(1);
		assertEquals(10, store.getRecordCount());
		assertEquals(9, store.getRecordIds(false).size());
		assertEquals(10, store.getRecordIds(true).size());
		store.compact();
		assertEquals(9, store.getRecordCount());
		store.close();
		RecordStore again = open();
		assertEquals(9, again.size());
		// After compact and reopen, key 4 is the smallest left and so sits at index 1.
		assertEquals(1, again.indexOf(4));
		again.close();
	}
}
