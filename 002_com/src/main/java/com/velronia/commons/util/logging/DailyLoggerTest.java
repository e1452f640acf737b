package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class DailyLoggerTest extends TestCase {


	public void testLog() {

		// Create the log object
		File folder		= new File( StringDecoder.decode(""), StringDecoder.decode("") );
		final DailyLogger dailyLogger	= new DailyLogger( folder, null, null );
		dailyLogger.getCurrentFile().delete();

		// Discern the folder names
		final File [] existing	= new File( StringDecoder.decode(""), StringDecoder.decode("") ).listFiles();

		// Create some threads
		Runnable r	= new Runnable() {
			public void run() {
				for ( File f : existing )
					dailyLogger.log( Thread.currentThread().getName() + StringDecoder.decode("") + f.getName() );
			}
		};

		// Start all the threads
		for ( int ii = 0 ; ii < 20 ; ii++ ) {
			Thread t	= new Thread( r );
			t.setName( StringDecoder.decode("") + ii );
			t.start();
		}

		// Wait for a bit
		try {
			Thread.sleep( 1000 );
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// Count the number of lines and assert the count of logs
		int expectedCount	= 20 * existing.length;
		try {
			assertEquals( expectedCount , FileUtil2.readLines( dailyLogger.getCurrentFile() ).size() );
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

}
