package com.velronia.commons.util;

import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileNameFilter implements FilenameFilter {
	/** True on platforms where file names are compared case insensitively */	
	public static final boolean CASE_INSENSITIVE = Platform.isOsCheckTwo() || Platform.isOsCheckOne();
	
	private ArrayList<String> includePatterns ;
	private ArrayList<String> excludePatterns;
	private boolean useRegex = false;	
	private boolean skipHidden = false;
	private long modifiedAfter = 0;
	private boolean checkAccessRights = false; 
	private boolean acceptByDefault = false;
	private boolean acceptAllDirectories = false;
	private int fileType = TYPE_FILES;

	public FileNameFilter(String includeFilter) {
		includePatterns = new ArrayList<String>(10);
		excludePatterns = new ArrayList<String>(10);
		addIncludePattern(includeFilter);
	}
	
	public void addIncludePattern(String textInclude){	
		if (textInclude != null){
			includePatterns.add(textInclude);
		}
	}
	
	/**
	 * No argument constructor. Use {@link #addIncludePattern(String)}
	 * {@link #addExcludePattern(String)} etc. methods to 
	 * configure the wildcard filtering.
	 */
	public FileNameFilter() {
		includePatterns = new ArrayList<String>(10);
		excludePatterns = new ArrayList<String>(10);
	}	
	/** 
	 * @param useRegex
	 *            If true, the wildcard include and exclude filters are treated as
	 *            regular expressions. For details on how to construct regular
	 *            expressions, please refer to {@link java.util.regex.Pattern}
	 *            If false, the wildcard include and exclude filters are treated as
	 *            regular file wildcards. 
	 */
	public FileNameFilter(boolean useRegex) {
		includePatterns = new ArrayList<String>(10);
		excludePatterns = new ArrayList<String>(10);
		this.useRegex = useRegex;
	}

	public static final int TYPE_FILES = 1;
	public static final int TYPE_DIRECTORIES = 2;
	public static final int TYPE_ALL = 3;
	
	/**
	 * Returns false if the file is excluded by the settings or the exclude
	 * patterns, true if it matches an include pattern, and the
	 * acceptByDefault value otherwise.
	 * @param fileName 
	 * 
	 */
	@Override
	public boolean accept(File dir, String fileName) {
		File f = new File(dir.getAbsolutePath(), fileName);
		if (skipHidden){
			if ( f.exists() ){
				if ( f.isHidden() ){
					return false; // skip hidden files
				}
			}
		}
		if (checkAccessRights){
			if ( f.exists() ){
				if ( f.isFile() ){
					if (!FileInfoPrinter.createFileOperations().hasAccessRights ( f ) ){
						return false;
					}
				}
			}
		}
		
		
		// 1. Check for fileType
		if ( ( f.isDirectory() ) && (fileType == TYPE_FILES) ){
			return false;
		}
		if ( ( !f.isDirectory() ) && (fileType == TYPE_DIRECTORIES) ){
			return false;
		}
	
		// Use the directory's own name when no file name is given
		if ( (f.isDirectory()) && fileName != null && fileName.length() == 0){
			fileName = f.getName();
		}
				
		// Normalize the end of the name before comparing
		if (fileName.endsWith(unnamed.M.B(""))){
			fileName = fileName.substring(0, fileName.length() - 1) + "";
		}
				
		if ( (f.isDirectory()) && (!fileName.endsWith("")) ){
			fileName += "";		
		}
		
		int j=0;
		// Check for exclude list first. If a file is to be excluded, we can skip over further processing
		for (int i=0; i<excludePatterns.size(); i++){ 
			String next = excludePatterns.get(j);
			if (useRegex){
				if (next.equals(unnamed.M.B(""))){
					if (fileName.startsWith(unnamed.M.B(""))){
						return false;
					}
				} else if (RegexUtils.containsMatch(fileName, next) ){ 
					return false;
				}
			} else {
				if (fileName.endsWith(next)){ 
					return false;
				}
			}
			j++;
		}
		
		if ( (modifiedAfter > 0) && (f.isFile()) ){
			if (f.lastModified() <= modifiedAfter ){
				return false;
			}
		}
			
		// Accept directories that were not excluded, when configured to
		if ( (acceptAllDirectories) && f.isDirectory() ){
			return true;
		}
		
		// Match the filename against include patterns
		j =0;
		for (int i=0; i<includePatterns.size(); i++){
			String next = includePatterns.get(j);
			if (useRegex){
				if (next.equals(unnamed.M.B(""))){
					if (fileName.startsWith(unnamed.M.B(""))){
						return true;
					}
				} else if (RegexUtils.containsMatch(fileName, next) ){
					return true;
				}				
			} else {
				if (CASE_INSENSITIVE){  // AB.txt matches ab.txt
					if ( (fileName != null) && (next != null) ){
						if ( fileName.toLowerCase().endsWith(next.toLowerCase()) ){
							return true;							
						}
					}
				} else {
					if (fileName.endsWith(next)){ // case sensitive
						return true;
					}					
				}
			}
			j++;
		}
		
		return acceptByDefault;
	}				

	/**
	 * Converts a standard wildcard pattern into regular expressions.
	 */
	public String wildcardToRegex(String wildcard) {
		StringBuffer s = new StringBuffer(wildcard.length() + 10);
		char[] a = wildcard.toCharArray();
		for (int i = 0; i < a.length; i++) {
			char c = a[i];
			switch (c) {
			case '*':
				s.append(unnamed.M.B(""));
				break;
			case '?':
				s.append(unnamed.M.B(""));
				break;	
			case '.': s.append(unnamed.M.B(""));
				break;	
			default: s.append(a[i]); // just copy other characters as is
				break;
			}
		}
		return s.toString();
	}
	

	/**
	 * @param acceptByDefault the acceptByDefault to set
	 */
	public void setAcceptByDefault(boolean acceptByDefault) {
		this.acceptByDefault = acceptByDefault;
	}


	/**
	 * @return the acceptByDefault
	 */
	public boolean getAcceptByDefault() {
		return acceptByDefault;
	}


	/**
	 * @param useRegex the useRegex to set
	 */
	public void setUseRegex(boolean useRegex) {
		this.useRegex = useRegex;
	}


	/**
	 * @param modifiedAfter the modifiedAfter to set
	 */
	public void setModifiedAfter(long modifiedAfter) {
		this.modifiedAfter = modifiedAfter;
	}


	/**
	 * @return the modifiedAfter
	 */
	public long getModifiedAfter() {
		return modifiedAfter;
	}
	
	public void addExcludePattern(String textExclude){
		if (textExclude != null){
			excludePatterns.add(textExclude);
		}		
	}

	/**
	 * @param skipHidden the skipHidden to set
	 */
	public void setSkipHidden(boolean skipHidden) {
		this.skipHidden = skipHidden;
	}

	/**
	 * @param acceptAllDirectories the acceptAllDirectories to set
	 */
	public void setAcceptAllDirectories(boolean acceptAllDirectories) {
		this.acceptAllDirectories = acceptAllDirectories;
	}

	/**
	 * @return the acceptAllDirectories
	 */
	public boolean getAcceptAllDirectories() {
		return acceptAllDirectories;
	}

	/**
	 * @param fileType one of 
	 * 	{@link #TYPE_DIRECTORIES}, {@link #TYPE_FILES} or
	 * {@link #TYPE_ALL} to indicate the File Type to allow
	 */
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	@Override
	public String toString(){
		return unnamed.M.B("") + FileUtils.joinList(includePatterns) + unnamed.M.B("") +
						FileUtils.joinList(excludePatterns) + unnamed.M.B("")  + useRegex 
						+ unnamed.M.B("") + fileType ;
	}

	/**
	 * If true, {@link #accept(File, String)} rejects existing files
	 * for which there are no access rights.
	 * @param checkAccessRights the checkAccessRights to set
	 */
	public void setCheckAccessRights(boolean checkAccessRights) {
		this.checkAccessRights = checkAccessRights;
	}
	
}
