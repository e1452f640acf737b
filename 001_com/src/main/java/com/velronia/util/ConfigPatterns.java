package com.velronia.util;

import com.velronia.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

/**
 * This class builds a regular expression from two pattern config files. It can then be
 * used to quickly parse a block of text and collect the matched items.
 * This is implemented as a singleton class.
 */
public class ConfigPatterns {
	
	/** Pattern constructed using the contents of the pattern files */
	private Pattern pattern;
	
	/** base directory under which the pattern files reside */
	private String baseDir = "";
	
	/** true if the class has at least one pattern parsed correctly */
	private boolean hasPatterns;

	// Just one per VM
	private static ConfigPatterns instance = null;
	
	/**
	 * Private Constructor. Reads both pattern files and compiles the patterns.
	 * Failures are logged and leave the instance without patterns.
	 */
	private ConfigPatterns() {
		StringBuilder pat = new StringBuilder();
		File handlerPatterns = new File(this.baseDir, StringDecoder.decode("")); 
		File handlerDelimeters = new File(this.baseDir, StringDecoder.decode("")); 
		
		try {
			parseFile(resolvePath(StringDecoder.decode("")), pat, handlerPatterns);
			parseFile(resolvePath(StringDecoder.decode("")), pat, handlerDelimeters);
			pattern = Pattern.compile(pat.toString());			
			hasPatterns = pat.length() > 0;
		}
		catch (Throwable e) {
			Logger2.log (40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
	
	private String resolvePath(String relativePath) throws IOException {
		String path = System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));
		return new StringBuilder(StringDecoder.decode("")).append(path).append("").append(relativePath).toString();
	}
	
	/**
	 * Finds all the pattern match in 'source' and returns them as a list.
	 */
	public  Collection<String> findAll (String source) {
		Collection<String> result = new ArrayList<String>();
		for (Matcher m = pattern.matcher(source);m.find();) {
			result.add(m.group());
		}
		return result;
	}
	
	/**
	 * Sets the base directory for the pattern files.
	 */
	public void setBaseDir (String baseDir) {
		this.baseDir = baseDir; 
	}
	
	/**
	 * Returns true if at least one pattern has been loaded. 
	 */
	public boolean isLoaded () {
		return hasPatterns;
	}
	
	/**
	 * Appends one alternative to 'pat' for each non-empty line that contains ';'.
	 */
	private void parseFile (String defShebangLine, StringBuilder pat, File f) throws IOException {
		String content = readFileContent(defShebangLine, f);
		LineNumberReader lnr = new LineNumberReader(new StringReader(content));
		Matcher m = Pattern.compile(StringDecoder.decode("")).matcher("");
		for (String line; (line = lnr.readLine()) != null; ) {
			if (line.trim().isEmpty()) {
				continue;
			}
			if (line.startsWith(StringDecoder.decode(""))) {
				continue;
			}
			int pos;
			if ((pos = line.indexOf(';')) < 0) {
				continue;
			}
			final String patternLine = line.substring(0, pos);
			
			if (pat.length() > 0) {
				pat.append(StringDecoder.decode(""));
			}
			
			if (m.reset(patternLine).find()) {
				String grpName = m.group(1);
				String grpFormat = m.group(2);
				pat.append(StringDecoder.decode("")).append(grpName).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(grpFormat).append(StringDecoder.decode(""));
			}
			else {
				Scanner sc = new Scanner(patternLine);
				while (sc.hasNext()) {
					String lit = sc.next();
					pat.append(StringDecoder.decode("")).append(lit).append(StringDecoder.decode(""));
				}
				sc.close();
			}
			
		}
		lnr.close();
	}
	
	/**
	 * Returns the single instance, creating it on first use.
	 */
	public static ConfigPatterns getInstance () {
		if (instance == null) {
			instance = new ConfigPatterns();
		}
		return instance;
	}
	
	private String readFileContent (String defShebangLine, File f) {
		String content;
		content = FileUtils.readTextFile(defShebangLine, f);
		return content;
	}
}
