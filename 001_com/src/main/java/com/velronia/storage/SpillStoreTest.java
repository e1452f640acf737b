/*
 * JUnit test that fills a freshly opened RecordStore with 5000 FileRecord entries and reloads it.
 * It checks the record count and the size of the id list. It then deletes two entries and expects
 * the count to drop only after compact. setUp deletes two files and opens a new store before each
 * test, and tearDown closes it afterward.
 */
package com.velronia.storage;

import com.velronia.x.errors.ProcessingException;
import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class SpillStoreTest extends TestCase {

	
	private RecordStore store; 
	
    @Override
    protected void setUp() throws Exception {
    	File file;
		super.setUp();
		file = new File(StringDecoder.decode(""));
		if (file.exists())
			file.delete();
		file = new File(StringDecoder.decode(""));
		if (file.exists())
			file.delete();
		store = new RecordStore(StringDecoder.decode(""), StringDecoder.decode(""), new DefaultFeedFactory());
    }
    
    @Override
    protected void tearDown() throws Exception {
            super.tearDown();
            store.close();
    }
    
    public void testLargeStore(){
    	int maxRecords = 5000;
    	long time = System.currentTimeMillis();
    	// idx advances only after addRecord returns, so ids run 0, 2, ..., 9998; on failure fail
    	// throws, so the following return is not reached.
    	for (int idx = 0; idx < maxRecords;){
    		FileRecord rec = new FileRecord( idx * 2, 
    											StringDecoder.decode(""),
    											FileUtils.randomString(30),
    											FileUtils.randomInt(5000, 1000000));
    		try {
    			store.addRecord( rec, true);
    			idx ++;

    		}
    		catch (IOException e){
    			fail(e.getMessage());
    			return;
    		}
    	}
    	System.out.println(StringDecoder.decode("") + maxRecords + StringDecoder.decode("") + (System.currentTimeMillis() - time) + "");
    	
    	try {
    		System.out.println(StringDecoder.decode(""));
        	store.reload();
        	// The count is checked after reload, so it reflects the store's state once reloaded
        	// rather than only the adds above.
        	assertEquals(StringDecoder.decode(""), maxRecords, store.recordCount());
    		
    		System.out.println(StringDecoder.decode(""));
    		IntList il = store.listIds(false);
    		assertEquals(StringDecoder.decode(""), maxRecords, il.size());
    		
    		System.out.println(StringDecoder.decode(""));
    		store.delete(5);
    		store.delete(6);
    		IntList afterList = store.listIds(false);
    		System.out.println( StringDecoder.decode("") + afterList.size());
    		// The count is expected to stay at maxRecords right after the deletes and to fall by
    		// two only once compact has run.
    		assertEquals(StringDecoder.decode(""), maxRecords, store.recordCount());
    		
    		long start = System.currentTimeMillis();
    		store.compact();
    		System.out.println( StringDecoder.decode("") + (System.currentTimeMillis() - start) + StringDecoder.decode(""));
    		assertEquals(StringDecoder.decode(""), maxRecords - 2, store.recordCount());
    	}
    	catch (IOException e){
    		fail(e.getMessage());
    		return;
    	}
    	catch (ProcessingException e){
    		fail(e.getMessage());
    		return;
    	}
    }
}
