/*
 * Builds the rule tree that EffectiveTldLookup reads back with XMLDecoder: it fetches a text list
 * of rules over HTTP, turns each non-blank line into a path of nested HashMaps, and writes the
 * root map with XMLEncoder to a file in the temp directory.
 */
package com.velronia.etld;

import com.velronia.util.TempFileManager;
import com.velronia.web.HttpClient;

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

import unnamed.StringDecoder;

class TldXmlBuilder {
	public static void main(String[] args) throws Exception {
		// read the list of effective TLDs
		StringDecoder.decode("");
		String sourceUrl = StringDecoder.decode("");
		String content = new HttpClient().readText(sourceUrl, Charset.forName(""));

		BufferedReader reader = new BufferedReader(new StringReader(content));
		HashMap<String, HashMap> hashMap = new HashMap<String, HashMap>();
		
		String line = null;
		while ((line = reader.readLine()) != null) {
			// skip prefixed and blank lines
			if (line.startsWith(""))
				continue;
			if (line.isEmpty())
				continue;
			
			String [] domainArray = line.split(StringDecoder.decode(""));
			List<String> domainArrayList = Arrays.asList(domainArray);
			LinkedList<String> domainLinkedList = new LinkedList<String>(domainArrayList);
			addToTree(hashMap, domainLinkedList);
		}
		
		reader.close();
		
		File outFile = new File(TempFileManager.getInstance().getTempDir(), StringDecoder.decode(""));
		FileOutputStream out = new FileOutputStream(outFile);
		XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(out));
		encoder.writeObject(hashMap);
		// Closing writes the end of the XML and flushes the buffer; without it the file may be cut
		// short.
		encoder.close();
		
		System.out.println(StringDecoder.decode("") + outFile);
		System.out.println(StringDecoder.decode(""));		
	}

	/**
	 * Takes one label per call from the end, so labels [a, b, c] give the path c, then b, then a;
	 * an existing child map is reused, so rules sharing a suffix share a branch.
	 */
	private static void addToTree(HashMap<String, HashMap> hashMap, LinkedList<String> domainLinkedList) {
		boolean wildcard = false;
		String tld = domainLinkedList.removeLast();
		
		// A marked label loses its first character, gets a marker key in its new child map, and
		// ends the descent.
		if (tld.startsWith(StringDecoder.decode(""))) {
			tld = tld.substring(1);
			wildcard = true;
		}
		
		HashMap<String, HashMap> childLevelMap = hashMap.get(tld);
		if (childLevelMap == null) {
			childLevelMap = new HashMap<String, HashMap>();
			if (wildcard) {
				childLevelMap.put(StringDecoder.decode(""), new HashMap(0));
			}
			hashMap.put(tld, childLevelMap);
		}
		
		if (!wildcard && domainLinkedList.size() > 0) {
			addToTree(childLevelMap, domainLinkedList);
		}
	}
}
