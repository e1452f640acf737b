/*
 * Concatenates the text of every file that FileUtil2.collectFiles finds in the unpacked temp
 * directory into the shared buffer. TextExtractor.extract then normalizes that buffer. Any failure
 * is recorded as a status on the ExtractResult, and the method returns false.
 */
package com.velronia.extractor;


import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class DirectoryExtractor extends TextExtractor {

	@Override
	protected boolean extractText(File tempDir, StringBuffer sb, ExtractResult er) {
		//process the directory 
		List<File> files = new ArrayList<File>();
		int fileCount = FileUtil2.collectFiles(tempDir, StringDecoder.decode(""), true, files);
		// A zero count means no file matched, so the extraction is reported as FAILED.
		if(fileCount == 0) {
			er.setErrorMessage(StringDecoder.decode(""));
			er.setStatus(ExtractStatus.FAILED);
			return false;	//failure already noted										
		}

		for(File file:files) {
			try {
				String content = FileUtils.readFileAsString(file);
				// A CRLF after each file keeps the text of adjacent files apart before whitespace
				// is collapsed.
				sb.append(content).append("\r\n");
			}catch(IOException ie) {
				// The first unreadable file aborts everything, and this message names the
				// directory rather than the file.
				er.setErrorMessage(StringDecoder.decode("") + tempDir);
				er.setStatus(ExtractStatus.READ_FAILED);
				return false;	//failure
			}
		}
		
		return true;	//success
	}

}
