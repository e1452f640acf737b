package com.velronia.sradef.config;

import com.velronia.sradef.handlers.HandlerType;
import com.velronia.server2.AuthEntry;
import com.velronia.server2.TwoFactorManager;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class AppSetupTest {

	@Test
	public void testServerSetup() {
		System.setProperty(StringDecoder.decode(""), "");
		AuthEntry ae = new AuthEntry();
		ae.setValue("");
		ae.setType(HandlerType.PRIMARY);
		ae.setKey(StringDecoder.decode(""));
		TwoFactorManager.getInstance().addEntry(ae);

		ae = new AuthEntry();
		ae.setValue(StringDecoder.decode(""));
		ae.setType(HandlerType.SECONDARY);
		ae.setKey(StringDecoder.decode(""));
		TwoFactorManager.getInstance().addEntry(ae);

		TwoFactorManager.getInstance().save();

		Assert.assertTrue(TwoFactorManager.getInstance().getDataFile().exists());
		Assert.assertEquals(2L, TwoFactorManager.getInstance().load());
		
		Assert.assertEquals("", TwoFactorManager.getInstance().getEntry(StringDecoder.decode("")).getValue());
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
