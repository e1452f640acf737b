/*
 * Declares three File lookups: two take three strings, one takes an int, a long and a string.
 */
package com.velronia.transfer;

import java.io.File;

public interface FileResolver {

	public File findFile(String parent, String folderName, String fileName);
	public File locateFile(String owner, String parent, String folderName);
	public File findFileById( int masterId, long millis, String fileId);
}
