/*
 * Exercises the configured providers against a temp file holding TcpClient.buildToken(). It uses
 * the shared AntiVirusConfig singleton, so the outcome depends on the config file in the server
 * home directory. It expects exactly three providers, with the single-file and ClamAV types
 * present. Enabled providers must report the file as infected; disabled ones only print a message,
 * so the test passes without any scanner running.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.util.FileUtils;
import com.velronia.util.TcpClient;
import com.velronia.util.TempFileManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class AntiVirusTest {
	
	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testScan() {
		List<AvProvider> list = AntiVirusConfig.getInstance().getProviders();
		// Three matches the defaults written when no config file exists.
		Assert.assertEquals(3, list.size());
		
		File eiccar = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File temp = TempFileManager.getInstance().createDefaultTempFile();
		FileUtils.write(temp, TcpClient.buildToken());
		
		AvProvider p = AntiVirusConfig.getInstance().getProviderByType(AntiVirusConfig.TYPE_SINGLE_FILE);
		Assert.assertNotNull(p);
		if (p.isEnabled()) {
			if (temp.exists()) {
				ScanResult result = p.scan(temp);
				Assert.assertTrue(result.isInfected());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(result.getReport()).toString());
			}
		} else {
			System.out.println(StringDecoder.decode(""));
		}
		
		p = AntiVirusConfig.getInstance().getProviderByType(AntiVirusConfig.TYPE_CLAMAV);
		Assert.assertNotNull(p);
		if (p.isEnabled()) {
			if (temp.exists()) {
				ScanResult result = p.scan(temp);
				Assert.assertTrue(result.isInfected());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(result.getReport()).toString());
			}
		} else {
			System.out.println(StringDecoder.decode(""));
		}

	}
	
	@Before
	public void setUp() throws Exception {
	}

}
