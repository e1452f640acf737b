package com.velronia.commons.tfa;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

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
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Singleton for performing 2 Factor Auth
 */
public class TwoFactorAuthManager {
	/*
	 * Where is the configuration file placed, the location can be changed
	 */
	private File configDir = new File("config");
	/*
	 * This is used for logging mainly
	 */
	public final static String LOG_SOURCE = "TwoFactorAuth";
	
	/*
	 * Validators for each scheme
	 */
	private TwoFactorValidator emailValidator;
	private TwoFactorValidator smsValidator;
	private TwoFactorValidator totpValidator;
	
	/*
	 * User/Record cache -- the key is the userId
	 */
	private Map<String, TFARecord> records;
	
	/*
	 * Singleton instance
	 */
	private static TwoFactorAuthManager instance = null;
	
	/* 
	 * Storage configuration
	 */
	private boolean useXmlStorage = System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))? true: false;
	
	/* 
	 * Optional filter so we can clean up the stale entrys from the record cache
	 */
	private RecordFilter recordFilter;

	/*
	 * Writes the current data into XML file
	 */
	private void writeXml() {
		try {
			BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(getStorageFile()));
			XMLEncoder e = new XMLEncoder(stream, "UTF-8", true, 0);
			e.writeObject(records);
			e.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/*
	 * Save the data back to file
	 */
	public void save() {
		if(useXmlStorage) {
			writeXml();
			return;
		}
		
		/*
		 * Prepare the file for storage
		 */
		String EOL = "\r\n";
		try {
			Writer w = new FileWriter(getStorageFile());
			for (TFARecord r: records.values()) {
				String str = r.deflate() + EOL;
				w.write(str);
			}
			w.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}		
	}

	
	/*
	 * Determines if the challenge supplied by the user is valid
	 */
	public boolean verify(HttpServletRequest request, String userId, String challenge) {
		TFARecord record = getRecord(userId);
		
		TwoFactorValidator validator = getValidatorFor(record);
		if(validator == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + record.getTfaType());
			return false;
		}
		
		TwoFactorValidator.TFAValidatorResults result = validator.validate(request, userId, record.getTfaData(), challenge);
		
		if(result != null && result == TwoFactorValidator.TFAValidatorResults.pass ){
			return true;
		}
		return false;
	}
	
	/*
	 * Force records purge
	 */
	public void purgeRecords() {
		if(recordFilter == null) return;
		
		List<String> staleEntries = new ArrayList<String>();
		for (String key: records.keySet()) {
			if(!recordFilter.accept(key)) {
				staleEntries.add(key);
			}
		}
		
		for (String entry: staleEntries) {
			records.remove(entry);
		}
	}
	
	public void setRecordFilter(RecordFilter filter) {
		this.recordFilter = filter;
	}
	
	
	/*
	 * Fetch the record of the requested user from the cache if the storage property 
	 * allows it, otherwise return null
	 */
	public TFARecord getRecord(String userId) {
		if(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			return records.get(userId);
			
		} else {
			return null;
		}
	}

	/*
	 * File holding the storage
	 */
	public File getStorageFile() {
		if(useXmlStorage) {
			return new File(configDir, StringDecoder.decode(""));
		}
		return new File(configDir, StringDecoder.decode(""));
	}
	
	/*
	 * This may be called either from within this class or form someplace else.
	 */
	public TwoFactorValidator getValidatorFor(TFARecord record) {
		if(record.getTfaType() == TFARecord.TFAType.tfaEmail) {
			return emailValidator;
		} else if(record.getTfaType() == TFARecord.TFAType.tfaSms) {
			return smsValidator;
		} else if(record.getTfaType() == TFARecord.TFAType.tfaTotp) {
			return totpValidator;
		}
		return null;
	}

	
	/*
	 * Load all the records from the storage file
	 */
	public int load() {
		records = new HashMap<String, TFARecord>();
		
		File file = getStorageFile();
		if(!file.exists()) {
			return -1;	// No storage file
		}
		
		if(useXmlStorage) {
			return loadXml(file);
		}
		
		try {
			FileReader fr  = new FileReader(getStorageFile());
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			while((line = lnr.readLine()) != null) {
				if(line.trim().isEmpty()) continue;
				try {
					addRecord(new TFARecord(line));
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + line);
				}
			}
			lnr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		return records.size();
	}
	
	/*
	 * Load the XML file into memory, and get everything.
	 * Return the number of records loaded
	 */
	private int loadXml(File file) {
		try {
			InputStream stream = new BufferedInputStream(new FileInputStream(file));
			XMLDecoder decoder = new XMLDecoder(stream);
			Object object = decoder.readObject();
			if(object instanceof HashMap) {
				records = (HashMap) object;
			}
			stream.close();
			decoder.close();
			return records.size();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return -2;
	}
	
	/*
	 * Add the record in memory
	 */
	public void addRecord(TFARecord record) {
		if(records == null) {
			records = new HashMap<String, TFARecord>();
		}
		
		records.put(record.getUserId(), record);		
	}
	
	public void removeRecord(String userId) {
		if(userId != null) {
			records.remove(userId);
		}
	}
	
	private TwoFactorAuthManager() {
		load();
	}
	
	/**
	 * This is how the singleton should be accessed
	 * @return
	 */
	public static TwoFactorAuthManager getInstance() {
		if(instance == null) {
			instance = new TwoFactorAuthManager();
		}
		return instance;
	}
	
	/*
	 * Send a challenge to the client (could be SMS, Email or other means)
	 */
	public void sendCode(HttpServletRequest request, TFARecord record) {
		TwoFactorValidator validator = getValidatorFor(record);
		if(validator == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + record.getTfaType());
			return;
		}
		
		validator.sendCode(request, record.getUserId(), record.getTfaData());
	}
	
	
	/**
	 * @return the emailValidator
	 */
	public TwoFactorValidator getEmailValidator() {
		return emailValidator;
	}
	/**
	 * @param emailValidator the emailValidator to set
	 */
	public void setEmailValidator(TwoFactorValidator emailValidator) {
		this.emailValidator = emailValidator;
	}
	/**
	 * @return the smsValidator
	 */
	public TwoFactorValidator getSmsValidator() {
		return smsValidator;
	}
	/**
	 * @param smsValidator the smsValidator to set
	 */
	public void setSmsValidator(TwoFactorValidator smsValidator) {
		this.smsValidator = smsValidator;
	}
	
	public void setValidators(TwoFactorValidator emailValidator, TwoFactorValidator totpValidator) {
		this.emailValidator = emailValidator;
		this.totpValidator = totpValidator;
	}

	/**
	 * @return the totpValidator
	 */
	public TwoFactorValidator getTotpValidator() {
		return totpValidator;
	}

	/**
	 * @param totpValidator the totpValidator to set
	 */
	public void setTotpValidator(TwoFactorValidator totpValidator) {
		this.totpValidator = totpValidator;
	}

	
	
	/**
	 * @param configDir the configDir to set
	 */
	public void setConfigDir(File configDir) {
		this.configDir = configDir;
	}
	
	
	
}
