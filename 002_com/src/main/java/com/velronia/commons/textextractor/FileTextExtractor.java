package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class FileTextExtractor extends TextExtractor {

	/**
	 * Picks the single file to read from the supplied location and appends its content to the buffer.
	 */
	protected boolean extractText(File file, StringBuffer text, ExtractionResult result) {
		file = FileUtil2.findFile(file, StringDecoder.decode(""), false);
		if(file == null) {
			result.setMessage(StringDecoder.decode(""));
			result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}
		
		// Read the file
		try {
			String str = FileUtils.readFileAsString(file);
			text.append(str);
		} catch (IOException e) {
			result.setMessage(StringDecoder.decode("") + file);
			result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
		
		return true;
	}
}
