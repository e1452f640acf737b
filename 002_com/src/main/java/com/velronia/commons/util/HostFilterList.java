/*
 * Holds host patterns loaded from a file through FileBackedData and tests host names against them.
 * getInstance creates one shared instance, whose constructor reads the file. readFile
 * post-processes the loaded lines, and matchesHost refreshes the data when needed before checking
 * each pattern.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.Ipv4Utils;
import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Represents a slightly flexible manner to match a host name or an IP address to what
 * is specified in the host filter file
 */

public class HostFilterList extends FileBackedData {

	private static HostFilterList INSTANCE=null;
	
	public static HostFilterList getInstance(){
		if(INSTANCE==null)
			INSTANCE = new HostFilterList();
		return INSTANCE;
	}	
	
	/**
	 * Returns true when any stored pattern matches according to Ipv4Utils.matchesHostPattern, and
	 * false for an empty list.
	 */
	public boolean matchesHost(String host){
		readIfNecessary();
		for(Iterator<String> it = getData(false).iterator(); it.hasNext();){
			if(Ipv4Utils.matchesHostPattern(host, it.next())){
				return true;
			}
		}
		return false;
	}
	
	private HostFilterList(){
		super(false, false, true);
		readFile();
		
	}
	
	@Override
	protected void readFile(){
		super.readFile();
		Collection<String> newData;
		if(duplicatesAllowed)
			newData = new HashSet<String>();
		else
			newData = new ArrayList<String>();
		
		for(Iterator<String> it = data.iterator(); it.hasNext();){
			String item = it.next();
			if(item.toLowerCase().startsWith(StringDecoder.decode(""))){
				try{
					// Only tokens that pass FileUtil2.isIpAddress are kept. If the expansion
					// fails, the line is logged and dropped.
					String expanded = FileUtil2.padLeft(item.trim(), 5000, "");
					for(String ip : FileUtil2.splitTokens(expanded)){
						if(FileUtil2.isIpAddress(ip, true)){
							newData.add(ip);
						}
					}						
				}
				catch(VelroniaException e){
					LoggingFW.log(40000, this, StringDecoder.decode("")+item+StringDecoder.decode("")+e.getMessage());
				}
			}
			else{
				newData.add(item);
			}
		}
		data = newData;
	}
	

	@Override
	protected String getFileDescription() {
		return StringDecoder.decode("")+
			FileUtils.NEWLINE+StringDecoder.decode("")+
			FileUtils.NEWLINE+StringDecoder.decode("")+
			FileUtils.NEWLINE+StringDecoder.decode("")+
			FileUtils.NEWLINE+StringDecoder.decode("")+
			FileUtils.NEWLINE+StringDecoder.decode("")+
			FileUtils.NEWLINE+StringDecoder.decode("")+
			FileUtils.NEWLINE;
	}

	@Override
	public File getFile() {
		return new File(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
	}

}
