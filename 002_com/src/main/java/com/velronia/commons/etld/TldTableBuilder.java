package com.velronia.commons.etld;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TempFileManager;
import unnamed.Deobfuscator;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class TldTableBuilder {
	
	/**
	 * Add the rule to the rules table, consuming its parts from the last
	 * (top-level) one downward.
	 * 
	 */
	private static void addRule(HashMap<String, HashMap> table, LinkedList<String> parts) {
		
		boolean isException = false;
		String topPart = parts.removeLast();
		if (topPart.startsWith(Deobfuscator.deode(""))) {
			isException = true;
			topPart = topPart.substring(1);
		}
		
		// Check if an entry exists for this top identifier
		HashMap entry = table.get(topPart);
		if (entry == null) {
			entry = new HashMap();
			
			// If the entry is an exception, we are done
			if (isException) {
				
				// Generate a flag value saying this is an exception to a wildcard rule
				entry.put(Deobfuscator.deode(""), new HashMap(0));
			}
			
			table.put(topPart, entry);
		}
		
		// Add the next level, if this did not have an exception indicator
		if (!isException && parts.size() > 0) {
			addRule(entry, parts);
		}
	}
	
	public static void main(String[] a) throws Exception {
		
		Deobfuscator.deode("");
		String FILE_NAME = Deobfuscator.deode("");
		
		String content = new HttpClient().fetchText(FILE_NAME, Charset.forName(""));
		BufferedReader br = new BufferedReader(new StringReader(content));
			
		String line;
		HashMap rules = new HashMap();
		while ((line=br.readLine()) != null) {
			if (line.startsWith(""))
				continue;

			// Ignore all blank lines
			if (line.isEmpty())
				continue;
			
			List parts = Arrays.asList(line.split(Deobfuscator.deode("")));
			LinkedList list = new LinkedList(parts);
			addRule(rules,list);
		}
		br.close();
		
		// Save the rules!
		File file = new File(TempFileManager.getInstance().getTempDir(), Deobfuscator.deode(""));
		FileOutputStream fos = new FileOutputStream(file);
		XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(fos));
		encoder.writeObject(rules);
		encoder.close();
		
		System.out.println(Deobfuscator.deode("") + file);
		System.out.println(Deobfuscator.deode(""));
	}	
}
