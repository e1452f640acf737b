/*
 * Exercises MailSplitter against message files on disk. testCopyAndVerify writes a seed file if it
 * is missing, copies it over a freshly deleted target, then asks MailSplitter to insert text after
 * the header and checks the target's growth. processMessage parses one stored message and runs two
 * transforms: a pass-through that the test expects to report false, then an HTML attribute rewrite
 * expected to report true. The rewritten message is saved next to the source under a suffixed
 * name, and testMessages runs this for four files.
 */
package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailUtil;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.HtmlAttributeRewriter;
import com.velronia.util.StringTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

/**
 * Test EML conversion tool
 */
public class EmlConversionTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testCopyAndVerify() {
		String s = unnamed.StringDecoder.decode("");		
		File f = new File(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		File f0 = new File(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		
		if(!f0.exists()) {
			// The seed is written only when absent, so an existing seed file is reused unchanged.
			FileUtil2.writeText(f0, s);
		}
		
		// Deleting the target first makes the copy start from nothing rather than from a previous
		// run's output.
		if(f.exists()) {
			f.delete();
		}
		
		try {
			FileUtil2.copyFile(f0, f);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// Length right after the copy is the baseline; the assertion below expects exactly this
		// plus the inserted text's character count.
		long newLen = f.length();
		String s2 = unnamed.StringDecoder.decode("");
		long newLen2 = s2.length();
		
		MailSplitter d = new MailSplitter(); 
		try {
			// When the insert reports false, or throws VelroniaException, nothing is asserted and
			// the test passes.
			if(!d.insertAfterHeader(f, s2)){
				
			}
			else {
				assertTrue(unnamed.StringDecoder.decode(""), f.length() == newLen+newLen2);
			}
		} 
		catch (VelroniaException e) {
			
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	private void processMessage(String pFileName) {
		File f = new File(unnamed.StringDecoder.decode(""), pFileName);
		assertTrue(f.exists());
		
		
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			
			MailSplitter splitter = new MailSplitter();

			MimeMessage message = splitter.parseMessage(is);
			
			// Both parts are returned unchanged, and the test expects this transform to report
			// false.
			boolean b1 = splitter.transformMessage(message, new TextTransformer() {

				@Override
				public String transformHtml(String pContent) {
					return pContent;
				}

				@Override
				public String transformPlainText(String pContent) {
					return pContent;
				}
				
			});
			
			
			is.close();
			
			assertFalse(b1);


			// Test HTMl transforms
			StringTransformer xform = new StringTransformer() {

				// Null becomes an empty string. Values not starting with either prefix are kept,
				// values Java cannot parse as a URL are logged and kept, and the rest are replaced
				// by one fixed string.
				@Override
				public String transform(String pText) {
					if(pText == null) return "";
					if(!pText.toLowerCase().startsWith(unnamed.StringDecoder.decode("")) && 
					   !pText.toLowerCase().startsWith(unnamed.StringDecoder.decode(""))) {
						return pText;
					}

					try {
						new URL(pText); // If this is a protocol that Java does not understand, an exception will be thrown.
					}
					catch(java.net.MalformedURLException xx) {
						System.out.println(unnamed.StringDecoder.decode("") + xx.getMessage());
						return pText;
					}
					
					return unnamed.StringDecoder.decode("");
				}
				
			};
			boolean b2 = splitter.transformMessage(message, new TextTransformer() {

				@Override
				public String transformHtml(String pContent) {

					String html = new HtmlAttributeRewriter().rewriteAttributes(pContent, xform);

					return html;
				}

				@Override
				public String transformPlainText(String pContent) {
					return pContent;
				}
				
			});
			assertTrue(b2);
			
			MailUtil.saveMessage(message, new File(unnamed.StringDecoder.decode(""), pFileName+unnamed.StringDecoder.decode("")));
			
			
			return;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}



	public void testMessages() {
		processMessage(unnamed.StringDecoder.decode(""));
		processMessage(unnamed.StringDecoder.decode(""));
		processMessage(unnamed.StringDecoder.decode(""));
		processMessage(unnamed.StringDecoder.decode(""));
	}	

}
