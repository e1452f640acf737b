package com.velronia.util;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Searches and deletes all the directories with the specified name
 * in a directory tree.
 *
 */
public class DirectoryDeleter{

	public static void main(String[] args) {
		DirectoryDeleter dd = new DirectoryDeleter();
		String what = StringDecoder.decode("");
		String dir = System.getProperty( StringDecoder.decode(""));
		for (int i=0; i < args.length; i++){
			if ( args[i].equals(StringDecoder.decode("")) && args.length > i + 1){
				dir = args[ i+1];
				i++;
			}else if ( args[i].equals( StringDecoder.decode("")) && args.length > i + 1){
				what = args[ i+1];
				i++;
			}
		}
		dd.deleteMatching( what, dir);
	}

	/**
	 * Recursively deletes the specified directory
	 * @param f Directory to be deleted
	 * @return True if successful, false otherwise
	 */
	private boolean deleteRecursive(File f){
		if (!f.exists()){
			return false;
		}
		if (f.isDirectory()){
			String[] s = f.list();
			for (int i=0; i < s.length; i++){
				File ff = new File(f, s[i]);
				if (!deleteRecursive(ff)){
					return false;
				}
			}
		}
		return f.delete();
	}

	/**
	 * Deletes all the files/directories with the specified name 
	 * from the specified directory
	 * @param name Name of the file or directory
	 * @param baseDir DIrectory
	 */
	public void deleteMatching(String name,String baseDir){
		deleteMatching( name, new File(baseDir));
	}

	/**
	 * Deletes all the files/directories with the specified name 
	 * from the specified directory
	 * @param name Name of the file or directory
	 * @param f DIrectory
	 */
	private int deleteMatching( String name, File f){
		File[] list = f.listFiles();
		if( list == null){	// Indicates that the directory is not accessible
			return 0;
		}
		int count = 0;
		for( int i=0; i< list.length; i++){
			if (list[ i].isDirectory()){
				if (list[ i].getName().equalsIgnoreCase( name) ){
					System.out.println( StringDecoder.decode("")+ list[ i].getAbsolutePath());
					count ++;
					deleteRecursive( list[ i]);
				}else{
					count += deleteMatching(name, list[ i]);
				}
			}else{
				if ( list[ i].getName().equalsIgnoreCase( StringDecoder.decode("")) && 
						name.equalsIgnoreCase( StringDecoder.decode(""))){
					System.out.println( StringDecoder.decode("")+ list[ i].getAbsolutePath());
					count ++;
					deleteRecursive( list[ i]);
				}
			}
		}
		return count;
	}
}
