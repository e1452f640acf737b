/*
 * Keeps a map from string keys to sets of string values in memory and mirrors it to a text file
 * whose location and separator come from subclasses. The constructor calls load, which parses one
 * key and its values per line; add2 adds a value and marks the map dirty, and save rewrites the
 * whole file only while dirty is set. Subclasses can reject entries through check and turn on
 * lower-casing of values through isCaseInsensitive.
 */
package com.velronia.commons.store2;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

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

/**
 * An abstract list-map. Takes care of file input and output for list-maps.
 * 
 */
public abstract class PersistentSetMap 
{	
	// ---------------------------------------------
	//		Instance members
	// ---------------------------------------------
	
	protected StringBuffer 			unparsedLines = new StringBuffer();
	protected Hashtable<String, Set<String>> 	keyToValues;
	protected boolean				dirty;		// Indicates if the contents of the map have been altered.
	
	// ---------------------------------------------
	//		Constructors
	// ---------------------------------------------

	{ 	keyToValues = new Hashtable<String, Set<String>>();
		dirty = false;
	}
	
	/**
	 * load runs inside this constructor, after the initializer block has created keyToValues but
	 * before any subclass field initializers, so getStorageFile and getSeparator are first called
	 * at that point.
	 */
	public PersistentSetMap ()
	{	load();
	}
	
	protected abstract File getStorageFile(); 
	protected abstract String getSeparator();


	
	/**
	 * Hook called by add2 before a pair is stored; the default accepts everything, and a subclass
	 * rejects a pair by throwing InvalidInputException.
	 */
	protected void check (String key, String val) throws InvalidInputException {}
	
	// ---------------------------------------------
	//		Methods
	// ---------------------------------------------
	
	/** 
	 * Saves the contents of the map to the storage file.
	 */
	public synchronized void save ()
	{	if ( !dirty ){
			return;
		}
		
		File file = getStorageFile();
		try {
			// Opening with append false truncates the file, so each save writes every key anew as
			// key, separator, values joined by the separator and a line break, in UTF-8 and in
			// Hashtable enumeration order.
			FileOutputStream fos = new FileOutputStream (file, false);
			OutputStream os = new BufferedOutputStream (fos);
			
			// Persist the list map
			for ( Enumeration<String> ke = keyToValues.keys(); ke.hasMoreElements(); ){
				String key = ke.nextElement();
				Set<String> arrV = keyToValues.get (key);
				StringBuffer sb = new StringBuffer();
				sb.append (key).append(getSeparator());
				sb.append (FileUtil2.join (arrV, getSeparator()));
				sb.append (FileUtil2.LINE_SEPARATOR);
				os.write (sb.toString().getBytes(StandardCharsets.UTF_8));
			}
			
			os.close();
			fos.close();
			// dirty is cleared only after both streams close; on an IOException the error is
			// logged and dirty stays set, so a later save tries again.
			dirty = false;
		
		}catch (IOException ie){
			LoggingFW.log (40000, this, 
					StringDecoder.decode("")+file+StringDecoder.decode("")+
					file);
		}
	}
	
	/** 
	 * Loads the contents from the file. Called in the constructor
	 */
	public void load ()
	{	
		File f = getStorageFile();
		if ( !f.exists() ){
			return;
		}
		
		try {
			FileInputStream fis = new FileInputStream (getStorageFile());
			Reader r = new BufferedReader(new InputStreamReader(fis,StandardCharsets.UTF_8));
			LineNumberReader lnr = new LineNumberReader (r);
			
			// Each trimmed line is skipped if it starts with the comment prefix; a line with fewer
			// than two tokens goes to unparsedLines; otherwise token 0 is the key and the
			// non-blank rest are values, so tokens k, x, blank, y give k mapped to {x, y}.
			for ( String sLine = lnr.readLine(); sLine != null; sLine = lnr.readLine() )
			{	sLine = sLine.trim();
			
				// Skip comment lines
				if ( sLine.startsWith (StringDecoder.decode("")) ){	continue; } 
			
				// Keep lines with fewer than two tokens unparsed
				Tokenizer st = new Tokenizer (sLine, getSeparator(), true);
				int nTokens = st.countTokens();
				if ( nTokens < 2 ){
					unparsedLines.append (sLine).append(FileUtil2.LINE_SEPARATOR);
					continue;
				}
			
				String key = st.getToken (0);
				Set<String> arrV = new HashSet<String>(5);
				for ( int j=1; j < nTokens; j++ ){
					String str = st.getToken (j);
					if ( str.trim().length() > 0 ) 
						arrV.add(str);
				}
				
				// put replaces any earlier set for the same key, so when a key appears on two
				// lines the later line wins; load never sets dirty.
				keyToValues.put (key, arrV);
			}
			
			lnr.close();
			r.close();
			
		} catch (IOException ie){
			LoggingFW.log (40000, this, 
					StringDecoder.decode("")+f+StringDecoder.decode("")+
					ie.getMessage());
		}
	}
	
	public int size()
	{	return keyToValues.size (); }

	/**
	 * Returns the set of values that the key maps to in the list.
	 * @param key Key
	 * @return Values that the key represents
	 */
	public Set<String> get (String key)
	{	return keyToValues.get(key);
	}
	
	public void add2 (String key, String value)
	throws InvalidInputException
	{	
		if ( value == null || key == null ){
			throw new InvalidInputException (StringDecoder.decode(""));
		}
		
		check (key, value);
		
		// Only the value is lower-cased; the key is stored as given.
		if ( isCaseInsensitive() ){	
			value = value.toLowerCase();
		}
		
		Set<String> al = null;
		// The stored set is changed in place; adding a value already present leaves it unchanged
		// but still sets dirty.
		if ( keyToValues.containsKey(key) ){
			al = keyToValues.get(key);
			al.add(value);
		} else {
			al = new HashSet<String>(); 
			al.add(value);
			keyToValues.put (key, al);
		}
		
		dirty = true;
	}
	
	protected boolean isCaseInsensitive(){ return false; }
}
