/*
 * Enumerates the file operations that are reported: read, write, delete, copy, paste, rename, zip,
 * unzip, new folder, faPbUpload and faPbDownload.
 */
package com.velronia.commons.fileaccess;

/**
 * The kinds of file access passed to the {@link FileAccessListener}s.
 */
public enum FileAccessEvent {
	faRead, faWrite, faDelete, faCopy, faPaste, faRename, faZip, faUnzip, faNewFolder, faPbUpload, faPbDownload
}
