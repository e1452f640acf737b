package com.velronia.util;

import com.velronia.file.util.FileInfoReporter;
import com.velronia.core.util.text.HeaderTokenizer;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class PatternFileFilter implements FilenameFilter {
	private ArrayList<String> includePatterns = new ArrayList<>(10);
	public static final boolean caseInsensitive = OperatingSystem.isWindows() || OperatingSystem.isMac();
	private boolean skipHidden = false;
	private boolean checkContent = false;
	private int fileType = 1; // 1 = Files only, 2 = Directories Only, 3 = Allow Both

	private ArrayList<String> excludePatterns = new ArrayList<>(10);
	private long modifiedAfter = 0;
	private boolean acceptByDefault = false;
	private boolean acceptDirectories = false;

	private boolean wildcardMatching = false;

	public static final int FILES_ONLY = 1;
	public static final int DIRECTORIES_ONLY = 2;
	public static final int BOTH_TYPES = 3;

	@Override
	public boolean accept(File folder, String fileName) {
		File file = new File(folder.getAbsolutePath(), fileName);
		if (skipHidden && file.exists() && file.isHidden()) {
			return false;
		}

		if (checkContent && file.exists() && file.isFile() && !FileInfoReporter.createOperations().hasValidContent(file)) {
			return false;
		}

		if (file.isDirectory() && fileType == FILES_ONLY) {
			// So we need files only but this object represents a directory
			return false;
		}

		if (!file.isDirectory() && fileType == DIRECTORIES_ONLY) {
			// So we need directories only but this object represents a file
			return false;
		}

		if (file.isDirectory() && fileName != null && fileName.length() == 0) {
			fileName = file.getName();
		}

		if (fileName.endsWith(StringDecoder.decode(""))) {
			fileName = fileName.substring(0, fileName.length() - 1) + "";
		}

		if (file.isDirectory() && !fileName.endsWith("")) {
			fileName += "";
		}
		
		// Verify if the item falls within the exclude patterns
		for (int i = 0; i < this.excludePatterns.size(); i++) {
			String pattern = this.excludePatterns.get(i);
			if (this.wildcardMatching) {
				if (pattern.equals(StringDecoder.decode(""))) {
					if (fileName.startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else if (HeaderTokenizer.matches(fileName, pattern)) {
					return false;
				}
			} else {
				if (fileName.endsWith(pattern)) {
					return false;
				}
			}

		}

		// Check modification time
		// If not modified after the specified time, then return false
		if (modifiedAfter > 0) {
			if (file.isFile()) {
				if (file.lastModified() <= modifiedAfter) {
					return false;
				}
			}
		}

		if (acceptDirectories && file.isDirectory()) {
			return true;
		}

		for (int i = 0; i < this.includePatterns.size(); i++) {
			String extn = this.includePatterns.get(i);
			if (this.wildcardMatching) {
				if (extn.equals(StringDecoder.decode(""))) {
					if (fileName.startsWith(StringDecoder.decode(""))) {
						return true;
					}
				} else if (HeaderTokenizer.matches(fileName, extn)) {
					return true;
				}
			} else {
				if (PatternFileFilter.caseInsensitive && fileName != null && extn != null) {
					if (fileName.toLowerCase().endsWith(extn.toLowerCase())) {
						return true;
					}
				} else {
					if (fileName.endsWith(extn)) {
						return true;
					}
				}
			}
		}

		return this.acceptByDefault;
	}

	/**
	 * @param extn
	 */
	public PatternFileFilter(String extn) {
		addInclude(extn);
	}

	public PatternFileFilter() {
	}

	public PatternFileFilter(boolean globType) {
		this.wildcardMatching = globType;
	}

	public void setFileType(int type) {
		fileType = type;
	}

	/** 
	 * Should we use wildcard matching? If true, then names are matched with wildcards
	 * @param wildcardMatching
	 */
	public void setWildcardMatching(boolean wildcardMatching) {
		this.wildcardMatching = wildcardMatching;
	}

	public boolean isAcceptByDefault() {
		return this.acceptByDefault;
	}

	public void setAcceptByDefault(boolean val) {
		this.acceptByDefault = val;
	}

	@Override
	public String toString() {
		return (StringDecoder.decode("") + FileUtils.listToString(this.includePatterns) +
				StringDecoder.decode("") + FileUtils.listToString(this.excludePatterns) +
				StringDecoder.decode("") + this.wildcardMatching +
				StringDecoder.decode("") + this.fileType
			);
	}

	/**
	 * Adds a pattern to be excluded
	 * @param extn - Extension of the file to exclude
	 */
	public void addExclude(String extn) {
		if (extn != null) {
			this.excludePatterns.add(extn);
		}
	}

	/**
	 * Sets whether the content of an existing file is checked before it is accepted.
	 * @param arg Boolean
	 */
	public void setCheckContent(boolean arg) {
		this.checkContent = arg;
	}

	public boolean isAcceptDirectories() {
		return this.acceptDirectories;
	}

	public void addInclude(String extn) {
		if (extn != null) {
			this.includePatterns.add(extn);
		}
	}

	public void setSkipHidden(boolean flag) {
		this.skipHidden = flag;

	}

	/**
	 * @param acceptDirectories the acceptDirectories to set
	 */
	public void setAcceptDirectories(boolean acceptDirectories) {
		this.acceptDirectories = acceptDirectories;
	}

	/**
	 * Specify the timestamp in milliseconds. Files modified after this
	 * timestamp will be included.
	 * @param timestamp
	 */
	public void setModifiedAfter(long timestamp) {
		this.modifiedAfter = timestamp;
	}

	/**
	 * Returns the cutting time set in the filter. Filter returns true for files modified after this time
	 * @return long modified after in milliseconds
	 */
	public long getModifiedAfter() {
		return this.modifiedAfter;
	}

	public String globToRegex(String pattern) {
		StringBuffer sb = new StringBuffer(pattern.length() + 10);
		for (int i = 0; i < (pattern.length()); i++) {
			switch (pattern.toCharArray()[i]) {
			case '*':
				while(true){
					sb.append(StringDecoder.decode(""));
					break;
				}
				break;
			case '?':
				sb.append(StringDecoder.decode(""));
				break;
			case '.':
				sb.append(StringDecoder.decode(""));
				break;
			default:
				sb.append(pattern.toCharArray()[i]);
			}
		}
		return sb.toString();
	}
}
