package com.velronia.delta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Compares 2 files byte-wise, starting from the beginning, and prints the size 
 * of the longest common prefix. In other words, the location of the first 
 * byte where the 2 files differ.  
 * 
 * <p> If the 3rd input is provided, writes the common prefix to this file 
 * <p>
 * Arguments: &lt;file1&gt; &lt;file2&gt; [&lt;file3&gt;] 
 */
public class PrefixCompare {

	private static void printUsage() {
		System.out.println( unnamed.StringDecoder.decode("") );
	}
	
	public static void main(String[] args) {
		if ( args.length  < 2 ) {
			printUsage();
			return;
		}
		
		FileInputStream fis1 = null, fis2 = null;
		BufferedInputStream bis1 = null, bis2 = null;
		BufferedOutputStream bos3 = null;
		
		String f3 = null;
		String f1 = args[0];
		String f2 = args[1];
		if ( args.length >= 3 )
			f3 = args[2];

		try {
			File file1 = new File(f1);
			fis1 = new FileInputStream(file1);
			bis1 = new BufferedInputStream(fis1);

			File file2 = new File(f2);
			fis2 = new FileInputStream(file2);
			bis2 = new BufferedInputStream(fis2);

			if ( f3 != null ) {
				bos3 = new BufferedOutputStream( new FileOutputStream(f3));
			}
			int b1, b2;
			long prefixLength = 0;

			while (true) {
				b1 = bis1.read();
				b2 = bis2.read();
				if (b1 == -1 || b2 == -1 || b1 != b2)
					break;
				if (bos3 != null) 
					bos3.write(b1);
				prefixLength++;
			}
			
			System.out.println(unnamed.StringDecoder.decode("")+prefixLength);
			
			bis1.close();
			bis2.close();
			if ( bos3 != null)
				bos3.close();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
