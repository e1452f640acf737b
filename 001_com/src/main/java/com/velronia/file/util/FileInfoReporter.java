/*
 * Prints the file-system properties of the path given as the first command-line argument, as
 * reported by the FileOperations that createOperations selects. It prints a system property, then
 * queries every indicator and prints one of two messages for each boolean and three formatted
 * dates. With LocalFileOperations, secure and link are always false, while readable, writable and
 * executable are always true.
 */
package com.velronia.file.util;

import com.velronia.common.util.zip.ZipStreamFactory;

import java.io.File;
import java.util.Date;

public class FileInfoReporter {

	/**
	 * Test - Reports all indicators from underlying file system.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Without an argument it prints a message and exits.
		if(args.length == 0) {
			System.out.println(unnamed.D.k(""));
			return;
		}
		
		String pathValue = System.getProperty(unnamed.D.k(""));
		System.out.println(unnamed.D.k("") + pathValue);
		
		String fileNameOfinterest = args[0];
		File fileOfInterest = new File(fileNameOfinterest);

		if(!fileOfInterest.exists()) {
			// Reporting continues even when the file does not exist.
			System.out.println(unnamed.D.k("") + fileNameOfinterest + unnamed.D.k(""));
		}

		FileOperations fo = createOperations();

		boolean secure = fo.isSecure(fileOfInterest);
		boolean link   = fo.isLink(fileOfInterest);
		boolean regFile = fo.isRegularFile(fileOfInterest);
		boolean dir = fo.isDirectory(fileOfInterest);
		boolean readable = fo.isReadable(fileOfInterest);
		boolean exec = fo.canExecute(fileOfInterest);
		boolean write = fo.isWritable(fileOfInterest);
		// With LocalFileOperations all three times come from lastModified, which is 0 for a
		// missing file, so each date prints the epoch.
		long timestamp = fo.getTimestamp(fileOfInterest);
		long modifiedTime = fo.getModifiedTime(fileOfInterest);
		long lastModified = fo.getLastModified(fileOfInterest);

		if(secure) {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		} else {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		}

		if(link) {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		} else {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		}

		if(regFile) {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		} else {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		}

		if(dir) {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		} else {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		}

		if(readable) {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		} else {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		}

		if(exec) {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		} else {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		}

		if(write) {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		} else {
			System.out.println(fileNameOfinterest + unnamed.D.k(""));
		}

		System.out.println(unnamed.D.k("") + new Date(timestamp).toString());
		System.out.println(unnamed.D.k("") + new Date(modifiedTime).toString());
		System.out.println(unnamed.D.k("") + new Date(lastModified).toString());

	}

	public static FileOperations createOperations() {
		// Native operations are used only when ZipStreamFactory reports its native support
		// available.
		if(ZipStreamFactory.isNativeAvailable()) {
			return(new NativeFileOperations());
		} else {
			return(new LocalFileOperations());
		}
	}

}
