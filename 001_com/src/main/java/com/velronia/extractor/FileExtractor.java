/*
 * Appends the full text of one content file, located in the unpacked temp directory, to the shared
 * buffer so that TextExtractor.extract can normalize it. Failures set a status on the
 * ExtractResult and return false.
 */
package com.velronia.extractor;


import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class FileExtractor extends TextExtractor {

	@Override
	protected boolean extractText(File tempDir, StringBuffer sb, ExtractResult er) {
		File contentFile = FileUtil2.findFile(tempDir, StringDecoder.decode(""), false);
		// A null from findFile means nothing matched, and this is reported as FAILED.
		if(contentFile == null) {
			er.setErrorMessage(StringDecoder.decode(""));
			er.setStatus(ExtractStatus.FAILED);
			return false;	//failure already noted
		}
		
		try {
			String content = FileUtils.readFileAsString(contentFile);
			sb.append(content);
			return true;	//success
		}catch(IOException ie) {
			// Unlike the directory case, this message names the file that could not be read.
			er.setErrorMessage(StringDecoder.decode("") + contentFile);
			er.setStatus(ExtractStatus.READ_FAILED);
			return false;	//failure
		}
	}

}
