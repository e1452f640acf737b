/*
 * Converts backslashes to slashes where FileUtil2's separator is '/', slashes to backslashes where
 * it is '\'; with any other separator the path is returned unchanged.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil2;

public class FileSeparators {
	
	public static String convertSeparators( String path ) {
	    if (FileUtil2.FILE_SEPARATOR.charAt(0) == '/')
	        return path.replace('\\', FileUtil2.FILE_SEPARATOR.charAt(0));
	    if (FileUtil2.FILE_SEPARATOR.charAt(0) == '\\') {
	        return path.replace('/', FileUtil2.FILE_SEPARATOR.charAt(0));
	    }
	    return path;
	}

}
