package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.Ipv4Utils;
import com.velronia.sradef.servlet.flow.BlockLevel;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Singleton that counts requests per subject and block level and keeps the list of blocked names.
 */
public class NameBlocklist {
	
	private static NameBlocklist instance = null;
	private int maxCount;
	
	private Hashtable<BlockKey, Integer> counts = new Hashtable<BlockKey, Integer>(); 
	private Set<String> names = new HashSet<String>();
	private String filePath;
	private CachedFileList suffixSource;
	private List<String> prefixes = new ArrayList<String>();

	/**
	 * Returns all the blocked names, optionally in sorted order. 
	 * */
	public Iterator<String> listNames(boolean sortedOrder) {
		if (sortedOrder) {
			List<String> sns = new ArrayList<String>();
			sns.addAll(names);
			Collections.sort(sns);
			return sns.iterator();
			
		}else {
			return names.iterator();	
		}
	}
	
	/**
	 * Tests whether the given FQDN is on the blocklist.
	 * */
	public boolean isListed(String fqdn) {
		boolean result = names.contains(fqdn);
		if (result == false) {
			// Check to see if the IP address matches with the values in the list of prefixes, if any
			for (String address: prefixes) {
				if (Ipv4Utils.matchesHostPattern(fqdn, address)) {
					result = true;
					break;
				}
			}
		}
		if (result == true) {
			// Client is on the blocklist, make a record of it
			LoggingFW.log(10000, StringDecoder.decode(""), fqdn);
		}
		return result;
	}

	/**
	 * Describes each block level together with its ordinal value.
	 * */
	public String describeLevels() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode("")).append(BlockLevel.FIRST.ordinal()).append("\r\n");
		sb.append(StringDecoder.decode("")).append(BlockLevel.SECOND.ordinal()).append("\r\n");
		sb.append(StringDecoder.decode("")).append(BlockLevel.THIRD.ordinal()).append("\r\n");
		sb.append(StringDecoder.decode("")).append(BlockLevel.FOURTH.ordinal()).append("\r\n");
		sb.append(StringDecoder.decode("")).append(BlockLevel.FIFTH.ordinal()).append("\r\n");
		sb.append(StringDecoder.decode("")).append(BlockLevel.SIXTH.ordinal()).append("\r\n");
		sb.append(StringDecoder.decode("")).append(BlockLevel.SEVENTH.ordinal()).append("\r\n");
		return sb.toString();
	}
	
    /**
	 * Constructor for this Singleton class.
	 * */
	private NameBlocklist() {
		this.maxCount = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		this.filePath = "" + FileUtil2.BASE_DIR + StringDecoder.decode("");
		suffixSource = new CachedFileList(false, false, false) {
			protected File getFile() {
				return new File("", StringDecoder.decode(""));
			}
		};
		load();
		LoggingFW.log(10000, this, StringDecoder.decode("") + names.size());
	}
	
	/**
	 * Counts a request from the given subject at the given level. Once the count exceeds the limit, the subject
	 * is added to the list of names, unless its host name matches one of the known suffixes.
	 * 
	 * Returns the current count, or -1 if blocking is disabled or the subject is exempt. 
	 * */
	public int record(String subject, BlockLevel level, String errorMeaning) {
		
		if(!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) return -1; 
		
		// Do not count requests from addresses matched by the address filter, hence returning -1.
		AddressFilter af = AddressFilter.getInstance();
		if(af.matches(subject)) {
			return -1;
		}
		
		BlockKey key = new BlockKey(subject, level);
		Integer value = counts.get(key);
		int c = 0;
		if (value == null || value == 0) {
			c = 1;
			counts.put(key, c);
			
		}else{
			c = value;
			c++;
			counts.put(key, c);
		}
		if (c > maxCount && names.contains(subject) == false) {
			// Over the limit and not in the list yet. 
			if(System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))){
				LoggingFW.log(40000, this, StringDecoder.decode("") + subject + StringDecoder.decode("") + c + StringDecoder.decode("") + level + StringDecoder.decode("") + (errorMeaning == null? "" : errorMeaning));
				
			}else{
				LoggingFW.log(20000, this, StringDecoder.decode("") + subject + StringDecoder.decode("") + c + StringDecoder.decode("") + level);
			}
			
			if (matchesSuffix(subject)) {
				// No need to put it on the block list, but we won't be keeping count since it's already been detected.
				counts.remove(key);
				
			}else{
				addName(subject);
			}
		}
		
		return c;
		
	}
	
	/**
	 * For the given subject, it resolves the host name and compares it against the list of 
	 * suffixes.
	 * */
	private boolean matchesSuffix(String subject) {
		String fqdn = DnsResolver.reverseLookup(subject);
		// Now compare it against the suffix known suffix list, if the list is defined.
		List<String> suffixes = suffixSource.getEntries(false);
		for(String suf: suffixes) {
			if (fqdn.endsWith(suf)) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + subject + StringDecoder.decode("") + fqdn);
				return true;
			}
		}
		return false;
	}
	/**
	 * This is just a short-hand call.
	 * */
	public int record(String subject, BlockLevel level) {
		return record(subject, level, null);
	}
	/**
	 * Returns the number of times the named entity hits the system.
	 * */
	public List<String> listCounts() {
		List<String> strs = new ArrayList<String>();
		for (Enumeration<BlockKey> entries = counts.keys(); entries.hasMoreElements();) {
			BlockKey subject = entries.nextElement();
			strs.add(subject.toString() + StringDecoder.decode("") + counts.get(subject));
		}
		return strs;
	}
	
	/**
	 * This is the factory method for retrieving the instance of this Singleton class.
	 * */
	public static NameBlocklist getInstance() {
		if (instance == null) {
			instance = new NameBlocklist();
		}
		return instance;
	}
	
	/**
	 * This is called internally after making sure that this client is bad boy
	 * */
	public void addName(String name) {
		if (name == null) return;
		names.add(name);
	}

	/**
	 * This method loads up all the blocked entities.
	 * @return -1 if file not found, otherwise the total number of entries in the list.
	 * */
	public int load() {
		names = new HashSet<String>();
		File f = new File(filePath);
		if (!f.exists()) return -1;
		FileReader fr = null;
		LineNumberReader lnr = null;
		try{
			fr = new FileReader(f);
			lnr = new LineNumberReader(fr);
			String line = null;
			while((line = lnr.readLine()) != null) {
				if (line.trim().startsWith(StringDecoder.decode(""))) {
					continue;
				}
				if (line.trim().length() == 0) {
					continue;
				}
				line = line.trim();
				names.add(line);
				if(line.indexOf('/') > 0) {
					prefixes.add(line);
				}
			}
			fr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ e.getMessage());
		}
		return names.size();
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public boolean remove(String name) {
		// Remove all the entries for this name for all the levels
		
		List<BlockKey> keys = new ArrayList<BlockKey>();
		for (Enumeration<BlockKey> entries=counts.keys(); entries.hasMoreElements();) {
			BlockKey key = entries.nextElement();
			if(key.name.equals(name)) {
				keys.add(key);
			}
		}
		for(BlockKey bk : keys) {
			counts.remove(bk);
		}
		// Now take care of the names list
		return names.remove(name);
		
	}
	
	private static class BlockKey{
		private final String name;
		private final BlockLevel level;
		
		BlockKey(String name, BlockLevel level){
			this.name = name;
			this.level = level;
		}
		
		public int hashCode() {
			return this.toString().hashCode();
		}
		
		public String toString() {
			return name + ""+ level.ordinal();
		}
		
		public boolean equals(Object other) {
			if (other instanceof BlockKey) {
				BlockKey key = (BlockKey) other;
				if (level == key.level && name.equals(key.name)) {
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		} 
	}
	
}
