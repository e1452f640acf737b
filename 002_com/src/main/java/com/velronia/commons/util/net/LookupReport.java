package com.velronia.commons.util.net;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class LookupReport {

	public static void main(String args[]) {

		String path = FileUtil2.promptLine(StringDecoder.decode(""), StringDecoder.decode(""));
		String outFile = FileUtil2.promptLine(StringDecoder.decode(""), StringDecoder.decode(""));
		SmtpAddressVerifier verifier = new SmtpAddressVerifier(null);
		PrintWriter out = null;
		String em = "";
		Collection collection = new ArrayList(10);
		
		File file = new File ( path);
		try {
			out = new PrintWriter ( new FileWriter ( outFile), true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		FileUtils.readLinesInto(collection, file, false);
		
		if ( collection.size() == 0 ) {
			System.out.println( StringDecoder.decode(""));
		}
		
		for ( Iterator it = collection.iterator(); it.hasNext();) {
			em = (String) it.next();
			
			if ( em.indexOf(StringDecoder.decode("")) == -1) {
				continue;
			}
			
			try {
				List list = verifier.queryAllHosts("", em);
				for (int i = 0; i < list.size(); i ++) {
					SmtpAddressVerifier.LookupResult r = (SmtpAddressVerifier.LookupResult) list.get(i);
					
					String line = new StringBuilder("").append(em).append(StringDecoder.decode("")).append(r.host).append(StringDecoder.decode("")).append(
						r.greeting).append("").toString();
					out.println ( line);
					System.out.println ( line);
				}
			} catch (Exception e1) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(em).append(StringDecoder.decode("")).append(e1.getMessage()).toString());
				continue;
			}
		}
		
		out.flush();
		out.close();
	}

}
