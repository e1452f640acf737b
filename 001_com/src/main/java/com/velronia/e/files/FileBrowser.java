package com.velronia.e.files;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.auth.RequestAuthorizer;

import text.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>FileBrowser - Browses files on a file system</p>
 *
 */
public class FileBrowser {
	private static FileBrowser instance = null;
	private RequestAuthorizer accessChecker = new AllowAllAccess();

	public String[] listRoots(HttpServletRequest req) {
		final File[] f = File.listRoots();
		final String[] s = new String[f.length];
		for (int i = 0; i < f.length; i++) {
			s[i] = f[i].getAbsolutePath();
		}
		return s;
	}

	private FileBrowser() {
		// Singleton
	}
	
	public void setAccessChecker(RequestAuthorizer accessChecker) {
		this.accessChecker = accessChecker;
	}
	
	/**
	 * If {@link RequestAuthorizer#isAuthorized(HttpServletRequest, String)} returns false, this call returns
	 * with a null (and nothing in the list). Otherwise, all the folders immediately 
	 * under the given folder are returned but NO files and no subfolders under these folders are returned.
	 * @param req
	 * @param folder
	 * @return the sorted folder names, or null if the folder does not exist
	 */
	public String[] listDirectories(HttpServletRequest req, String folder) {

		if (folder == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return new String[] { "" };
		}
		
		if (!accessChecker.isAuthorized(req, folder)) {
			return null;
		}

		File dir = new File(folder);
		if (dir.exists()) {
			List<String> list = new ArrayList<String>();
			File[] files = dir.listFiles();
			if (files != null) {
				for (int ii = 0; ii < files.length; ii++) {
					if (files[ii].isDirectory()) {
						list.add(files[ii].getName());
					}
				}
				
				Collections.sort(list, new Comparator<String>() {

					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}});
			}

			return list.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * Similar to {@linkplain #listDirectories(HttpServletRequest, String)}, except it returns files and uses 
	 * FileNameFilter with the given pattern
	 * @param req
	 * @param directory
	 * @param pattern
	 * @return the sorted file names, or null if the directory does not exist
	 */
	public String[] listFilesFiltered(HttpServletRequest req, String directory, String pattern) {
		if (directory == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return new String[] { "" };
		}
		
		if (!accessChecker.isAuthorized(req, directory)) {
			return null;
		}

		File dir = new File(directory);
		if (dir.exists()) {
			List<String> list = new ArrayList<String>();
			File[] files = null;
			if (pattern != null && pattern.length() > 0) {
				FileNameFilter filter = new FileNameFilter();
				filter.addIncludePattern(pattern);
				filter.setUseRegex(false);
				files = dir.listFiles(filter);
			} else {
				files = dir.listFiles();
			}
			
			if (files != null) {
				for (int ii = 0; ii < files.length; ii++) {
					if (files[ii].isFile()) {
						list.add(files[ii].getName());
					}
				}
				Collections.sort(list, new Comparator<String>() {

					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});
			}

			return list.toArray(new String[0]);
		}
		return null;
	}
	
	public static FileBrowser getInstance() {
		if (instance == null) {
			instance = new FileBrowser();
		}
		return instance;
	}

}
