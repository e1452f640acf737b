package com.velronia.commons.util;

import com.velronia.commons.util.fileio.FileInfoPrinter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

	public static void main(String args[]) {
		List<String> files = FileUtil.listPathsFiltered(new java.io.File(unnamed.StringDecoder.decode("")), "", unnamed.StringDecoder.decode(""));
		if (files.size() == 0) {
			System.out.println(unnamed.StringDecoder.decode(""));
		}
		for (int i = 0; i < files.size(); i++) {
			System.out.println(files.get(i).toString());
		}
	}

	/**
	 * Checks if the specified directory is empty. That is to say, it does not have any files or any subdirectories.
	 * @param filePath
	 */
	public static boolean isEmptyDirectory ( File filePath) {
    	if (filePath == null || !filePath.isDirectory()) {
    		return false;
    	}

    	File[] list = filePath.listFiles();
    	if (list == null) {
    		return false;
    	}
    	if (list.length == 0) {
    		return true;
    	}
		return false;
	}

	/**
	 * Copies a file or directory into the specified directory
	 * @param source
	 * @param target
	 */
	private static int copyEntry ( File source, File target, List<String> failures) {
		if (source.isDirectory()) {
			return copyTree (source, target, failures);
		}
		else if (source.isFile()) {
			boolean cop = FileInfoPrinter.createFileOperations().copy(source, target);
			if (cop == false) {
				if (failures != null) {
					failures.add(source.getAbsolutePath());
				}
				return 0;
			}
			return 1;
		}
		return 0;
	}

    /**
     * Writes a listing of the given directory to the stream
     * @param filePath
     * @param os
     * @throws IOException
     */
    public static void writeListing ( File filePath, OutputStream os) throws IOException {
    	if (filePath == null || filePath.exists() == false) {
    		os.write(unnamed.StringDecoder.decode("").getBytes());
    		os.flush();
    		return;
    	}

    	File[] list = filePath.listFiles();
    	if (list == null) {
    		os.write(unnamed.StringDecoder.decode("").getBytes());
    		os.flush();
    		return;
    	}

		os.write(
			new StringBuilder (
					unnamed.StringDecoder.decode(""))
					.append(filePath.getAbsolutePath())
					.append("\r\n\r\n")
					.toString()
					.getBytes()
		);

    	long length = 0L;
    	int files = 0, dirs = 0, all = 0;
    	for(int i=0; i<list.length; i++) {
			os.write(
				new StringBuilder(FileUtil2.pad(FileUtil2.formatDate(list[i].lastModified()), 23, ' '))
				.append(list[i].isDirectory() ? unnamed.StringDecoder.decode("") : unnamed.StringDecoder.decode(""))
				.append(FileUtil2.pad(FileUtil2.formatSize(list[i].length()), 16, ' '))
				.append(unnamed.StringDecoder.decode(""))
				.append(list[i].getName())
				.append("\r\n")
				.toString()
				.getBytes()
			);
			if (list[i].isFile()) {
				files++;
				length += list[i].length();
			}
			else if (list[i].isDirectory()) {
				dirs++;
			}
			else {
				all++;
			}
		}

		os.write(
			new StringBuilder (unnamed.StringDecoder.decode("")).append(files).append(unnamed.StringDecoder.decode("")).
			append(FileUtil2.pad(FileUtil2.formatSize(length), 16, ' ')).append(unnamed.StringDecoder.decode("")).
			append(unnamed.StringDecoder.decode("")).append(dirs).append(unnamed.StringDecoder.decode("")).
			append(FileUtil2.pad(FileUtil2.formatSize(filePath.getFreeSpace()), 16, ' ')).append(unnamed.StringDecoder.decode("")).
			append(unnamed.StringDecoder.decode("")).append(all).append(unnamed.StringDecoder.decode(""))
			.toString()
			.getBytes()
		);
	    os.flush();
	    return;
    }

    /**
     * Create and return a list of all non-null paths underneath the given directory.
     * @param filePath
     */
    public static List<String> listPaths (File filePath, final String separator) {
    	return listPathsFiltered(filePath, separator, null);
    }

    /**
     * Recursively copies contents of the specified directory
     * @param source
     * @param target
     */
    public static int copyTree ( File source, File target, List<String> failures) {
    	if (source.exists() == false) {
    		if (failures != null) {
    			failures.add(source.getAbsolutePath());
    		}
    		return 0;
    	}

    	if (target.exists() == false) {
    		if (target.mkdirs() == false) {
    			if (failures != null) {
        			failures.add(target.getAbsolutePath());
        		}
    			return 0; // Failure to create directory
    		}
    	}
    	int count = 0;
    	String[] list = source.list(); // If source is a file then this list will be null
    	if (list == null) {
    		if (failures != null) {
    			failures.add(source.getAbsolutePath());
    		}
    		return 0;
    	}
    	for (String filename : list) {
    		File srcPath = new File(source, filename);
    		File destPath = new File(target, filename);
    		count += copyEntry(srcPath, destPath, failures);
    	}
    	return count;
    }

	/**
     * Returns the number of files, directories and file size for an individual directory
     * @param directory
     * @return FolderStats
     */
    public static FolderStats directoryStats ( File directory, FilenameFilter filter) {
    	return directoryStatsWithSubdirs(directory, filter, false);
    }

	/**
	 * Checks if the given path is the file system root, such as "/" in UNIX and "C:\" in Windows
	 */
	public static boolean isFileSystemRoot ( File path) {
		File[] root = File.listRoots();
		if (root == null || root.length == 0) {
			return false;
		}
		for(int i=0; i<root.length; i++) {
			if (root[i].equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of all non-null paths underneath the given directory.
	 * @param filePath
	 * @param separator
	 */
	public static List<String> listPathsFiltered (File filePath, final String separator, final String filter) {
		List<String> list = new ArrayList<String> (20);

		if (filePath == null || filePath.exists() == false) {
    		return list;
    	}

    	File[] tmpList = filePath.listFiles();
    	if (tmpList == null) {
    		return list; // Not a directory, or it could not be read
    	}
    	for( int i=0; i<tmpList.length; i++) {
    		if (tmpList[i].isDirectory()) {
    			String name = tmpList[i].getName();
    			if (filter == null) {
    				list.add(name);
    			}
    			else {
    				if (name.matches(filter)) {
        				list.add(name);
        			}
    			}
    			List<String> tmp = listPathsFiltered(tmpList[i], separator, filter);
    			for( int j=0; j<tmp.size(); j++) {
    				String name2 = tmp.get(j);
    				if (name2 == null || name2.length() <= 0) {
    					continue; // Do not add a zero length string
    				}
					list.add(
						new StringBuilder(name).append(separator).append(name2).toString()
					);
    			}
    		}
    	}
    	return list;
    }

	/**
	 * Deletes a directory together with everything underneath it. Paths that are not directories are left alone.
	 */
	public static boolean deleteRecursively ( File fXX) {
		boolean success = false;
		if (fXX.exists() == false) {
			return false;
		}
		if (fXX.isDirectory()) {
			File list[] = fXX.listFiles();
			for( int i =0; i< list.length; i++) {
				if (list[i].isDirectory()) {
					deleteRecursively(list[i]);
				}
				list[i].delete();
			}
			return fXX.delete();
		}
		return success;
	}

	/**
	 * Adds stats of a directory including those of its descendants. A special note about the "countSubdirs" parameter for and how it applies to the leaf nodes. If the
	 * path refers to a file, then "countSubdirs" is meaningless and is ignored. If the path refers to a directory, then if "countSubdirs" is set to true, the size of
	 * this directory is recorded as a child of the main directory.
	 * @param path
	 * @param filter
	 * @param countSubdirs
	 * If true, then counts for subdirectories are recorded individually in the returned Map object
	 * @param listener
	 * If an object of FileMatchListener is provided and the object accepts a file in its matchingFileFound(File) method, this file is excluded from the total files and total size stats
	 */
	public static FolderStats collectStats(File path, FilenameFilter filter, boolean countSubdirs, FileMatchListener listener) {
		FolderStats ds = new FolderStats(0, 0L);
		if (path.exists() == false) {
			return ds;
		}

		if (path.isDirectory()) {
    		File list[] = null;
    		if (filter == null) {
    			list = path.listFiles();
    		}
    		else {
    			list = path.listFiles(filter);
    		}
    		if (list == null) {
    			return ds;
    		}
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					FolderStats ds2 = collectStats(list[i], filter, countSubdirs, listener);
					// A directory counts as a file
					ds2.incrementFileCount();
					if (countSubdirs) {
						ds.putChild(list[i], ds2); // Record this
					}
					ds.merge(ds2); // Merge it

				}
				else {
					if (listener != null && listener.matchingFileFound(list[i]) == true) {
						continue;
					}
					ds.incrementDirCount();
					ds.addSize(list[i].length()); // Directories do not count
				}
			}
    	}
    	else { // Files
			ds.incrementDirCount();
			ds.addSize(path.length());
    	}
    	return ds;
	}

    /**
     * @param path
     * @param includeSubdirs
     * @param filter
     * 		Null values means that all files will be counted
     * @return
     */
    public static long countFiles(File path, boolean includeSubdirs, FilenameFilter filter) {
    	long totalFiles = 0L;
    	if (path.isDirectory()) {
    		File list[] = null;
    		if (filter == null) {
    			list = path.listFiles();
    		}
    		else {
    			list = path.listFiles(filter);
    		}
    		if (list == null) {
    			return 0;
    		}
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory() && includeSubdirs == true) {
					totalFiles += countFiles(list[i], includeSubdirs, filter);
				}
				else if (list[i].isFile()) {
					totalFiles++;
				}
			}
    	}
    	else if (path.isFile()) {
    		totalFiles++;
    	}
    	return totalFiles;
    }

    /**
     * Returns the total size of files in the given folder
     * @param path
     * @param filter
     * @return
     */
    public static long totalSize(File path, FilenameFilter filter) {
    	long totalSize = 0L;
    	if (path.isDirectory()) {
    		File list[] = null;
    		if (filter == null) {
    			list = path.listFiles();
    		}
    		else {
    			list = path.listFiles(filter);
    		}
    		if (list == null) {
    			return 0;
    		}
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					totalSize += totalSize(list[i], filter);
				}
				else {
					totalSize += list[i].length();
				}
			}
    		return totalSize;
    	}
    	return totalSize + path.length();
    }

    /**
     * @return
     * 		The returned object may be queried for statistics. If you need to record per-file stats, then simply provide the folder-stats object with appropriate file objects
     */
    public static FolderStats directoryStatsWithSubdirs(File path, FilenameFilter filter, boolean countSubdirs) {
    	return collectStats(path, filter, countSubdirs, null);
    }

    public static java.io.FileFilter lastModifiedFilter (final long lastModified, final int less0greater1) {
    	return new java.io.FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (less0greater1 == -1 && pathname.lastModified() < lastModified) {
					return true;
				}
				if (less0greater1 == 0 && pathname.lastModified() == lastModified) {
					return true;
				}
				if (less0greater1 == 1 && pathname.lastModified() > lastModified) {
					return true;
				}
				return false;
			}
    	};

    }

    /**
     * Basically works like deleteRecursively(File) except that it returns info about what was deleted
     * @param path
     * 		Can be a file or a folder. A listing is necessary only for folders.
     * @param filter
     * 		If a file matching this filter is found, then this file is deleted. In addition, folders that become empty as a result of the delete are also deleted
     * @return
     */
    public static FlaggedEntry deleteMatching (File path, FilenameFilter filter) {
    	if (path.exists() == false) {
    		return null;
    	}
		int count = 0;
		long size = 0;
		if (filter == null) {
			filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return true; // Basically, allow everything
				}
			};
		}

		if (path.isDirectory()) {
			File list[] = path.listFiles();
    		for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					FlaggedEntry child = deleteMatching(list[i], filter);
					count+=child.getDirCount();
					size+=child.getTotalSize();
				}
				else {
					if (filter.accept(path, list[i].getName()) == true) {
						long sz = list[i].length();
						if (list[i].delete() == true) {
							count++;
							size+=sz;
						}
					}
				}
			}
    		path.delete();
		}
		return new FlaggedEntry(count, size);
    }

    public static File[] sortFiles(File[] fileList) {
		if (fileList == null) {
			return null; // Nothing to do here
		}
    	// Now sort the files alphabetically. The directories should come first
    	Arrays.sort(fileList, new Comparator<File> () {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory()) {
					if (b.isDirectory()) {
						return a.compareTo(b);
					}
					else {
						return -1; // a is directory, b is not. a goes first
					}
				}
				else {
					if (b.isDirectory()) {
						return 1; // b is directory, a is not. b goes first
					}
					else {
						return a.compareTo(b);
					}
				}
			}
    	});
    	return fileList;
	}

	/**
	 * Walks up from the given path towards the OS' root and returns the first path that exists
	 * @param path
	 * @return
	 */
	public static File findExistingAncestor(File path) {
		if (path == null) {
			return null;
		}
		for ( int i = 0; i < 10000; i++) {
			if (path.exists()) {
				return path;
			}
			else {
				path = path.getParentFile();
				if (path==null) {
					return null; // Reached the top without finding an existing path
				}
			}
		}
		return null;
	}

	/**
	 * Works like deleteMatching(File, FilenameFilter) except that it takes a FileFilter.
	 * @param path
	 *        Can be a file or a folder. A listing is necessary only for folders.
	 * @param filter
	 *        If a file matching this filter is found, then this file is deleted. In addition, folders that
	 *        become empty as a result of the delete are also deleted
	 * @return FlaggedEntry
	 */
	public static FlaggedEntry deleteFiltered(File path, FileFilter filter) {
		if (path.exists() == false) {
			return null;
		}
		int count = 0;
		long size = 0;
		if (filter == null) {
			filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return true; // Basically, allow everything
				}
			};
		}

		if (path.isDirectory()) {
			File list[] = path.listFiles();
			for ( int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					FlaggedEntry child = deleteFiltered(list[i], filter);
					count += child.getDirCount();
					size += child.getTotalSize();
				}
				else if (list[i].isFile()) {
					if (filter.accept(list[i]) == true) {
						long sz = list[i].length();
						if (list[i].delete() == true) {
							count++;
							size += sz;
						}
					}
				}
			}
			path.delete();
		}
		return new FlaggedEntry(count, size);
	}
}
