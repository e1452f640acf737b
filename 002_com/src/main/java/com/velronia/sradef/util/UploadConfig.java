/*
 * JUnit test of SslCertStore: when its config file is missing, three certificate entries are added
 * and saved, then the copied entries must number three and the first, read as a UrlMapping, must
 * match the expected title, label, path and message. Entries are created only when the file is
 * absent, so a file left by an earlier run decides what the assertions see.
 */
package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import com.velronia.server.UrlMapping;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UploadConfig  {

	@Test
	public void testLoadsThreeEntries() {
		// Create three entries if the config file does not exist yet
		if ( !SslCertStore.getConfigFile().exists() ) {
			// The third argument is the same literal that the getPath assertion later compares
			// against.
			SslCertStore.getInstance().addCertificate(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""));
			SslCertStore.getInstance().addCertificate(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""));
			SslCertStore.getInstance().addCertificate(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""));
			SslCertStore.getInstance().saveConfig();
		}
		
		// copyCertificatesTo fills this raw list, and its first element is cast to UrlMapping.
		List list = new ArrayList();
		SslCertStore.getInstance().copyCertificatesTo(list);
		
		Assert.assertEquals(3, list.size() );
		UrlMapping m = (UrlMapping) list.get(0);
		Assert.assertEquals(StringDecoder.decode(""), m.getTitle());
		Assert.assertEquals(StringDecoder.decode(""), m.getLabel());
		Assert.assertEquals("", m.getPath());
		Assert.assertEquals(StringDecoder.decode(""), m.getMessage());
	}

	/**
	 * Both hooks are empty, so the store's state and its file carry over between runs.
	 */
	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}
