package com.velronia.commons.store;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.fileio.FileInfoPrinter;

import java.io.File;
import java.util.Iterator;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Test harness for the index classes
 */
public class StoreTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp () throws Exception {
		super.setUp();
	}

	/* ***********************************************************************************************************************
	 * Name : testAddAndCount
	 * Description : Test the adding of objects and counting of objects
	 * Assumptions : None
	 *********************************************************************************************************************** */
public void testAddAndCount(){
		String ext_0 = StringDecoder.decode (""); // The first test data set
		String ext_1 = StringDecoder.decode (""); // The second test data set
		try{
			IndexFile phoneBook1 = new IndexFile(ext_0, null, false, false);
			IndexFile phoneBook2 = new IndexFile(ext_1, null, false, false);
	
			assertEquals(1, phoneBook1.size());
			assertEquals(2, phoneBook2.size());
			
			assertEquals(2, phoneBook1.find(StringDecoder.decode ("")).size());
			assertEquals(0, phoneBook1.find(StringDecoder.decode ("")).size());
			
			phoneBook1.merge(phoneBook2);
			
			assertEquals(2, phoneBook1.size());
			assertEquals(3, phoneBook1.find(StringDecoder.decode ("")).size());
			assertEquals(2, phoneBook1.find(StringDecoder.decode ("")).size());
	
		}catch(Throwable t){
			fail(t.getMessage());
		}
	}
	
	/* ***********************************************************************************************************************
	 * Name : testReload
	 * Description : Test the loading, saving and reloading of files
	 * Assumptions : None
	 *********************************************************************************************************************** */
	public void testReload(){
		File dataFile = new File(StringDecoder.decode (""),StringDecoder.decode (""));
		try{
			FileUtil2.clearDirectory (StringDecoder.decode (""));
			IndexFile phoneBook1 = new IndexFile(dataFile);
			int original_size;
			assertTrue((original_size = phoneBook1.size()) > 0);
			System.out.println(new StringBuilder (StringDecoder.decode ("")).append(original_size).toString());
			FileUtil2.clearDirectory (StringDecoder.decode (""));
			for (Iterator iter = phoneBook1.listKeys(StringDecoder.decode ("")).iterator(); iter.hasNext();) {
				System.out.println((String) iter.next());
			}			
			phoneBook1.save();
			System.out.println(StringDecoder.decode (""));
			System.setProperty(StringDecoder.decode (""),StringDecoder.decode (""));
			phoneBook1.save();
			// Ensure the data files are reloaded correctly
			IndexFile phoneBook2 = new IndexFile(dataFile);
			assertEquals(original_size, phoneBook2.size());
			// Also do a backup while we are at it
			File backupFile = phoneBook2.backup(dataFile);			
			FileInfoPrinter.createFileOperations().copy(dataFile, backupFile);
			assertEquals(original_size, new IndexFile(dataFile).size());
		}catch(InvalidInputException e){
			fail(e.getMessage());
		}
	}
	
	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown () throws Exception {
		super.tearDown();
	}
}
