/*
 * Singleton list of file names to ignore, kept by CachedFileList in a file under config, with the
 * seed content and footer supplied here. contains adds a system-property switch on top of the
 * list. When the property holds a particular value, names with a particular prefix are logged and
 * reported as not contained, without consulting the list.
 */
package com.velronia.sradef.resources;

import com.velronia.util.CachedFileList;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import strings.StringDecoder;

/**
 * 
 * Read in the ignored files rule. Any file listed in this file is ignored.
 */
public class IgnoredFilesRule extends CachedFileList {

	private static IgnoredFilesRule instance = null;
	
	private static final String logName = "IngoredFiles";
	
	@Override
	protected String getFooter() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		sb.append("\r\n");
		sb.append(StringDecoder.decode(""));
		return( sb.toString() );
	}

	/**
	 * Singleton access to this class
	 */
	public static IgnoredFilesRule getInstance() {
		if ( instance == null ) {
			instance = new IgnoredFilesRule();
		}
		return instance;
	}
	
	@Override
	protected String getSeedContent() {
		return( StringDecoder.decode(""));
	}

	@Override
	protected File getFile() {
		return new File("config", StringDecoder.decode(""));
	}

	@Override
	public boolean contains(String fileName) {
		
		// The property is read on every call, so changing it takes effect without recreating the
		// instance.
		String allow = System.getProperty("hide.dot.files.in.access.log", StringDecoder.decode(""));
		if (  allow.equals(StringDecoder.decode("")) ) {
			if ( fileName != null && fileName.startsWith(StringDecoder.decode(""))) {
				LoggingFW.log(10000, IgnoredFilesRule.logName, StringDecoder.decode("") + fileName);
				return false;
			}
		}

		// All other names are decided by the cached list.
		return super.contains(fileName);
	}

	public IgnoredFilesRule() {
		super(false, false, true);
	}
}
