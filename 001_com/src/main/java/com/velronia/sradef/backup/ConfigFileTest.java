/*
 * JUnit test that asks ConfigDirLocator for the configuration directory and checks that a
 * directory object comes back and exists on disk, printing its absolute path.
 */
package com.velronia.sradef.backup;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConfigFileTest {

	@Test
	public void testConfigFileExists() {
		File configDir = ConfigDirLocator.getConfigDir() ;
		Assert.assertNotNull( configDir ) ;
		Assert.assertTrue( configDir.exists() ) ;
		System.out.println(  configDir.getAbsolutePath() ); 
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
