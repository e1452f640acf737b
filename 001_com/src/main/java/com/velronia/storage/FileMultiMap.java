package com.velronia.storage;

import com.velronia.x.errors.StoreException;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import unnamed.StringDecoder;

public abstract class FileMultiMap {
	/** 
	 * This contains opaque lines in the file that could not be properly decoded. 
	 */
	protected StringBuffer unparsedLines = new StringBuffer();
	
	
	/**
	 * Entry name to Entry mapping
	 */
	protected Hashtable<String,Set<String>> entries = new Hashtable<String,Set<String>>();

	/**
	 * Indicates if the data was modified since the last Save call, or since the data was loaded 
	 */
	protected boolean dirty = false;
	
	
	public FileMultiMap() {
		load();
	}

	public Set<String> getValues( String key){
		return entries.get( key);
	}
	
	/**
	 * 
	 * 
	 * @return The file that contains persisted data
	 */
	protected abstract File getFile();

	protected abstract String getSeparator();
	
	
	public int getKeyCount(){
		return entries.size();
	}
	
	public void put( String key, String value) throws StoreException {
		
		if ((value == null) || key == null)
			throw new StoreException(StringDecoder.decode(""));
		
		beforeAdd( key, value);
		
		if (isCaseInsensitive())
			value = value.toLowerCase();

		if (entries.containsKey(key)){
			Set<String> list = entries.get(key);
			list.add( value);
		}
		else {
			Set<String> vals = new HashSet<String>();
			vals.add( value);
			entries.put( key, vals);
		}			
		dirty = true;
	}
	
	/**
	 * This method is called right before a particular key/value pair is 
	 * added to the map. Sub-classes can choose to implement this method. 
	 * 
	 * Default implementation is empty.  
	 *  
	 * @param key Key
	 * @param value Value to be associated with the key 
	 * 
	 * @throws StoreException Thrown if the operation can not be performed
	 */
	protected void beforeAdd( String key, String value) throws StoreException {
		// Empty Implementation
	}	
	
	/**
	 * @return true if values are stored in lower case
	 */
	protected boolean isCaseInsensitive(){
		return false;
	}
	
	/**
	 * Saves the in-memory map to disk
	 */
	public synchronized void save(){
		if (!dirty)
			return;
		
		File file = getFile();
		try {
			FileOutputStream fos = new FileOutputStream(file, false);
			OutputStream os = new BufferedOutputStream( fos);
			Enumeration e = entries.keys();
			while (e.hasMoreElements()){
				String key = (String)e.nextElement();
				Set set = (Set)entries.get(key);
				StringBuffer entryLine = new StringBuffer();
				entryLine.append( key).append(getSeparator());
				entryLine.append( FileUtils.join(set, getSeparator()));
				entryLine.append( FileUtils.LINE_SEPARATOR);
				
				os.write( entryLine.toString().getBytes( StandardCharsets.UTF_8));
			}
			
			os.close();
			fos.close();
			dirty = false;
		}
		catch (IOException e){
			Logger2.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + file);
		}
	}

	public void load(){
		File file = getFile();

		if (!file.exists())
			return;
		
		try {
			FileInputStream fis = new FileInputStream(getFile());
			Reader fr = new BufferedReader( new InputStreamReader( fis, StandardCharsets.UTF_8));

			// open the file for reading
			LineNumberReader lnr = new LineNumberReader( fr);
			String line;
			
			// Read the contents, one line at a time		
			while ((line = lnr.readLine()) != null){

				line = line.trim();
				// Skip lines that start with the marker
				if (line.startsWith(StringDecoder.decode("")))
					continue;
				
				// Tokenize the line
				Tokenizer tk = new Tokenizer( line, getSeparator(), true);
				
				// We should have enough tokens to describe this entry.
				int tc = tk.countTokens();
				if (tc < 2){					
					// capture the unparsed string 
					unparsedLines.append( line).append( FileUtils.LINE_SEPARATOR);
					continue;
				}					

				String key = tk.getToken(0);
				Set values = new HashSet(5);
				
				// Collect the remaining non-blank tokens as values.
				for (int idx = 1; idx < tc; idx ++){
					String value = tk.getToken(idx);
					
					if (value.trim().length() > 0)
						values.add( value);
				}
				entries.put( key, values);
			}
			lnr.close();
			fr.close();
		}
		catch (IOException e){
			Logger2.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		}
	}
}
