/*
 * Declares the file operations the program calls, with java.io.File or java.nio.file defaults for
 * most and the rest left to implementations. Most defaults return false, 0 or null on failure
 * instead of throwing, so callers must check results. moveFile delegates to move, which renames.
 */
package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

public interface FileOperations {

	public default long getLastModified( File path ) {
		return path.lastModified();
	}

	public default boolean mkdirs2( File path ) {
		return path.mkdirs();
	}

	public boolean setReadOnly( File path, boolean readOnly ) throws IOException;
	public boolean isHidden( File path );
	public default boolean exists2( File path ) {
		return path.exists();
	}
	public boolean isDirectory( File path );
	public default boolean createDirectory( File path ) throws IOException {
		return path.mkdir();
	}
	public default boolean isLocked ( File path ) {
		// a file another process holds open for writing can't be locked here
		try (FileChannel channel = FileChannel.open(path.toPath(), StandardOpenOption.WRITE); FileLock lock = channel.tryLock()) {
			return lock == null;
		} catch (Exception e) {
			return path.exists();
		}
	}
	public default boolean delete( File f ) {
		return f.delete();
	}
	public default boolean isWritable( File path ) {
		return path.canWrite();
	}
	public default boolean writeString( File path, String s) throws IOException {
		// Uses the default charset and overwrites any existing content.
		Files.write(path.toPath(), s.getBytes());
		return true;
	}
	public default int countMatches( File f, String data ) {
		try {
			String text = new String(Files.readAllBytes(f.toPath()));
			int count = 0;
			// Counts non-overlapping matches: aa in aaaa is found at 0, then from 2, giving 2. An
			// empty search string or a read failure gives 0.
			for (int i = text.indexOf(data); i >= 0 && data.length() > 0; i = text.indexOf(data, i + data.length()))
				count++;
			return count;
		} catch (IOException e) {
			return 0;
		}
	}
	public default boolean isEmptyDirectory( File path ) {
		String[] names = path.list();
		// list returns null for a non-directory or unreadable path, which counts as not empty.
		return names != null && names.length == 0;
	}
	public File findRootParent( File path );
	public List<File> listFiles( File dir, String extension );
	public boolean replace( File replacementFile, File originalFile );;
	public default boolean createFile( File f, String text ) {
		try {
			// CREATE_NEW makes an existing file a failure.
			Files.write(f.toPath(), text.getBytes(), StandardOpenOption.CREATE_NEW);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	public default boolean copyDirectory( File toDir, File fromDir ) {
		File[] files = fromDir.listFiles();
		// Target first. Recurses into subdirectories and stops at the first failed copy, leaving
		// earlier copies in place.
		if (files == null || !(toDir.isDirectory() || toDir.mkdirs()))
			return false;
		for (File f : files)
			if (!(f.isDirectory() ? copyDirectory(new File(toDir, f.getName()), f) : copyFile(f, new File(toDir, f.getName()))))
				return false;
		return true;
	}
	public boolean isExecutable(File path);
	public boolean isSymlink( File path );
	public boolean isRegularFile( File path ) throws IOException;
	public default boolean renameTo(File srcFile, File dstFile) {
		return srcFile.renameTo(dstFile);
	}
	/** @return the message of the last failed operation, null where the implementation records none */
	public default String getLastError() {
		return null;
	}
	public default boolean  createNewFile( File file ) throws IOException {
		return file.createNewFile();
	}
	public void deleteOnExit( File path );
	/**
	 * Target first, unlike the two-argument copyFile; without isOverwrite an existing target fails
	 * the copy.
	 */
	public default boolean copyFile( File dst, File src, boolean isOverwrite) {
		try {
			if (isOverwrite)
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.copy(src.toPath(), dst.toPath());
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	public default boolean isRoot( File path ) {
		return Arrays.asList(File.listRoots()).contains(path.getAbsoluteFile());
	}
	public default long getTotalSpace( File path ) {
		return path.getTotalSpace();
	}
	public default long getSize( File path ) {
		return path.length();
	}
	public default boolean move( File src, File dst ) {
		return src.renameTo(dst);
	}
	public boolean copy( File src, File dst );

	// The names the callers use

	public default boolean moveFile( File src, File dst ) {
		return move(src, dst);
	}

	/**
	 * @param copyOnFailure true copies the file and deletes the source where it can't be renamed
	 */
	public default boolean moveFile( File src, File dst, boolean copyOnFailure ) {
		// Copies only when rename fails and copyOnFailure is set; a failed delete returns false
		// though the copy remains.
		if (move(src, dst))
			return true;
		return copyOnFailure && copyFile(src, dst) && src.delete();
	}

	public default boolean copyFile( File src, File dst ) {
		try {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public default boolean isFile( File path ) {
		return path.isFile();
	}

	public default boolean canWrite( File path ) {
		return path.canWrite();
	}

	public default boolean hasAccessRights( File path ) {
		return path.canRead();
	}
}
