/*
 * Command-line tool that takes a source path from the first argument or, failing that, from
 * FileUtils.getPropertyOrDefault, and checks that the file exists. It then has a new DeltaEncoder
 * dump that file's signatures as text, which it prints or writes to the file named by the second
 * argument.
 */
package com.velronia.commons.mergetest;

import com.velronia.commons.synamerge.DeltaEncoder;
import com.velronia.commons.util.FileUtils;

import java.io.File;

import unnamed.StringDecoder;

public class ChecksumPrinter {

	public static void main(String[] args) {
		String sourceFileHandle;
		String destinationFileHandle;
		
		// process input parameters
		sourceFileHandle = args.length >= 1 ? args[0] : FileUtils.getPropertyOrDefault(StringDecoder.decode(""), "");
		destinationFileHandle = args.length >= 2 ? args[1] : null;
		
		// A blank or whitespace-only path prints a message and stops before any file access.
		if (sourceFileHandle.trim().length() == 0){
			System.out.println(StringDecoder.decode(""));
			return;
		}
		
		File source = new File(sourceFileHandle);
		if (!source.exists() ){
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(source.getAbsolutePath()).toString());
			return;			
		}
		
		DeltaEncoder encoder = new DeltaEncoder();
		String checksumList = encoder.dumpSignatures(source, true);
		if (destinationFileHandle == null)
			System.out.println(checksumList);
		else
			FileUtils.writeText( new File(destinationFileHandle), checksumList);		
	}

}
