/*
 * Loads two rule files once, turns each rule line into regex fragments appended to one buffer, and
 * compiles them into a single Pattern used by findMatches. getInstance creates the single instance
 * lazily, the constructor does all of the loading, and isEnabled reports whether any fragment was
 * produced. Corporate rules are appended before tenant-specific ones.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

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

public class RuleFileParser {
	
	/**
	 * Returns each non-overlapping match in order, or an empty list. Check isEnabled first:
	 * pattern stays null if loading threw, and with no rules it compiles from an empty string and
	 * matches the empty string at every position.
	 */
	public Collection<String> findMatches(String input) {
		Collection<String> list = new ArrayList<String>();
		Matcher matcher = pattern.matcher(input);
		while(matcher.find()){
			list.add(matcher.group());
		}
		return list;
	}

	/**
	 * Builds the path of a rule file from a system property.
	 * @throws IOException 
	 */
	private String buildPath(String name) throws IOException {
		// Reads a system property, with a decoded default, and wraps it in a decoded prefix
		// followed by the given file name.
		String path = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		return StringDecoder.decode("")+path+""+name;
	}

	private void appendRules(String path, StringBuilder sb, File corporateObjectRules) throws IOException {
		String str = readFileContents(path, corporateObjectRules);
		Pattern associationPattern = Pattern.compile(StringDecoder.decode(""));
		Matcher associationMatcher = associationPattern.matcher("");
		LineNumberReader lnr = new LineNumberReader(new StringReader(str));
		
		String aLine = null;
		while((aLine = lnr.readLine()) != null){
			if(aLine.trim().isEmpty()){
				continue;
			}
			
			/**
			 * ignore comment lines
			 */
			if(aLine.startsWith(StringDecoder.decode(""))){
				continue;
			}
			
			/**
			 * everything after this is considered as a comment
			 */
			int index = aLine.indexOf(';');
			// Lines without a semicolon are dropped; only the text before the first one counts as
			// a rule.
			if(index < 0){
				continue;
			}
			String aRule = aLine.substring(0, index);
			
			if(sb.length() > 0){
				sb.append("");
			}
			// When the association pattern matches, its two groups become wrapped fragments;
			// otherwise each whitespace-separated token of the rule is wrapped on its own.
			if(associationMatcher.reset(aRule).find()){
				String from = associationMatcher.group(1);
				String to = associationMatcher.group(2);
				sb.append(StringDecoder.decode(""))
				.append(from)
				.append(StringDecoder.decode(""));
				
				sb.append(StringDecoder.decode(""))
				.append(to)
				.append(StringDecoder.decode(""));
			} else{
				Scanner s = new Scanner(aRule);
				while(s.hasNext()){
					String next = s.next();
					sb.append(StringDecoder.decode(""))
					.append(next)
					.append(StringDecoder.decode(""));
				}
				s.close();
				continue;
			}
		}
		lnr.close();
	}

	private String readFileContents(String str1, File corporateObjectRules) {		
		return FileUtil2.loadTemplate(str1, corporateObjectRules);
	}

	/**
	 * baseDir still holds its initial value here, since getInstance constructs the instance before
	 * setBaseDir can be called, and later calls don't reload the rules. Any error is caught and
	 * logged, leaving pattern null and enabled false.
	 */
	private RuleFileParser() {
		StringBuilder sb = new StringBuilder();
		
		File corporateObjectRules = new File(baseDir, StringDecoder.decode(""));
		File tenantSpecificObjectRules = new File(baseDir, StringDecoder.decode(""));
		
		try {
			String path = buildPath(StringDecoder.decode(""));
			appendRules(path, sb, corporateObjectRules);
			path = buildPath(StringDecoder.decode(""));
			appendRules(path, sb, tenantSpecificObjectRules);
			pattern = Pattern.compile(sb.toString());
			enabled = sb.length() > 0;
		} catch (Throwable err){
			LoggingFW.log(40000, this, StringDecoder.decode("") + err.getMessage());
		}				
	}
	
	private String baseDir = "";
	private Pattern pattern = null;
	
	public void setBaseDir(String baseDir){
		this.baseDir = baseDir;
	}
	
	private boolean enabled = false;
	
	private static RuleFileParser instance = null;
	
	public static RuleFileParser getInstance() {
		if(instance == null){
			instance = new RuleFileParser();
		}
		return instance;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
