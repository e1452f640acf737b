package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TextFileRewriter;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.SiteQuery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class SiteCopier {

	/**
	 * Copy the source file to the destination, unless the destination exists and
	 * overwrite is false
	 */
	protected void copyFileIfNeeded(File src, File dstFile, boolean overwrite) throws IOException {

		if (dstFile.exists() && overwrite) {
			FileUtil2.copyFile(src, dstFile);
		} 
		else if (!dstFile.exists()) {
			FileUtil2.copyFile(src, dstFile);
		}

	}

	
	/**
	 * Copy the folders of all sites in the query
	 * @throws IOException 
	 */
	public void copySitesFrom (SiteQuery qrySite) throws IOException {
		
		int cnt = qrySite.size();
		for (int i=0; i < cnt; i++) {
			ExSITE site = qrySite.getCurrent();
			
			copySiteFolder(site);
			
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(site.getDIRNAME()).toString());
			qrySite.moveToNext();
		}
	}

	
	/**
	 * Copy the listed files into the folder of a site
	 * 
	 * @param siteFolderName	The folder name of the site
	 * @throws IOException
	 */
	protected void copyFolder (String siteFolderName) throws IOException {
		
		if (!siteFolderName.endsWith("")) {
			siteFolderName = new StringBuilder(String.valueOf(siteFolderName)).append("").toString();
		}
		
		String srcRoot = "";
		
		String targetPath = new StringBuilder(StringDecoder.decode("")).append(siteFolderName).toString();
		File target = new File (targetPath);
		if (!target.exists()) {
			target.mkdirs();
		}


		// Copy each file if needed 
		List<String> fileList = new ArrayList<String>(20);		
		FileUtil2.readLines((Collection<String>) fileList, new File(StringDecoder.decode("")));
		
		
		// Load the replacement properties of the folder, if present
		Properties folderProperties = null;
		File f = new File (targetPath, StringDecoder.decode(""));
		if (f.exists()) {
			folderProperties = FileUtil2.loadProperties(f);
		}
		
		for (int i=0; i < fileList.size(); i++) {
			Tokenizer tok = new Tokenizer (fileList.get(i), "");
			if (tok.countTokens() == 3) {
				File dst = new File (new StringBuilder(String.valueOf(targetPath)).append(tok.getToken(1)).toString());
				copyFileIfNeeded (new File (new StringBuilder(String.valueOf(srcRoot)).append(tok.getToken(0)).toString()), dst, Boolean.parseBoolean(tok.getToken(2)));
				
				// Apply the folder properties to the copied file
				if (folderProperties != null && Boolean.parseBoolean(tok.getToken(2))) {
					TextFileRewriter tfr = new TextFileRewriter();
					try {
						tfr.replaceHtmlAttributes(dst, folderProperties);
					} catch (IOException e) {
						LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(dst.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
					}
				}
			}
		}
	}
	
	
	public void copySiteFolder (ExSITE site) throws IOException {
		copyFolder (site.getDIRNAME());
		
	}

	
}
