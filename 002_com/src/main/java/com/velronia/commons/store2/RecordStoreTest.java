/*
 * Exercises RecordStore end to end. setUp deletes the record and index files and opens a store
 * with DefaultRecordFactory. testBulkWrite adds 5000 DataRecords, flushes, checks the count and
 * the id list, deletes two entries and expects the count to drop only after compact.
 */
package com.velronia.commons.store2;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class RecordStoreTest extends TestCase {
	
	private RecordStore store;
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Closes the store opened in setUp after each test.
		store.close();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// Starting from no files keeps the count assertions independent of earlier runs.
		File record = new File(unnamed.M.B(""));
		if (record.exists()) {
			record.delete();
		}
		
		File index = new File(unnamed.M.B(""));
		if (index.exists()) {
			index.delete();
		}
		
		store = new RecordStore(unnamed.M.B(""), unnamed.M.B(""), new DefaultRecordFactory());
	}
	
	public void testBulkWrite() { 
		int countToWrite = 5000;
		int a = 0;
		
		long start = System.currentTimeMillis();
		
		// Generate random data and write it to store
		while (a < countToWrite) {
			// Ids run 0, 2, ..., 9998, each with a 30-character random value.
			DataRecord d = new DataRecord(a * 2, unnamed.M.B(""), FileUtils.randomString(30), FileUtils.randomInt(5000, 1000000));
			try {
				store.addRecord(d, true);
				a++;
			} catch (IOException e) {
				fail(e . getMessage());
				break;
			}
		}
		
		System.out.println(new StringBuilder(unnamed.M.B("")).append(countToWrite).append(unnamed.M.B("")).append(System.currentTimeMillis() - start).append("").toString());
		
		try {
			System.out.println(unnamed.M.B(""));
			store.flush();
			assertEquals(unnamed.M.B(""), countToWrite, store.getRecordCount());
			
			System.out.println(unnamed.M.B(""));
			// Fetches the id list after the flush and expects one entry per record written.
			IntList ids = store.getRecordIds(false);
			assertEquals(unnamed.M.B(""), countToWrite, ids.size());

			System.out.println(unnamed.M.B(""));
			// The assertion below expects getRecordCount to still be 5000 after these deletes;
			// only compact brings it to 4998.
			store.deleteRecord(5); store.deleteRecord(6);
			IntList newIds = store.getRecordIds(false);
			System.out.println(new StringBuilder(unnamed.M.B("")).append(newIds.size()).toString());
			assertEquals(unnamed.M.B(""), countToWrite, store.getRecordCount());
			
			long startTime = System.currentTimeMillis();
			store.compact();
			System.out.println(new StringBuilder(unnamed.M.B("")).append(System.currentTimeMillis() - startTime).append(unnamed.M.B("")).toString());
			assertEquals(unnamed.M.B(""), countToWrite - 2, store.getRecordCount());

		} catch (IOException e) {
			fail(e.getMessage());
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		
	}
	
}
