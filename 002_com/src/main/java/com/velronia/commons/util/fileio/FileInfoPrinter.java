/*
 * Command-line tool that takes a path as its first argument and prints a system property, one line
 * for each of seven checks, and three numeric values. Every value comes from the FileOperations
 * that createFileOperations picks. All values are gathered first, then printed in a fixed order.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.zip.ZipConfig;

import java.io.File;
import java.util.Date;

import unnamed.StringDecoder;

public class FileInfoPrinter {
	public static void main(String[] args) {
		// With no arguments it prints a single decoded message and returns.
		if( args.length == 0 ) {
			System.out.println( StringDecoder.decode("") );
			return;
		}

        String os = System.getProperty(StringDecoder.decode(""));
        System.out.println( StringDecoder.decode("") + os );

		String fileName = args[0];
		File f = new File( fileName );
		// A missing file only prints a notice; the checks still run on the same path.
		if( ! f.exists() )
			System.out.println( StringDecoder.decode("") + fileName + StringDecoder.decode("") );
		FileOperations fo = createFileOperations();
		
		boolean isEmptyDirectory = fo.isEmptyDirectory(f);
		boolean isExecutable = fo.isExecutable(f);
		boolean isFile = fo.isFile(f);
		boolean isDirectory = fo.isDirectory(f);
		boolean isRoot = fo.isRoot(f);
		
		boolean isLocked = fo.isLocked(f);
		boolean isSymlink = fo.isSymlink(f);

		long lastModified = fo.getLastModified(f);
		long size = fo.getSize(f);
		long totalSpace = fo.getTotalSpace(f);
		
		// Each check prints the file name followed by one of two decoded texts, depending on the
		// flag.
		if( isEmptyDirectory )
			System.out.println( fileName + StringDecoder.decode("") );			
		else
			System.out.println( fileName + StringDecoder.decode("") );
			
		if( isExecutable )
			System.out.println( fileName + StringDecoder.decode("") );
		else
			System.out.println( fileName + StringDecoder.decode("") );

		if( isFile )
			System.out.println( fileName + StringDecoder.decode("") );
		else
			System.out.println( fileName + StringDecoder.decode("") );

		if( isDirectory )
			System.out.println( fileName + StringDecoder.decode("") );
		else
			System.out.println( fileName + StringDecoder.decode("") );

		if( isRoot )
			System.out.println( fileName + StringDecoder.decode("") );
		else
			System.out.println( fileName + StringDecoder.decode("") );

		if( isLocked )
			System.out.println( fileName + StringDecoder.decode("") );
		else
			System.out.println( fileName + StringDecoder.decode("") );

		if( isSymlink )
			System.out.println( fileName + StringDecoder.decode("") );  
		else
			System.out.println( fileName + StringDecoder.decode("") );  
		
		// Each number is passed to Date, so it is shown as a time in milliseconds since the epoch.
		System.out.println( StringDecoder.decode("") + new Date( lastModified).toString() );
		System.out.println( StringDecoder.decode("") + new Date( size).toString() );
		System.out.println( StringDecoder.decode("") + new Date( totalSpace).toString() );
	}
	
	/**
	 * Picks NioFileOperations when ZipConfig.isNonStandardRuntime is true and PlainFileOperations
	 * otherwise; the FileOperations tests also get their instance here.
	 */
	public static FileOperations createFileOperations() {
		if( ZipConfig.isNonStandardRuntime() )
			return new NioFileOperations();
		else
			return new PlainFileOperations();
	}
	
}
