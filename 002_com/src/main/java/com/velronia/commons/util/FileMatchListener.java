package com.velronia.commons.util;

import java.io.File;

/**
 * A listener for notifying the matching of a file name
 * 
 *
 */
public interface FileMatchListener {
	/**
	 * Method fires when a matching file is located
	 * @param file File representing the matched file
	 */
	public boolean matchingFileFound(File file);
}
