/*
 * JUnit test for CertStore persistence. It seeds three records and saves them, but only when the
 * store file does not exist yet. It then loads the records into a list and checks their count and
 * the fields of the first one.
 */
package com.velronia.sradef.backup;

import com.velronia.server.WebAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RecordListTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testLoadRecords() {
		// Seeding is skipped when the store file already exists, so the test then depends on that
		// file holding exactly three matching records.
		if (!CertStore.getStoreFile().exists()){
			CertStore.getInstance().addRecord(StringDecoder.decode("")
					, StringDecoder.decode("")
					, ""
					, StringDecoder.decode(""));
			CertStore.getInstance().addRecord(StringDecoder.decode("")
					, StringDecoder.decode("")
					, ""
					, StringDecoder.decode(""));
			CertStore.getInstance().addRecord(StringDecoder.decode("")
					, StringDecoder.decode("")
					, ""
					, StringDecoder.decode(""));
			
			// Saving writes the three seeded records to the store file, so later runs skip seeding
			// and read the same file.
			CertStore.getInstance().save();
		}
		
		List<WebAppInfo> recs = new ArrayList<WebAppInfo>();
		// loadRecords fills the list passed in rather than returning a new one.
		CertStore.getInstance().loadRecords(recs);
		
		Assert.assertEquals(3, recs.size());
		// The checks below cover only the first entry in load order.
		WebAppInfo rec = recs.get(0);
		Assert.assertEquals(StringDecoder.decode(""), rec.getUrl());
		Assert.assertEquals(StringDecoder.decode(""), rec.getDisplayName());
		Assert.assertEquals("", rec.getDescription());
		Assert.assertEquals(StringDecoder.decode(""), rec.getPath());
	}

}
