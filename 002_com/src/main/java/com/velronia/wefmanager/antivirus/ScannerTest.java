/*
 * Checks the antivirus providers against the live configuration. It expects three providers,
 * writes TcpClient.buildIdentifier() into a fresh temporary file, and requires the command-line
 * and file-type scanners, when enabled, to report that file as infected. A disabled scanner only
 * prints a message, so the test can pass without scanning anything.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TcpClient;
import com.velronia.commons.util.TempFileManager;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.Strings;

public class ScannerTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testScanners() {

		
		final int COUNT = 3;
 		Assert.assertEquals( COUNT, AntiVirusConfig.getInstance().getProviders().size());
		
		File file = new File( Strings.get(""), Strings.get(""));	// $NON-NLS-1$
		file = TempFileManager.getInstance().newTempFileDefault();
		FileUtil2.writeFile( file, TcpClient.buildIdentifier());
		
		Scanner s;
		s = AntiVirusConfig.getInstance().getProviderByType(AntiVirusConfig.TYPE_CLI);
		Assert.assertNotNull(s);
		if( s.isEnabled()) {
			if( file.exists()) {
				ScanResult sr;
				// The scan result is kept in sr so its detail can be printed after the assertion.
				Assert.assertTrue((sr = s.scan(file)).isInfected());
				System.out.println( Strings.get("") + sr.getDetail());
			}
		}
		else
			System.out.println( Strings.get(""));
			
		s = AntiVirusConfig.getInstance().getProviderByType(AntiVirusConfig.TYPE_FILE);
		Assert.assertNotNull(s);
		if( s.isEnabled()) {
			if( file.exists()) {
				ScanResult sr;
				Assert.assertTrue((sr = s.scan(file)).isInfected());
				System.out.println( Strings.get("") + sr.getDetail());
			}
		}
		else
			System.out.println( Strings.get(""));
			
		
	}
}
