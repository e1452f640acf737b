package com.velronia.util;

import com.velronia.file.util.FileInfoReporter;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtils2 {
	public static boolean deleteRecursively(File file) {
		if (!file.exists()) {
			return false;
		}
		
		if (file.isDirectory()) {
			File [] files = file.listFiles();
			for (int i = 0; i < files.length; i ++) {
				if (files[i].isDirectory()) {
					deleteRecursively(files[i]);
				}
				files[i].delete();
			}
			return file.delete();
		} else {
			return false;
		}
	}
	public static FileFilter lastModifiedFilter(long last, int when) {
		return new FileFilter(){
			public boolean accept(File file) {
				if (when == -1 && file.lastModified() < last) {
					return true;
				} else if (when == 0 && file.lastModified() == last) {
					return true;
				} else if (when == 1 && file.lastModified() > last) {
					return true;
				} else {
					return false;
				}
			}};
	}
	
	/**
	 * Counts the number of files in a directory and sub-directory. If the "filename" is a file itself, it will count that file.
	 * 
	 * @param file Directory
	 * @param recursive If "true" then it will recursively count files in the sub-directories
	 * @param filter Filters to be applied. If null, all files will be counted
	 * @return Number of files in the given directory
	 */
	public static long countFiles(File file, boolean recursive, FilenameFilter filter) {
		
		long cnt = 0;
		if (file.isDirectory()) {
			File [] files;
			if (filter == null) {
				files = file.listFiles();
			} else {
				files = file.listFiles(filter);
			}
			if (files == null) {
				return 0;
			}
			for (int i = 0; i < files.length; i ++) {
			
				if (files[i].isDirectory() && recursive) {
					cnt += countFiles(files[i], recursive, filter);
				} else {
					if (files[i].isFile()) {
						cnt ++;
					}
				}
			}
				
		} else {
			if (file.isFile()) {
				cnt ++;
			}
		}

		return cnt;
	}
	
	/**
	 * Copies a source directory into an existing or non-existing destination directory, including its sub-directories.
	 * @param src Source
	 * @param dst Destination
	 * @param failed List of items that could not be copied
	 * @return Number of items successfully copied
 	 */
	public static int copyDirectory(File src, File dst, List<String> failed) {
		if (!src.exists()) {
			if (failed != null) {
				failed.add(src.getAbsolutePath());
			}
			return 0;
		}
		
		if (!dst.exists()) {
			if (!dst.mkdirs()) {
				if (failed != null) {
					failed.add(dst.getAbsolutePath());
				}
				return 0;
			}
		}

		int cnt = 0;
		String [] children = src.list();
		if (children == null) {
			if (failed != null) {
				failed.add(src.getAbsolutePath());
			}
			return 0;
		}
		for (String kid : children) {
			File srcKid = new File(src, kid);
			File dstKid = new File(dst, kid);

			cnt += copyEntry(srcKid, dstKid, failed);
		}

		return cnt;
	}

	private static int copyEntry(File srcKid, File dstKid, List<String> failed) {
		if (srcKid.isDirectory()) {
			return copyDirectory(srcKid, dstKid, failed);
		} else if (srcKid.isFile()) {
			if (!FileInfoReporter.createOperations().copyFile(srcKid, dstKid)) {
				if (failed != null) {
					failed.add(srcKid.getAbsolutePath());
				}
				return 0;
			}
		} else {
			return 0;
		}
		return 1;
	}
	public static boolean isEmptyDirectory(File folder) {
		if (folder == null) {
			return false;
		}
		if (!folder.isDirectory()) {
			return false;
		}
		File [] files = folder.listFiles();
		if (files == null) {
			return false;
		}
		if (files.length == 0) {
			return true;
		}
		return false;
		
	}
	/**
	 * Returns the total size of folder. If the "filename" is a file itself, it will return the size of just that file.
	 * 
	 * @param file A file or directory
	 * @param filter Filter to be applied. If null, all files are included
	 * @return Total size in bytes
	 */
	public static long totalSize(File file, FilenameFilter filter) {
		long cnt = 0;
		if (file.isDirectory()) {
			File [] files;
			if (filter == null) {
				files = file.listFiles();
			} else {
				files = file.listFiles(filter);
			}
			if (files == null) {
				return 0;
			}
			for (int i = 0; i < files.length; i ++) {
				if (files[i].isDirectory()) {
					cnt +=totalSize(files[i], filter);
				} else {
					cnt += files[i].length();
				}
			}
		} else {
			cnt += file.length();
		}
		
		return cnt;
	}
	public static FileNode summarize(File root, FilenameFilter filter,
			boolean addSubDir) {
		return summarize(root, filter, addSubDir, null);
	}
	public static FileNode summarize(File root, FilenameFilter filter) {
		return summarize(root, filter, false);
	}
	public static FileNode summarize(File root, FilenameFilter filter,
			boolean addSubDir, FileAcceptor acceptor) {

		FileNode newNode = new FileNode(0, 0);
		
		// File does not exist, return 0 bytes and 0 files
		if (!root.exists()) {
			return newNode;
		}
		
		File[] kids;
		if (root.isDirectory()) {
			if (filter == null) {
				kids = root.listFiles();
			} else {
				kids = root.listFiles(filter);
			}
			if (kids == null) {
				return newNode;
			}
			
			for (int i = 0; i < kids.length; i ++) {
				if (kids[i].isDirectory()) {

					FileNode subKid = summarize(kids[i], filter, addSubDir, acceptor);
					subKid.computeTotals();
					if (addSubDir) {
						newNode.addChild(kids[i], subKid);
					}
					newNode.add(subKid);
					
				} else {
					if (acceptor == null || !acceptor.accept(kids[i])) {
						newNode.addFile();
						newNode.addSize(kids[i].length());
					}
				}
			}
			
		} else {
			newNode.addFile();
			newNode.addSize(root.length());
		}

		return newNode;
	}
	/**
	 * Deletes the regular files under the folder that the filter accepts, descending into sub-directories,
	 * and then tries to remove each directory.
	 * 
	 * @param folder Folder to clean
	 * @param filter Filter selecting files to delete. If null, all files are deleted
	 * @return Number and total size of deleted files, or null if the folder does not exist
	 */
	public static CacheEntry deleteMatching(File folder, FileFilter filter) { 
		if (!folder.exists()) {
			return null;
		}
		int count = 0;
		long totalBytes = 0;
		
		if (filter == null) {
			filter = new FileFilter() {
				public boolean accept(File file) {
					return true;
				}
			};
		}
		
		if (folder.isDirectory()) {
			File [] children = folder.listFiles();
			for (int i = 0; i < children.length; i ++) {
				if (children[i].isDirectory()) {
					CacheEntry ce = FileUtils2.deleteMatching(children[i], filter);
					count += ce.getCount(); totalBytes += ce.getTotalBytes();
				} else {					
					if (children[i].isFile() && filter.accept(children[i])) {
						long bytes = children[i].length();
						if (children[i].delete()) {
							count ++; totalBytes += bytes;
						}
					}
				}
			}
			// Removes the folder itself only if it is now empty
			folder.delete(); 
		} 
		
		return new CacheEntry(count, totalBytes);
	}
	/**
	 * Deletes the files under the folder whose names the filter accepts, descending into sub-directories,
	 * and then tries to remove each directory.
	 * 
	 * @param folder Folder to clean
	 * @param filter Filter selecting files to delete. If null, all files are deleted
	 * @return Number and total size of deleted files, or null if the folder does not exist
	 */
	public static CacheEntry deleteMatching(File folder, FilenameFilter filter) { 
		if (!folder.exists()) {
			return null;
		}
		int count = 0;
		long totalBytes = 0;
		
		if (filter == null) {
			filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return true;
				}
			};
		}
		
		if (folder.isDirectory()) {
			File [] children = folder.listFiles();
			for (int i = 0; i < children.length; i ++) {
				if (children[i].isDirectory()) {
					CacheEntry ce = FileUtils2.deleteMatching(children[i], filter);
					count += ce.getCount(); totalBytes += ce.getTotalBytes();
				} else {					
					if (filter.accept(folder, children[i].getName())) {
						long bytes = children[i].length();
						if (children[i].delete()) {
							count ++; totalBytes += bytes;
						}
					}
				}
			}
			// Removes the folder itself only if it is now empty
			folder.delete(); 
		} 
		
		return new CacheEntry(count, totalBytes);
	}
	
	/**
	 * Searches the given root directory and returns all sub-directory paths
	 * 
	 * @param root Path of the root
	 * @param rootName Separator placed between nested directory names
	 * @param filterPattern Regular expression a directory name must match to be listed. If null, all are listed
	 * @return Relative paths of the sub-directories
	 */
	static public List<String> listDirectoryPaths(File root, String rootName, String filterPattern) {
		List<String> newList = new ArrayList<String>(20);
		
		if (root == null || !root.exists()) {
			return newList;
		}
				
		File[] kids = root.listFiles();

		for (int i = 0; i < kids.length; i ++) {
			if (kids[i].isDirectory()) {
				String name = kids[i].getName();
				if (filterPattern == null) {
					newList.add(name);
				} else {
					if (name.matches(filterPattern)) {
						newList.add(name);
					}
				}
				List<String> subOutStr = listDirectoryPaths(kids[i], rootName, filterPattern);
				for(int j = 0; j < subOutStr.size(); j ++) {
					String temp = subOutStr.get(j);
					if (temp != null && temp.length() > 0) {
						newList.add(name + rootName + temp); // Prefix nested paths with this directory's name
					}
				}
			}
		}
		
		return newList;
	}
	/**
	 * Returns the relative paths of all sub-directories in the given directory.
	 * @param root Root directory
	 * @param rootName Separator placed between nested directory names
	 * @return Relative paths of the sub-directories
	 */
	static public List<String> listDirectoryPaths(File root, String rootName) {
		return listDirectoryPaths(root, rootName, null);
	}
	
	public static void main(String [] args) {
		List<String> list = FileUtils2.listDirectoryPaths(new File(StringDecoder.decode("")), "", StringDecoder.decode(""));
		if (list.size() == 0) {
			System.out.println(StringDecoder.decode(""));
		}
		for(int i = 0; i < list.size(); i ++) {
			System.out.println(list.get(i).toString());
		}
	}
	public static boolean isFileSystemRoot(File f) {

		File [] roots = File.listRoots();
		if (roots == null) {
			return false;
		}
		if (roots.length == 0) {
			return false;
		}
		for (int i = 0; i< roots.length; i ++) {
			if (roots[i].equals(f)) {
				return true;
			}
		}
		
		return false;
	}
	public static File [] sortDirectoriesFirst(File [] files) {
		if (files == null) {
			return null;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory()) {
					if (b.isDirectory()) {
						return a.compareTo(b);
					} else {
						return -1;
					}
				} else {
					if (b.isDirectory()) {
						return 1;
					} else {
						return a.compareTo(b);
					}
				}
			}});
		return files;
	}
	
	/**
	 * Writes a listing of the dir to the output stream.
	 * 
	 * @param dir A file or directory
	 * @param os The output stream
	 * @throws IOException
	 */
	public static void writeListing(File dir, OutputStream os) throws IOException {
		if (dir == null || !dir.exists()) {
			os.write(StringDecoder.decode("").getBytes());
			os.flush();
			return;
		}
		
		File[] list = dir.listFiles();
		if (list == null) {
			os.write(StringDecoder.decode("").getBytes());
			os.flush();
			return;
		}
		os.write((StringDecoder.decode("") + dir.getAbsolutePath() + StringDecoder.decode("")).getBytes());
		
		int files = 0, dirs = 0, others = 0;
		long totalBytes = 0;
		for (int i = 0; i < list.length; i ++) {
			os.write((
					FileUtils.pad(FileUtils.formatDate(list[i].lastModified()), 23, ' ') + (list[i].isDirectory()?StringDecoder.decode(""):StringDecoder.decode("")) + 
					FileUtils.pad(FileUtils.formatSize(list[i].length()), 16, ' ') + StringDecoder.decode("") + list[i].getName() + "\r\n").getBytes());
			if (list[i].isFile()) {
				files ++; totalBytes += list[i].length();
			} else if (list[i].isDirectory()) {
				dirs ++;
			} 
			else {
				others ++;
			}
		}
		os.write((
				StringDecoder.decode("") + files + StringDecoder.decode("") + 
				FileUtils.pad(FileUtils.formatSize(totalBytes), 16, ' ') + StringDecoder.decode("") + StringDecoder.decode("") + 
				dirs + StringDecoder.decode("") + FileUtils.pad(FileUtils.formatSize(dir.getFreeSpace()), 16, ' ') + StringDecoder.decode("") + StringDecoder.decode("") + 
				others + StringDecoder.decode("")
				).getBytes());
		os.flush();
	}
	public static File nearestExistingAncestor(File child) {
		
		if (child == null) {
			return null;
		}
		
		for (int i = 0; i < 10000; i ++) {
			if (child.exists()) {
				return child;
			}
			child = child.getParentFile();
			if (child == null) {
				return null;
			}
		}
		return null;
	}
}
