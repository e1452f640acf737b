/*
 * Deletes, under a root folder, each directory whose name equals a match string ignoring case,
 * together with its contents. Other directories are searched recursively, and a matched directory
 * is not searched further. Files are deleted only when both the file name and the match equal
 * fixed decoded names.
 */
package com.velronia.commons.util;

import java.io.File;

import unnamed.StringDecoder;

public class FolderPurger {
	
	public void purgeMatching(String match, String root) {
		deleteMatching(match, new File(root));
	}
	
	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; the first
	 * failure stops the walk and returns false.
	 */
	private boolean deleteRecursively(File file) {
		if(!file.exists()) {
			return(false);
		}
		
		if(file.isDirectory()) {
			String[] children = file.list();
			for(int i = 0; i < children.length; ++i) {
				boolean success = deleteRecursively(new File(file, children[i]));
				if (!success) {
					return(false);
				}
			}
		}
		
		return file.delete();
	}
	
	private int deleteMatching(String match, File folder) {
		File[] files = folder.listFiles();
		if(files == null) { // Does not exist, or not a folder
			return(0);
		}

		int ret = 0;
		for(int i = 0; i < files.length; ++i) {
			if(files[i].isDirectory()) {
				if(files[i].getName().equalsIgnoreCase(match)) {
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(files[i].getAbsolutePath()).toString());//$NON-NLS-1$
					// The count grows before deletion and the delete result is ignored, so the
					// method counts matches, not successful deletions.
					++ret;
					deleteRecursively(files[i]);
				} else {
					ret += deleteMatching(match, files[i]);
				}
			} else {
				if(files[i].getName().equalsIgnoreCase(StringDecoder.decode(""))) {//$NON-NLS-1$
					if(match.equalsIgnoreCase(StringDecoder.decode(""))) {//$NON-NLS-1$
						System.out.println(new StringBuilder(StringDecoder.decode("")).append(files[i].getAbsolutePath()).toString());//$NON-NLS-1$
						++ret;
						deleteRecursively(files[i]);
					}
				}
			}
		}
		return(ret);
	}
	
	public static void main(String[] args) {
		FolderPurger p = new FolderPurger();
		String match = StringDecoder.decode("");//$NON-NLS-1$
		String root = System.getProperty(StringDecoder.decode(""));//$NON-NLS-1$
		for(int i = 0; i < args.length; ++i) {
			if(args[i].equals(StringDecoder.decode(""))) {//$NON-NLS-1$
				// A flag given as the last argument has no value after it and is ignored, so the
				// default stays.
				if(args.length > i+1) {
					root = args[++i];
				}
			} else if(args[i].equals(StringDecoder.decode(""))) {//$NON-NLS-1$
				if(args.length > i+1) {
					match = args[++i];
				}
			}
		}
		
		p.purgeMatching(match, root);
	}
}
