package com.velronia.extractor;

import com.velronia.util.ArchiveUtil;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.logging.Logger2;
import com.velronia.core.exceptions.ProcessingException;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public abstract class TextExtractor {

	/** Extracts text from a file */
	protected abstract boolean extractText(File file, StringBuffer sb, ExtractResult er);
	
	/** Identify and return the correct text extractor */
	public static TextExtractor forExtension(String extension) {
		
		if(extension.toLowerCase().endsWith(StringDecoder.decode("")))
			return new FileExtractor();
		
		if(extension.toLowerCase().endsWith(StringDecoder.decode("")))
			return new DirectoryExtractor();
		
		//unsupported extension for text extraction
		return null;
	}
	
	
	/** Extract and returns the text from the supplied file */
	public ExtractResult extract(File file) {
		
		ExtractResult er = new ExtractResult();
		
		//input
		if(!file.exists()) {
			er.setStatus(ExtractStatus.FILE_NOT_FOUND);
			er.setErrorMessage(StringDecoder.decode("") + file);
			return er;
		}
		
		//the file is extracted in a temp file system
		File txtDir = new File(TempFileManager.getInstance().getTempDir(), FileUtils.randomString(8) + "" + System.currentTimeMillis());
		
		try {
			//extract and cleanup
			int len = -1;
			try {
				len = ArchiveUtil.extractArchive(file.getAbsolutePath(), txtDir.getAbsolutePath());
				if(len == 0) {
					er.setErrorMessage(StringDecoder.decode(""));
					er.setStatus(ExtractStatus.FAILED);
					return er;
				}
			}catch(ProcessingException pe) {
				er.setErrorMessage(StringDecoder.decode("") + pe.getMessage());
				er.setStatus(ExtractStatus.FAILED);
				return er;
			}
			
			StringBuffer sb = new StringBuffer();
			if(!extractText(txtDir, sb, er))
				return er;
			
			//normalize the extracted text
			String target 	= FileUtils.cleanText(sb.toString(), false, true);
			target 			= FileUtils.collapseWhitespace(target);
			
			//output
			target = StringEscapeUtils.unescapeXml(target);
			
			er.setSuccess(true);
			er.setText(target);
			FileUtils.deleteFile(txtDir);

			return er;
			
		}catch(Throwable t) {
			Logger2.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + t.getMessage());
			er.setErrorMessage(StringDecoder.decode("") + t.getMessage());
			er.setStatus(ExtractStatus.EXCEPTION);
			return er;
		}finally{
			//delete the temp folder
			FileUtils.deleteFile(txtDir);
		}
	}

}
