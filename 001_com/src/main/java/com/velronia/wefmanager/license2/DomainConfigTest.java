/*
 * Checks that an entry added through AdditionalAdConfig is written to its config file and reads
 * back with the same fields. setUp moves any existing config file to a backup so the test starts
 * empty, and tearDown deletes the written file and moves the backup back.
 */
package com.velronia.wefmanager.license2;

import java.io.File;
import java.util.List;

import com.velronia.file.util.FileInfoReporter;
import com.velronia.sradef.config.StaticConfig;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class DomainConfigTest {
	

	@After
	public void tearDown() throws Exception {
		
		File real = AdditionalAdConfig.configFile();
		File backup = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.k(""));
		real.delete();
		
		FileInfoReporter.createOperations().moveFile(backup, real);
		
	}

	
	@Before
	public void setUp() throws Exception {
		
		File real = AdditionalAdConfig.configFile();
		File backup = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.k(""));
		backup.delete();
		
		FileInfoReporter.createOperations().moveFile(real, backup);
		
		// If the move failed, the real file is still present and its entries would change the
		// counts below; this message only reports it.
		if(real.exists()) {
			System.out.println(StringDecoder.k(""));
		}
		
	}	

	
	@Test
	public void testSaveAndReload() {
		
		AdditionalAdConfig adds = new AdditionalAdConfig();
		List<LicenseInfo> list = adds.loadEntries(); 
		LicenseInfo li = new LicenseInfo();
		li.productVersion = "ForYourDomain.com";
		li.productName = "YourHostName";
		li.licenseType = "";
		li.company = "";
		adds.addEntry(li);
		
		list = adds.loadEntries();
		Assert.assertEquals(1, list.size());
		
		// A fresh instance rereads from disk, so these checks prove the entry was saved, not just
		// held in memory.
		adds = new AdditionalAdConfig();
		list = adds.loadEntries();
		Assert.assertTrue(list.size() == 1);
		Assert.assertEquals("ForYourDomain.com", list.get(0).productVersion);
		Assert.assertEquals("YourHostName", list.get(0).productName);
		Assert.assertEquals("", list.get(0).licenseType);
		Assert.assertEquals("", list.get(0).company);
		
	}
	
}
