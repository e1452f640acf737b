package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public abstract class TextExtractor {

	/**
	 * Extract text from supplied file into the supplied buffer. For failures, the failure reason will be set 
	 * in the ExtractionResult instead.
	 * 
	 * @param file
	 * @return 
	 */
	protected abstract boolean extractText(File file, StringBuffer textStr, ExtractionResult result);
	
	/**
	 * Extracts the text from the supplied file. Pushes this file to the temporary directory, so the original file 
	 * is not impacted. Returns the cleaned text on success, and the appropriate failure code on failures.
	 * 
	 * Classes implementing this method must implement extractText()
	 * 
	 * @param file
	 * @return
	 */
	public ExtractionResult extract(File file) {
		ExtractionResult result = new ExtractionResult();
		
		if(!file.exists()) {
			result.setFailureReason(ExtractionResult.FailureReason.frFileNotFound);
			result.setMessage(StringDecoder.decode("") + file);
			return result;
		}
		
		// Create a temporary directory where the archive can be extracted
		File tmpFile = new File(TempFileManager.getInstance().getTempDir(), FileUtils.randomString(8) + "" + System.currentTimeMillis());
		try {
			
			try {
				// Extract the entire archive to temporary directory
				if(ArchiveUtil.extractArchive(file.getAbsolutePath(), tmpFile.getAbsolutePath()) == 0) {
					result.setMessage(StringDecoder.decode(""));
					result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
					return result;
				}
			} catch (VelroniaException e) {
				result.setMessage(StringDecoder.decode("") + e.getMessage());
				result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
				return result;
			}
			
			// At this point tmp directory contains all the extracted files
			// Start with an empty buffer
			StringBuffer text = new StringBuffer();
			if(!extractText(tmpFile, text, result)) {
				return result;
			}
			
			// Try final clean up on text
			text = new StringBuffer(FileUtil2.collapseWhitespace(text.toString(), false, true));
			String str = FileUtil2.normalizeWhitespace(text.toString());
			
			// Undo XML escaping, for example &amp;#8230; gets replaced by &#8230;
			str = StringEscapeUtils.unescapeXml(str);
			
			result.setSuccess(true);
			result.setText(str);
			
			FileUtil2.deleteRecursively(tmpFile);
			return result;
			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + t.getMessage());
			result.setMessage(StringDecoder.decode("") + t.getMessage());
			result.setFailureReason(ExtractionResult.FailureReason.frGenericException);
			return result;
		} finally {
			// Clean up the temporary directory
			FileUtil2.deleteRecursively(tmpFile);
		}
	}
	
	/**
	 * Instantiates the right extractor based on the ending of the file name (not on content). Not the most 
	 * accurate way to pick an extractor, but good enough. If file does not match any of the endings, a null 
	 * is returned.
	 * 
	 * @param str
	 * @return
	 */
	public static TextExtractor forFileName(String str) {
		if(str.toLowerCase().endsWith(StringDecoder.decode(""))) {
			return new FileTextExtractor();
		} else if(str.toLowerCase().endsWith(StringDecoder.decode(""))) {
			return new ArchiveTextExtractor();
		}
		return null;
	}
}
