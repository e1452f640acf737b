/*
 * JUnit test that runs stored raw messages through MailBodyRewriter, with this class as the
 * TextCodec. Both encode and decode replace searchText with replacementText. Each rewritten
 * message is written beside its source, checked for the replacement text and then deleted.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileReplaceTest extends TestCase implements TextCodec {

	/**
	 * replaceText passes this to String.replaceAll, so regex metacharacters in it are not literal.
	 */
	String searchText = "";
	String replacementText= "";
	
	public void testReplace() {
		
		replaceInFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		replaceInFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		replaceInFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		replaceInFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
	}
	
	private void replaceInFile(File src){

		// The output path is the source's absolute path plus a suffix, and any old copy is deleted
		// first.
		File dest = new File(src.getAbsolutePath() + StringDecoder.decode(""));
		if ( dest.exists()){
			dest.delete();
		}
		MailBodyRewriter r = new MailBodyRewriter();
		try {
			byte data[];
			// The rewrite result must be non-null before it is written out.
			assertNotNull(data = r.rewriteRawMessage(FileUtil2.readFileBytes(src),this, null));
			// Bytes are turned into text with the platform default charset for the containment
			// check.
			String str = new String(data);
			FileUtil2.writeBytes(dest, data);
			assertTrue(str.indexOf(replacementText) >= 0);
			dest.delete();
			
		} catch (IOException e) {
			// IOException is only printed, so an unreadable source does not fail the test.
			e.printStackTrace();
		}
	}
	
	
	@Override
	public String decode(String message) {
		return replaceText(message);
	}
	private String replaceText(String line){
		String ret = null;
		// A line without searchText gives null, not the unchanged line.
		if (line.indexOf(searchText) >= 0){
			ret = line.replaceAll(searchText, replacementText);
		}
		return ret;
	}
	
	@Override
	public String encode(String message) {
		return replaceText(message);
	}
}
