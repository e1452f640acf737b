/*
 * Adds an email and an SMS two-factor record to the shared TwoFactorAuthManager, saves it, and
 * then checks the result. It expects the storage file to exist, load to report 2, and one stored
 * record to keep its data. Save must run before the file check and before load.
 */
package com.velronia.sradef.config;

import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class AppSetupTest {

	@Test
	public void testServerSetup() {
		System.setProperty(StringDecoder.decode(""), "");
		TFARecord ae = new TFARecord();
		ae.setTfaData("");
		ae.setTfaType(TFARecord.TFAType.tfaEmail);
		ae.setUserId(StringDecoder.decode(""));
		TwoFactorAuthManager.getInstance().addRecord(ae);

		ae = new TFARecord();
		ae.setTfaData(StringDecoder.decode(""));
		ae.setTfaType(TFARecord.TFAType.tfaSms);
		ae.setUserId(StringDecoder.decode(""));
		TwoFactorAuthManager.getInstance().addRecord(ae);

		TwoFactorAuthManager.getInstance().save();

		Assert.assertTrue(TwoFactorAuthManager.getInstance().getStorageFile().exists());
		// Load must return 2L, the same number as the two records added above.
		Assert.assertEquals(2L, TwoFactorAuthManager.getInstance().load());
		
		Assert.assertEquals("", TwoFactorAuthManager.getInstance().getRecord(StringDecoder.decode("")).getTfaData());
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
