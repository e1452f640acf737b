/*
 * Reads the content of every file that FileUtils.collectFiles gathers under the supplied location
 * into the buffer. It fails with an invalid-format reason when no file is found, and with an I/O
 * reason when a read throws.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ArchiveTextExtractor extends TextExtractor {

	protected boolean extractText(File file, StringBuffer text, ExtractionResult result) {
		List<File> files = new ArrayList<File>();
		if(FileUtils.collectFiles(file, StringDecoder.decode(""), true, files) == 0) {
			result.setMessage(StringDecoder.decode(""));
			result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}
		
		// Concatenate all the files
		try {
			for (File f: files) {
				// Each file's content is followed by CRLF, so files holding "a" and "b" give
				// "a\r\nb\r\n".
				text.append(FileUtils.readFileAsString(f)).append("\r\n");
			}
		} catch (IOException e) {
			// Text appended before the failing read stays in the buffer.
			result.setMessage(StringDecoder.decode("") + file);
			result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
		
		return true;
	}
}
