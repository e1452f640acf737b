package com.velronia.wefmanager.license2;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TempFileCleanerTest {

	@Test
	public void testCleanupRemovesFiles() {
		
		// Run cleanup, there must be at least one file
		int records = new TempFileCleaner().deleteTempFiles();
		Assert.assertTrue(records > 0);
	}
	

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}
