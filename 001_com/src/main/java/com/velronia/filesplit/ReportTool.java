/*
 * Takes a file path from the first argument, or from a prompt when no arguments are given, and
 * passes that file to DeltaCodec.describe. The report goes to standard output, or to the file
 * named by a second argument.
 */
package com.velronia.filesplit;

import com.velronia.commons.util.FileUtil2;
import com.velronia.delta.DeltaCodec;
import unnamed.StringDecoder;

import java.io.File;

/**
 * Use this class to understand what makes up checksums for a given file.<br>
 * <p>java com.velronia.filesplit.ReportTool /my/Source/File /my/Output/File<br>
 */
public class ReportTool {
	public static void main (String[] args) {
		String file1 = null;
		String file2 = null;
		if (args.length < 1) {
			file1 = FileUtil2.promptLine(StringDecoder.decode(""), "");
		} else {
			file1 = args[0];
		}
		if (args.length >= 2) {
			file2 = args[1];
		}

		// Blank input ends the program with a message before any file check.
		if (file1.trim().length() == 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		} 

		File f;
		if (!(f = new File(file1)).exists()) {
			System.out.println(StringDecoder.decode("") + f.getAbsolutePath());
			return;
		}
		String report = new DeltaCodec().describe(f, true);
		if (file2 == null) {
			System.out.println(report);	
		} else {
			FileUtil2.writeText(new File(file2), report);
		}	
	}
}
