/*
 * Command-line tool that compares two files byte by byte from the start and prints how many
 * leading bytes they share. If a third path is given, that shared prefix is also copied there.
 * Counting stops at the first differing byte or when either file ends.
 */
package com.velronia.commons.synamerge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.Messages;

public class DiffCounter {


	private static void printUsage(){
		System.out.println(Messages.decode(""));
	}

	public static void main(String[] args) {
		BufferedInputStream in1, in2;
		BufferedOutputStream out;

		if(args.length < 2){
			printUsage();
			return;
		}
		in1 = in2 = null;
		out = null;
		String s1 = args[0];
		String s2 = args[1];
		String s3 = null;
		if(args.length >= 3)
			s3 = args[2];
		try{
			in1 = new BufferedInputStream(new FileInputStream(new File(s1)));
			in2 = new BufferedInputStream(new FileInputStream(new File(s2)));
			if(s3 != null)
				out = new BufferedOutputStream(new FileOutputStream(s3));
			long filesAreEqual = 0;
			BufferedInputStream inputStream = in1;

			// Count the leading bytes both files have in common
			do{
				int k = inputStream.read();
				int j = in2.read();
				// read returns -1 at end of stream, so the shorter file bounds the count.
				if(k == -1 || j == -1)
					break;
				if(k != j)
					break;
				// Only bytes already known to match are written, so the output file holds exactly
				// the counted prefix.
				if(out != null)
					out.write(k);
				inputStream = in1;
				filesAreEqual++;
			}while(true);
			System.out.println(Messages.decode("") + filesAreEqual);
			in1.close();
			in2.close();
			if(out != null)
				out.close();
			return;
		}catch(IOException exception){
			exception.printStackTrace();
		}

	}

}
