/*
 * Callback contract for code told about changes to a watched file, given the file's path and the
 * kind of change.
 */
package com.velronia.commons.util.fileio;

import java.nio.file.Path;

public interface FileModificationListener {
	
	/** What happened to a watched file */
	public enum FileModificationType { INVALID, FILE_CREATE, FILE_DELETED, FILE_MODIFIED }

	public void onFileModified(Path path, FileModificationType modType) ;
	
}
