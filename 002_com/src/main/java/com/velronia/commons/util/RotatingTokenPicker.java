/*
 * Keeps one lazily created shared instance whose map holds, for each key, the last position handed
 * out. Each call moves that key one token further through the list. main prints a few rotations as
 * a demonstration.
 */
package com.velronia.commons.util;

import unnamed.StringDecoder;

import java.util.Hashtable;

/**
 * Hands out the tokens of a separated list in a rotating manner, remembering
 * the position for every key.
 */

public class RotatingTokenPicker {
    
    private static RotatingTokenPicker INSTANCE = null;
    
    /**
     * Maps each key to the index of the token it received last.
     */
    private Hashtable<String, Integer> indexes;
    
    public String nextToken(final String hostName, final String hostList) {
        return nextToken(hostName, hostList, StringDecoder.decode(""));
    }
    
    public static RotatingTokenPicker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RotatingTokenPicker();
        }
        return INSTANCE;
    }
    
    /**
     * The separator is a regular expression for String.split, and the key must not be null because
     * Hashtable rejects null keys. A list that splits into nothing gives an empty string. A single
     * token is returned without touching the stored index.
     */
    public String nextToken(final String hostName, final String tokenList, final String tokenSeparator) {
    	
        if (tokenList == null || tokenSeparator == null) {
            return "";
        }
        
        final String[] hosts = tokenList.split(tokenSeparator);
        if (hosts == null || hosts.length == 0) {
            return "";
        }
        
        if (hosts.length == 1) {
            return hosts[0];
        }

        // The next index is the last one plus one, wrapping to 0. With "a,b,c" and ",", successive
        // calls return a, b, c, a. The wrap also covers a list that has shrunk since the last
        // call.
        int index = 0;
        final Integer currentIndexInteger = this.indexes.get(hostName);
        if (currentIndexInteger != null) {
            index = currentIndexInteger.intValue() + 1;
        }
        
        if (index >= hosts.length) {
        	index = 0;
        }
        
        final String host = hosts[index];
        this.indexes.put(hostName, new Integer(index));
        
        return host;
    }
    
    private RotatingTokenPicker() {
        this.indexes = new Hashtable<String, Integer>(11);
    }
    

    public static void main(final String[] args) {
		String name = StringDecoder.decode("");
		String addrs = StringDecoder.decode("");
		
        for (int i = 0 ; i < 6 ; i++){
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + getInstance().nextToken(name, addrs).trim());
        }
        
		name = StringDecoder.decode("");
		addrs = StringDecoder.decode("");
		for (int i = 0 ; i < 20 ; i++){
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + getInstance().nextToken(name, addrs).trim());
        }

		name = StringDecoder.decode("");
		addrs = StringDecoder.decode("");
		for (int i = 0 ; i < 5 ; i++){
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + getInstance().nextToken(name, addrs).trim());
        }
        
    }
}
