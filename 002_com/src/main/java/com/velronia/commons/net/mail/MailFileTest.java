/*
 * JUnit 3 tests that run sample mail files through EmailAttachmentParser. Each message is parsed
 * and passed once through identity filters, which must report no change. It then goes through a
 * filter whose plain-text handler rewrites URL-like attribute values with HtmlAttributeRewriter,
 * which must report a change, and the result is saved beside the sample. A second test copies a
 * footer file and checks that inserting text after a marker grows the file by the inserted text's
 * length.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.HtmlAttributeRewriter;
import com.velronia.commons.util.StringConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.CryptoUtil;

public class MailFileTest extends TestCase {

	/**
	 * Each call checks one sample message from the same directory; a missing file fails on the
	 * existence assertion.
	 */
	public void testSampleFiles() {
		checkMessageFile(CryptoUtil.B(""));
		checkMessageFile(CryptoUtil.B(""));
		checkMessageFile(CryptoUtil.B(""));
		checkMessageFile(CryptoUtil.B(""));
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testAppendFooter() {
		String footer = CryptoUtil.B("");
		
		File fTarget = new File (CryptoUtil.B(""), CryptoUtil.B(""));
		File fSource = new File (CryptoUtil.B(""), CryptoUtil.B(""));
		// The source footer is written only when absent, so later runs reuse whatever file is
		// already there.
		if (fSource.exists() == false) {
			FileUtil2.writeText (fSource, footer);
		}
		
		File fActualTarget;
		// Deleting the old target first lets copyFile start from the source, so size1 measures the
		// file before any insertion.
		if (fTarget.exists()) {
			fTarget.delete();
		}

		try {
			FileUtil2.copyFile(fSource, fTarget);
			fActualTarget = fTarget;
		} catch (IOException e) {
			fActualTarget = fTarget;
			e.printStackTrace();
		}

		long size1 = fActualTarget.length();

		EmailAttachmentParser ap = new EmailAttachmentParser();
		String insertText = CryptoUtil.B("");
		long appendLength = insertText.length();

		try {
			// The size assertion runs only when insertAfterMarker reports an insertion; a false
			// result or a VelroniaException leaves the test passing.
			if (ap.insertAfterMarker(fActualTarget, insertText)) {
				assertTrue(CryptoUtil.B(""), 
						fActualTarget.length() == (appendLength + size1)
						);
			}
		} catch (VelroniaException e) {
			// ignored
		}
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Assertion failures still fail the test, since they are not Exceptions; any other exception
	 * is only printed.
	 */
	private void checkMessageFile(String msgFile) {
		File fMessage = new File(CryptoUtil.B(""), msgFile);
		assertTrue(fMessage.exists());
		try {
			InputStream is = new FileInputStream(fMessage);
			EmailAttachmentParser ap = new EmailAttachmentParser();
			MimeMessage mimeMessage = ap.parseMessage(is);
			boolean changed = ap.rewriteMessageText(mimeMessage, new MailTextFilter() {
				@Override
				public String filterHtml(String input) {
					return input;
				}
				@Override
				public String filterText(String input) {
					return input;
				}
			});
			is.close();
			assertFalse(changed);

			/*
			 * Now start making changes to the message
			 */
			StringConverter converter = new StringConverter() {
				@Override
				public String convert(String txt) {
					// Null values become empty strings, and values not starting with either prefix
					// come back unchanged.
					if (txt == null) {
						return "";
					}
					if (txt.toLowerCase().startsWith(CryptoUtil.B("")) == false && 
						txt.toLowerCase().startsWith(CryptoUtil.B("")) == false) {
						return txt;
					}
					// Constructing a URL only checks its syntax. A malformed value is logged and
					// kept as is, while a well-formed one is replaced by a fixed string.
					try {
						new URL (txt);
					} catch (MalformedURLException malformedURLException) {
						System.out.println (CryptoUtil.B("") + malformedURLException.getMessage());
						return txt;
					}
					return CryptoUtil.B("");
				}
			};
			changed = ap.rewriteMessageText(mimeMessage, new MailTextFilter() {
				@Override
				public String filterHtml(String input) {
					return input;
				}
				@Override
				public String filterText(String input) {
					// Only the plain-text part is rewritten here; HTML passes through the other
					// handler untouched.
					HtmlAttributeRewriter rewriter = new HtmlAttributeRewriter();
					return rewriter.rewrite (input, converter);
				}
			});
			assertTrue(changed);
			MailUtil.saveMessage(mimeMessage, 
					new File (CryptoUtil.B(""), msgFile + CryptoUtil.B("")));
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

}
