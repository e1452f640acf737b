/*
 * Acts as a test and also as the TextTransform handed to StyleEntry.transform. Each sample file's
 * bytes pass through it and the result is written beside the source under a suffixed name. The
 * result is then checked to contain the replacement, and the written file is deleted. apply and
 * applyFilter both delegate to applyPattern, which replaces every match of pattern and returns
 * null when pattern does not occur.
 */
package com.velronia.mail.test;


import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class ReplaceFilterTest extends TestCase implements TextTransform {
	
	String replacement;
	String pattern = "";

	@Override
	public String apply(String content) {
		return applyPattern(content);
		
	}

	// Replaces every match of the pattern, or returns null if it does not occur.
	private String applyPattern(String content) {
		
		if (content.indexOf(pattern) >= 0) {
			return content.replaceAll(pattern, replacement);
		}
		return null;
	}

	@Override
	public String applyFilter(String content) {
		return applyPattern(content);
	}

	public void testReplaceFiles() {
		runCase(new File(unnamed.D.k(""), unnamed.D.k("")));
		runCase(new File(unnamed.D.k(""), unnamed.D.k("")));
		runCase(new File(unnamed.D.k(""), unnamed.D.k("")));
		runCase(new File(unnamed.D.k(""), unnamed.D.k("")));
	}

	public ReplaceFilterTest() {
		super();
		replacement = "";
	}

	private void runCase(File sourceFile) {

		File targetFile = new File(sourceFile.getAbsolutePath() + unnamed.D.k(""));
		// A target left from an earlier run is removed first, so the write below starts without
		// old output.
		if (targetFile.exists()) targetFile.delete();
		
		StyleEntry style = new StyleEntry();
		
		try {
			byte[] result;
			// transform receives this test as the transform and null as its third argument; a null
			// result fails the case.
			assertNotNull(result = style.transform(FileUtil2.readBytes(sourceFile), this, null));
			
			// Now write the file out
			FileUtil2.writeBytes(targetFile, result);
			assertTrue(new String(result).indexOf(replacement) >= 0);
			
			targetFile.delete();
		} catch (IOException e) {
			// An IOException is only printed, so the case does not fail and the remaining files
			// still run.
			e.printStackTrace();
		}
	}

}
