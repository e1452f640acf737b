/*
 * Interface that supplies File objects: temporary or plain ones from a base name, extension and
 * folder, and numbered ones.
 */
package com.velronia.udpft;

import java.io.File;

public interface TempFileFactory {

	public File createTempFile (String baseName, String extension, String folder);
	public File createFile (String baseName, String extension, String folder);
	public File createNumberedFile (int start, long pos, String extension);
	
}
