package com.velronia.server2;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handlers.HandlerType;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Manages 2 Factor Authentication entries. 
 * {@link TwoFactorManager} provides methods to retrieve entries from the
 * data file and to save them back to the file system.
 *
 */
public class TwoFactorManager {

	public static final String EMPTY = "";

	private boolean useXml;
	private static TwoFactorManager instance = null;
	
	private Map<String, AuthEntry> entries;
	private File dataDir = new File("");
	
	private AuthHandler primaryHandler, secondaryHandler, tertiaryHandler;
	private EntryValidator validator;
	
	public void setDataDir(File dataDir) {
		this.dataDir = dataDir;
	}

	public void removeEntry(String key) {
		if (key == null) {
			return;
		}
		this.entries.remove(key);
	}

	public static TwoFactorManager getInstance() {
		if (instance == null) {
			instance = new TwoFactorManager();
		}
		return instance;
	}
	
	/**
	 * Dispatch the request to the appropriate handler
	 * @param request Http servlet request object
	 * @param ae Authorization entry
	 */
	public void dispatchRequest(HttpServletRequest request, AuthEntry ae) {
		AuthHandler handler; 
		if ((handler = resolveHandler(ae)) == null) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("")
					+ ae.getType());
			return;
		}
		handler.sendCode(request, ae.getKey(), ae.getValue());
	}

	/**
	 * Saves the content of the internal memory to the configuration file, 
	 * as XML or as plain text depending on the storage pattern. Use {@link #load()} to load from file
	 */
	public void save() {
		if (useXml) {
			saveAsXml();
			return;
		}
		String nl = "\r\n";
		Writer writer;
		try {
			writer = new FileWriter(getDataFile());
			Iterator<AuthEntry> it = entries.values().iterator();
			while (it.hasNext()) {
				AuthEntry entry = it.next();
				writer.write(entry.toRecord() + nl);
			}
			writer.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + e.getMessage());
			return;
		}
	}

	public AuthHandler getTertiaryHandler() {
		return tertiaryHandler;
	}

	public AuthHandler getPrimaryHandler() {
		return primaryHandler;
	}

	/**
	 * Set {@link AuthHandler}s for primary and tertiary 2FAs
	 * @param primaryHandler Primary handler
	 * @param secondaryHandler Handler stored as the tertiary handler
	 */
	public void setHandlers(AuthHandler primaryHandler, AuthHandler secondaryHandler) {
		this.primaryHandler = primaryHandler;
		this.tertiaryHandler = secondaryHandler;
	}
	
	public void setTertiaryHandler(AuthHandler tertiaryHandler) {
		this.tertiaryHandler = tertiaryHandler;
	}

	/**
	 * Use {@link #getInstance()}
	 */
	private TwoFactorManager() {
		String value = System.getProperty(StringDecoder.decode(""), "");
		useXml = (value.equals(StringDecoder.decode("")));
		this.load();
	}

	public void setPrimaryHandler(AuthHandler primaryHandler) {
		this.primaryHandler = primaryHandler;
	}
		
	/**
	 * Loads the 2FA information from data file
	 * @param file The data file
	 * @return Number of records read
	 */
	@SuppressWarnings("unchecked")
	private int loadFromXml(File file) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			XMLDecoder d = new XMLDecoder(in);
			Object data;
			if ((data = d.readObject()) instanceof HashMap) {
				entries = (HashMap<String, AuthEntry>) data;
			}
			in.close();
			d.close();
			return entries.size();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") 
					+ e.getMessage());
			return -2;
		}
	}

	public void setValidator(EntryValidator validator) {
		this.validator = validator;
	}

	public void setSecondaryHandler(AuthHandler secondaryHandler) {
		this.secondaryHandler = secondaryHandler;
	}

	public AuthHandler resolveHandler(AuthEntry ae) {
		if (ae.getType() == HandlerType.PRIMARY) {
			return primaryHandler;
		} else if (ae.getType() == HandlerType.SECONDARY) {
			return secondaryHandler;
		} else if (ae.getType() == HandlerType.TERTIARY) {
			return tertiaryHandler;
		}
		return null;
	}

	/**
	 * Retrieve, from memory, {@link AuthEntry} associated with the supplied key.
	 * @param key Key of the information you are looking
	 * @return {@link AuthEntry} associated with the supplied key or null 
	 * if no match was found
	 */
	public AuthEntry getEntry(String key) {
		String value = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (value.equals(StringDecoder.decode(""))) {
			return entries.get(key);
		}
		return null;
	}
	
	/**
	 * Load data from XML or plain text files into memory.
	 * @return &gt;= 0 if data was loaded successfully | -1 no file to load from<br> 
	 *  -2 if data was not loaded successfully 
	 */ 
	public int load() {

		entries = new HashMap<String, AuthEntry>();
		File inputFile = getDataFile();
		if (!inputFile.exists()) {
			return -1;
		}

		// Read from XML
		if (useXml) {
			return loadFromXml(inputFile);
		}
		
		// Read from text file
		try {
			FileReader reader = new FileReader(getDataFile());
			LineNumberReader in2 = new LineNumberReader(reader);
			String l;
			while ( (l = in2.readLine()) != null) {
				if (l.trim().isEmpty()) {
					continue;
				}
				try {
					addEntry(new AuthEntry(l));
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, 
							StringDecoder.decode("") + l);
				}
			}
			in2.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") 
					+ e.getMessage());
			return entries.size();
		}
		return entries.size();
	}

	/**
	 * Returns the primary data file based on the storage pattern.
	 * @return Primary data file.
	 */
	public File getDataFile() {
		if (useXml) {
			return new File(dataDir, StringDecoder.decode(""));
		} else {
			return new File(dataDir, StringDecoder.decode(""));
		}
	}



	public boolean verify(HttpServletRequest request, String regAddress, String deviceCode) {
		AuthEntry entry;
		entry = getEntry(regAddress);
		AuthHandler handler;
		if ( (handler = resolveHandler(entry)) == null) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("")
					+ entry.getType()); 
			return false;
		}

		AuthResult result = handler.checkCode(request, regAddress, entry.getValue(), deviceCode);
		if (result == null) {
			return false;
		}
		if (result == AuthResult.VERIFIED) {
			return true;
		}
		return false;
	}

	public AuthHandler getSecondaryHandler() {
		return secondaryHandler;
	}

	public void removeInvalidEntries() {
		if (validator == null) {
			return;
		}
		List<String> toBeDeletedList = new ArrayList<String>();
		Iterator<String> it = this.entries.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (validator.accept(key) == false) {
				toBeDeletedList.add(key);
			}
		}
		it = toBeDeletedList.iterator();
		while (it.hasNext()) {
			String key = it.next();
			entries.remove(key);
		}
	}

	public void addEntry(AuthEntry authEntry) {
		if (entries == null) {
			entries = new HashMap<String, AuthEntry>();
		}
		this.entries.put(authEntry.getKey(), authEntry);
	}

	/**
	 * Save the content of the authorization entry objects to an XML file.
	 */
	private void saveAsXml() {
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(getDataFile()));
			XMLEncoder encoder = new XMLEncoder(out, "", true, 0);
			encoder.writeObject(entries);
			encoder.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") 
					+ e.getMessage());
		}
	}

}
