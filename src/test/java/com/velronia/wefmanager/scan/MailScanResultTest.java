/*
 * Fills a MailScanner.ScanResult's attached file list and compares the names that getFileNames
 * returns with and without HTML escaping.
 */
package com.velronia.wefmanager.scan;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The attachment names that the mail scanner puts into the report of a scanned mail: HTML-escaped for the report,
 * as sent otherwise. (MailScanner itself stops at FileUtils' initialiser; its result class is reached directly.)
 */
public class MailScanResultTest {

	@Test
	public void attachmentNamesAreEscapedForTheReport() {
		MailScanner.ScanResult result = new MailScanner.ScanResult();
		// Only the file name is reported, not the /tmp/scan directory. The name holds angle
		// brackets, and the next one an ampersand.
		result.attachedFiles.add(new File("/tmp/scan/<img src=x onerror=alert(1)>.pdf"));
		result.attachedFiles.add(new File("/tmp/scan/Q&A.txt"));

		// With true, <, > and & become &lt;, &gt; and &amp;. With false, the names come back as
		// given.
		assertEquals(Arrays.asList("&lt;img src=x onerror=alert(1)&gt;.pdf", "Q&amp;A.txt"), result.getFileNames(true));
		assertEquals(Arrays.asList("<img src=x onerror=alert(1)>.pdf", "Q&A.txt"), result.getFileNames(false));
	}
}
