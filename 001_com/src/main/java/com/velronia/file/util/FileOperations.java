package com.velronia.file.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FileOperations {

	/**
	 * check if the file is a symbolic link.
	 */
	boolean isSymbolicLink(File file);

	/**
	 * Sets or clears the read only flag of the file
	 */
	boolean setReadOnly(File file, boolean readOnly) throws IOException;

	/**
	 * Check if the file is a directory
	 */
	boolean isDirectory(File file);

	/**
	 * Check if the file is accessible by the given user. Returns 1 if the user has full access, 2 if not and 0 if it
	 * can't be determined.
	 */
	int checkAccess(File file, String value);

	/**
	 * Gets the root of this file
	 */
	File getRootFile(File file);

	/**
	 * Get the time the file is last modified
	 */
	long getLastModifiedTime(File file);

	/**
	 * Saves the owner of the file.
	 */
	boolean saveOwner(File file) throws IOException;

	/**
	 * Restores the owner saved by {@link #saveOwner(File)} if the file is the one that was saved.
	 */
	boolean restoreOwner(File file) throws IOException;

	/**
	 * Set the owner of the file
	 */
	boolean setOwner(File file, String owner) throws IOException;

	/**
	 * Returns the last access time of the file
	 */
	long getLastAccessTime(File file);

	/**
	 * Marks the file as system file.
	 */
	boolean setSystem(File file) throws IOException;

	/**
	 * return the contents of the directory that match the pattern
	 */
	List<File> listFiles(File dir, String pattern);

	/**
	 * Determines if a file is unresolved link or not
	 */
	boolean isUnresolvedLink(File file);

	/**
	 * Opens the file with an external command
	 */
	boolean openFile(File file) throws IOException;

	/**
	 * Returns if the file is a regular file or not.
	 */
	boolean isRegularFile(File file);

	/**
	 * Runs an external command that makes the file accessible
	 */
	void applyAccessCommand(File file);

	/**
	 * Returns if the person running this application can modify this file or not
	 */
	boolean canWrite(File file);

	/**
	 * Returns if the person running this application can read this file or not
	 */
	boolean canRead(File file);

	/**
	 * Returns if the person running this application can execute this file or not.
	 */
	boolean canExecute(File file);

	/**
	 * Returns time file was created, or the last modified time if this information can't be retrieved.
	 */
	long getCreationTime(File file);

	/**
	 * Creates a symbolic link at the first file pointing to the second one. Returns if the link exists afterwards.
	 */
	boolean createSymlink(File file, File file2);

	/**
	 * Move file with origin and destination as input. If the move fails and moveFallback is set, the file is copied
	 * instead.
	 */
	boolean moveFileWithFallback(File fileOrigin, File fileDest, boolean moveFallback);

	/**
	 * Copies a file, replacing the destination.
	 */
	boolean copyFile(File fileOrigin, File fileDest);

	/**
	 * Moves the file, copying it if the move fails
	 */
	boolean moveFile(File fileOrigin, File fileDest);

	/**
	 * Add acl entry
	 */
	boolean addAclEntry(File file, String user);

	/**
	 * Error string (if any) from the last operation
	 */
	String getLastError();

	/**
	 * Returns if the file is special type of file
	 */
	boolean isSpecialFile(File file);

	boolean isHidden(File fileToSync);

	/**
	 * Set hidden flag of the file
	 */
	boolean setHidden(File file) throws IOException;

	boolean moveOrAppendFile(File fromFile, File toFile);

	boolean copyOwner(File fromFile, File toFile) throws IOException;

}
