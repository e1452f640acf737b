/*
 * Command-line job that reads domain lines from a file named in settings and asks SmtpVerifier for
 * each domain's server banners. It writes one line per server, holding the domain, server and
 * banner, to an output file and to standard output. The output writer is opened before the input
 * is read, so a bad output path ends the run with a stack trace before any domain is read.
 */
package com.velronia.dns;

import com.velronia.util.FileUtils;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportGenerator { 
 	
	public static void main(String[] args){
		String inFile = FileUtils.getSetting(StringDecoder.decode(""), StringDecoder.decode(""));
		String outFile = FileUtils.getSetting(StringDecoder.decode(""), StringDecoder.decode(""));
		
		SmtpVerifier verifier = new SmtpVerifier(null);
		List listOfRows = new ArrayList(10);
		// read in list of servers
		
		File f = new File(inFile);
		
		PrintWriter pw = null; 
		try {
			// Autoflush is on, so each println reaches the file at once.
			pw   = new PrintWriter(new FileWriter(outFile), true);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		} 
		
		
		FileUtils.readLines(listOfRows, f);
		// An empty list only prints a message; the loop below then has nothing to do.
		if (listOfRows.size() == 0){
			System.out.println(StringDecoder.decode(""));
		}
		for (Iterator i=listOfRows.iterator(); i.hasNext();){
			String domainAddress = (String)i.next();
			// Lines without the decoded marker are skipped without being reported.
			if (domainAddress.indexOf(StringDecoder.decode("")) == -1){
				continue;
			}
			try {
				List log = verifier.fetchBannersForDomain("", domainAddress);
				for (int k=0; k<log.size(); k++){
					ReportRow row = (ReportRow)log.get(k);
					StringBuilder sb = new StringBuilder();
					sb.append("").append(domainAddress).append(StringDecoder.decode("")).append(row.server).append(StringDecoder.decode("")).append(row.banner).append("");
					pw.println(sb.toString());
					System.out.println(sb.toString());
				}
			} catch (Exception e) {
				System.out.println(StringDecoder.decode("") + domainAddress + StringDecoder.decode("") + e.getMessage());
			}
		}
		
		pw.flush();
		pw.close();
	}
	
}
