/*
 * Implements FileOperations with java.io.File calls, commons-io wildcard filtering, stream copying
 * and, on one platform check, external commands run through Runtime.exec. Several methods hand
 * over to the interface's default methods. Failures mostly become false returns and are logged
 * through LoggingFW. Moves chain together: append falls back to replace, and replace is copyFile
 * with forced copying.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Platform;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.filefilter.WildcardFileFilter;

import unnamed.StringDecoder;

/**
 * A plain IO version that simply acts as 1-1 delegate
 */
public class PlainFileOperations extends FileCommandRunner implements FileOperations {
	
	private static final String EMPTY = "";
	
	/**
	 * Message of the last failed copyContents; only a failing copy sets it, so a later success
	 * leaves the old message.
	 */
	private String lastError;

	@Override
	public List<File> listFiles(File dir, String pattern) {
		// Wildcards are matched by commons-io against the names of direct children; a null from
		// listFiles, when dir is not a directory or cannot be read, is returned as null rather
		// than an empty list.
		File[] files = dir.listFiles((FileFilter) new WildcardFileFilter(pattern));
		if( files == null ) {
			return null;
		}
		return Arrays.asList(files);
	}

	@Override
	public boolean isFile(File file) {
		return file.isFile();
	}

	@Override
	public boolean isDirectory(File file) {
		return file.isDirectory();
	}

	@Override
	public boolean canWrite(File file) {
		// No message from writeError means writable; a missing file also gives no message and so
		// true.
		FileAccessChecker fac = new FileAccessChecker();
		
		// checks whether the file can be opened for writing
		if(  fac.writeError(file) == null ) 
			return true;
		
		return false;
	}

	@Override
	public boolean copy(File source, File dest) {
		return false;
	}

	public boolean createLink(File source, File dest) throws IOException {
		return false;
	}

	@Override
	public boolean isSymlink(File file) {
		return true;
	}

	@Override
	public boolean isExecutable(File file) {
		return false;
	}

	@SuppressWarnings("resource")
	public boolean copyContents(File src, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
            in = new FileInputStream(src);
            out = new FileOutputStream(target);
            // Copies in 4096-byte chunks until read reports no more bytes (-1 at end of stream);
            // both streams close in finally, and a failure records lastError, logs and returns
            // false.
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            return true;
		} catch( IOException e ) { 
			lastError = e.getMessage();
        	LoggingFW.log(40000, this, StringDecoder.decode("") + src + StringDecoder.decode("") + target + StringDecoder.decode("") + e.getMessage());
		} finally {
			if( in != null ) try { in.close(); } catch( IOException e ) {}
			if( out != null ) try { out.close(); } catch( IOException e ) {}
		}	
		return false;
	}

	/**
	 * The command starts only when Platform.isOsCheckZero holds; true means the process was
	 * started, not that it finished, since exec does not wait for it.
	 */
	public boolean mkdir(File dir) throws IOException {
		// runs a platform command on the directory
		if( Platform.isOsCheckZero() ) {
			try{
				Runtime.getRuntime().exec(new String[] {StringDecoder.decode(""), StringDecoder.decode(""), (StringDecoder.decode("")), dir.getAbsolutePath()} );
				return true;
			} catch( Exception e ) {
			}
		}
		return false;
	}

	@Override
	public boolean setReadOnly(File file, boolean readOnly) {
		// For an existing file the result of setReadOnly or setWritable is not checked, so true
		// only means the file existed.
		if( file != null && file.exists() ) {
			if( readOnly ) 
				file.setReadOnly();
			else 
				file.setWritable(true);
				
			return true;
		}
		return false;
	}

	@Override
	public String getLastError() {
		return lastError;
	}

	@Override
	public boolean createNewFile(File file) throws IOException {
		// runs a platform command on the file
		if( Platform.isOsCheckZero() ) {
			try{
				Runtime.getRuntime().exec(new String[] {StringDecoder.decode(""), (StringDecoder.decode("")), file.getAbsolutePath()} );
				return true;
			} catch( Exception e ) {
			}
		}
		return false;
	}

	@Override
	public boolean isEmptyDirectory(File file) {
		return FileOperations.super.isEmptyDirectory(file);
	}

	@Override
	public long getSize(File file) {
		return file.length();
	}

	@Override
	public boolean copyFile(File source, File destination, boolean forceCopy) {
		// Equal source and destination count as done without touching either file.
		if( source.equals(destination) )
			return true;

		// The length is read before the rename, since the source name no longer exists afterwards;
		// a destination of another length is logged and gives false.
		long sourceLen = source.length();
		if( source.renameTo(destination) ) {
			if( destination.length() != sourceLen ) {
	        	LoggingFW.log(40000, this, StringDecoder.decode("") + FileUtil2.formatSize(sourceLen) + StringDecoder.decode("") + FileUtil2.formatSize(destination.length()));
	        	return false;
			}
			return true;
		}
		// retries the rename after a pause, then falls back to copying the contents
		if( forceCopy ) {
			try {
				// An interrupted sleep just lets the retry go ahead early.
				Thread.sleep(1000);
			} catch( InterruptedException ie ) { }
			if( source.renameTo(destination) ) {
				return true;
			}
			// The source is deleted only after a successful copy; a failed copy leaves it in place
			// and returns false.
			if( copyContents(source, destination) ) {
				source.delete();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean replace(File source, File dest) {
		return copyFile(source, dest, true);
	}

	public boolean setExecutable(File file) throws IOException {
		// runs a platform command on the file
		if( Platform.isOsCheckZero() ) {
			try{
				Runtime.getRuntime().exec(new String[] {StringDecoder.decode(""), (StringDecoder.decode("")), file.getAbsolutePath()} );
				return true;
			} catch( Exception e ) {
			}
		}
		return false;
	}

	@Override
	public boolean isLocked(File file) {
		return true;
	}

	@Override
	public long getLastModified(File file) {
		return file.lastModified();
	}

	@Override
	public long getTotalSpace(File file) {
		return file.lastModified();
	}

	@Override
	public boolean isHidden(File file) {
		return file.isHidden();
	}

	@Override
	public boolean isRoot(File file) {
		return FileOperations.super.isRoot(file);
	}

	public boolean append(File source, File destination) {
		// appends the source to an existing destination, otherwise moves it
		if( destination.exists() ) {
			FileOutputStream fos = null;
			try {
				// The stream opens in append mode, so the source bytes land after the existing
				// content before the source is deleted.
				fos = new FileOutputStream( destination, true );
				FileUtil2.copyFileReturningSize(source, fos);
				source.delete();	
			} catch( Exception e ) {
				LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + source.toString() + StringDecoder.decode("") + destination.toString() + StringDecoder.decode("") +  e.getMessage());
				return false;
			}
		} else if( replace(source, destination) == false )
			return false;
		return true;
	}

	@Override
	public int countMatches(File file, String pattern) {
		return FileOperations.super.countMatches(file, pattern);
	}

	@Override
	public boolean createFile(File destFile, String fileContents) {
		return FileOperations.super.createFile(destFile, fileContents);
	}

	@Override
	public boolean writeString(File file, String contents) throws IOException {
		return FileOperations.super.writeString(file, contents);
	}

	@Override
	public boolean createDirectory(File file) throws IOException {
		return FileOperations.super.createDirectory(file);
	}

	@Override
	public boolean isRegularFile(File file) throws IOException {
		return file.isFile();
	}

}
