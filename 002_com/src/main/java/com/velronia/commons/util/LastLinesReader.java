package com.velronia.commons.util;

import com.velronia.commons.util.regex.RegexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class reads the last N lines of a file
 */
public class LastLinesReader {

	
    private File file;
    

    
    /**
     * Reads the last lines of a file and prints them with the time taken
     */
    public static void main(String[] args) {

    	LastLinesReader me = new LastLinesReader(StringDecoder.decode(""));
    	long start = System.currentTimeMillis();
    	String lines = me.readLastLines(20, null, false);
    	System.out.println(new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis()-start).append(StringDecoder.decode("")).toString());
    	System.out.println(lines);
    }
    
	/**
	 * Read the last lines
	 * @param lines number of lines to keep
	 * @param filter regular expression a line must match, or null for all lines
	 * @param normalize true to normalize each kept line
	 * @return the lines, each followed by a line separator
	 */
    public String readLastLines(int lines, String filter, boolean normalize){
    	return readLastLinesInto(lines, filter, normalize, null);
    }

    public String readLastLinesInto(int lines, String filter, boolean normalize, List<String> into){
    	
    	// Ring buffer holding the last lines read
    	String [] store = new String[lines];
    	int red=0;
    	
    	try {
        	LineNumberReader br = new LineNumberReader(new BufferedReader(new FileReader(file)));
        	String line;
        	while ((line = br.readLine()) != null) { 
        		
        		if (filter != null && filter.length() > 0){
        			if (!RegexUtils.containsMatch(line, filter)){
        				continue;
        			}
        		}
        		
        		if (red >= lines)
        			red = 0;
        		store[red++] = line;
        	}
        	br.close();
        	
        	if (normalize)
        		for (int i=0; i<store.length; i++)
        			store[i] = FileUtil2.normalize(store[i]);
        	
        	// We're good, we have the last lines
        	StringBuffer sb = new StringBuffer(32000);
            for (int i=red; i<lines; i++){
            	if (store[i] != null){
            		sb.append(store[i]).append(FileUtil2.LINE_SEPARATOR);
            		if (into != null) into.add(store[i]);
            	}
            }
            
            for (int i=0; i<red; i++){
            	if (store[i] != null){
            		sb.append(store[i]).append(FileUtil2.LINE_SEPARATOR);
            		if (into != null) into.add(store[i]);
            	}
            }
            
            return sb.toString();
    	}catch(FileNotFoundException e){
    		return new StringBuilder("").append(file.getAbsolutePath()).append(StringDecoder.decode("")).toString();
    	}catch(IOException e){
    		return new StringBuilder("").append(e.getMessage()).toString();
    	}        
    } // End reading        
    
    public LastLinesReader(String filename){
    	file = new File(filename);
    } 
    public LastLinesReader(File file){
        this.file = file;
    } 

    
    
}
