package com.velronia.file.util;

import com.velronia.util.FileUtils;
import com.velronia.util.OperatingSystem;
import com.velronia.logging.Logger2;

import shared.io.file.filter.pattern.PatternFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * All file operations encapsulated in this class. This keeps from
 * rewriting functionality all over the code base.
 * 
 * The purpose of this is to centralize all physical file operations.
 * 
 */
public class LocalFileOperations extends BaseFileOperations implements FileOperations {


	private String lastError;
	
	private static final String EMPTY = "";

	@Override
	public boolean canWrite(File file) {
		
		FileAccessChecker fac = new FileAccessChecker();
		
		if(fac.getWriteError(file) == null) {
			return(true);
		}
		
		return(false);
	}

	/**
	 * Launches an external command to grant full access to a file/folder.
	 * Windows only.
	 * 
	 * @param file To grant full access to
	 * @return true if the command was launched.
	 * @throws IOException 
	 */
	@Override
	public boolean grantFullAccess(File file) throws IOException {

		if(OperatingSystem.isWindows()) {
			try {
				String[] v = {unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), file.getAbsolutePath()};
				Runtime.getRuntime().exec(v);
			} catch(Exception ex) {
				return(false);
			}
		} else { // Non Windows
			return(false);
		}
		return(true);
	}

	/**
	 * Launches an external command to revoke access for the given file.
	 * Windows only.
	 * 
	 * @param file To remove all access rights
	 * @return true if the command was launched.
	 * @throws IOException Never thrown.
	 */
	@Override
	public boolean revokeAccess(File file) throws IOException {

		if(OperatingSystem.isWindows()) {
			try {
				String[] v = {unnamed.D.k(""), unnamed.D.k(""), file.getAbsolutePath()};
				Runtime.getRuntime().exec(v);
			} catch(Exception ex) {
				return(false);
			}
		} else { // Non Windows
			return(false);
		}
		return(true);
	}

	/**
	 * Launches an external command to grant read access for the given file.
	 * Windows only.
	 * 
	 * @param file To allow reading of that file.
	 * @return true if the command was launched.
	 * @throws IOException Never thrown.
	 */
	@Override
	public boolean grantReadAccess(File file) throws IOException {

		if(OperatingSystem.isWindows()) {
			try {
				String[] v = {unnamed.D.k(""), unnamed.D.k(""), file.getAbsolutePath()};
				Runtime.getRuntime().exec(v);
			} catch(Exception ex) {
				return(false);
			}
		} else { // Non Windows
			return(false);
		}
		return(true);
	}

	@Override
	public boolean supportsLinks(File file) throws IOException {
		return(false);
	}

	@Override
	public boolean isSecure(File file) {
		return(false);
	}

	@Override
	public boolean isMatching(File file, String filter) { 
		return(false);
	}

	@Override
	public int findMatchIndex(File file, String filter) {
		return -1;
	}

	@Override
	public boolean isSymbolicLink(File file) throws IOException {
		return(false);
	}

	@Override
	public boolean isLink(File file) {
		return(false);
	}

	@Override
	public boolean isRegularFile(File file) {
		return(file.isFile());
	}

	@Override
	public boolean isReadable(File file) {
		return true;
	}

	@Override
	public boolean isWritable(File file) {
		return true;
	}

	@Override
	public boolean canExecute(File file) {
		return true;
	}

	@Override
	public boolean isDirectory(File file) {
		return(file.isDirectory());
	}

	@Override
	public boolean isHidden(File file) {
		return(file.isHidden());
	}

	
	@Override
	public long getTimestamp(File file) {
		return file.lastModified();
	}

	@Override
	public long getModifiedTime(File file) {
		return file.lastModified();
	}

	@Override
	public long getLastModified(File file) {
		return file.lastModified();
	}

	/** {@inheritDoc} */
	@Override
	public boolean setReadOnlyFlag(File file, boolean flag) {

		boolean opResult =true;

		if ((file == null) || (!file.exists())) 
			opResult = false;
		else{
			if(flag) file.setReadOnly();
			else file.setWritable(true);
		}
		return opResult;
	}

	@Override
	public List<File> listMatching(File dir, final String filter) {

		File[] listOfFiles = dir.listFiles((FileFilter) new PatternFileFilter(filter));
		
		if (listOfFiles == null) {
			return null;
	
		} else {
			return Arrays.asList(listOfFiles);
		}
	}

	@Override
	public boolean moveFile(File sourceFile, File targetFile) {
		return moveFileWithRetry(sourceFile, targetFile, true);
	}

	/**
	 * Copies file one to another using byte stream copy. 
	 * @param sourceFile
	 * @param targetFile
	 * @return true on success
	 */
	@Override
	public boolean copyFile(File sourceFile, File targetFile) {

		InputStream is = null;
		OutputStream os = null;

		try {
			is = new FileInputStream(sourceFile);
			os = new FileOutputStream(targetFile);

			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
		} catch (IOException e) {
			lastError = e.getMessage();
			Logger2.log(40000, this, unnamed.D.k("") + sourceFile + unnamed.D.k("") + targetFile + unnamed.D.k("") + e.getMessage());
			return(false);
		} finally	{

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		
		return(true);
	}

	@Override
	public boolean moveFileWithRetry(File sourceFile, File targetFile, boolean retry) {

		if(sourceFile.equals(targetFile)) {
			return(true);
		}

		long size = sourceFile.length();

		boolean result = sourceFile.renameTo(targetFile);

		if(result) {
			if(targetFile.length() != size) {
				Logger2.log(40000, this, unnamed.D.k("") + FileUtils.formatSize(size) + unnamed.D.k("") + FileUtils.formatSize(targetFile.length()));
				return(false);
			}
		} else {
			// Retry once more after a pause, then fall back to copy and delete.
			if(retry) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				} 
				if(sourceFile.renameTo(targetFile)) {
					return(true);
				} else {
					if(copyFile(sourceFile, targetFile)) {
						sourceFile.delete();
						return(true);
					}
					
				}
			}
		}

		return(result);
	}

	@Override
	public boolean supportsCopy(File source, File destination) throws IOException {

		return false;
	}
	
	@Override
	public boolean moveOrReplace(File src, File dest) {
		
		if(dest.exists()) {
			try {
				FileUtils.copyFileToStream(src, new FileOutputStream(dest, true));
				src.delete();
				return(true);
			} catch(Exception ex) {
				Logger2.log(40000, EMPTY, unnamed.D.k("") + src.toString() + unnamed.D.k("") + dest.toString() + unnamed.D.k("") + ex.getMessage());
				return(false);
			}
		} else {
			// Move
			return moveFile(src, dest);
		}
	}

	@Override
	public String getLastError() {
		return(lastError);
	}

	@Override
	public boolean supportsMove(File source, File destination) {
		return(false);
	}

	@Override
	public boolean supportsNameChange(File file, String newPath) throws IOException {
		return(false);
	}
}
