package com.velronia.sradef.config;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.event.SaveListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.BitUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * 
 *  Provides an interface into AppConfig.xml file and also provides a structure of storing and managing application configuration 
 *  infomration as name-value pairs. 
 *  <p>
 * AppConfig.xml contains a list of parameters, each with a name, a value and a type. The type defines what type of data 
 * that name-value pair represents. 
 * 
 */
public class AppConfig {

	/**
	 * Name of the parameter that holds the flags value. This value is used by getFlag, and setFlag methods. 
	 */
	private String flagsParamName = "flags"; 
	

	/**
	 * Contains a list of values that have been stored encrypted. 
	 */
	private Set<String> encryptedNames = new HashSet<String>(); 
	

	/**
	 * A list of save listeners that are notified when the configuration is written to disk. 
	 */
	private List<SaveListener> saveListeners; 

	/**
	 * Enumerated value identifying that the database is run in embedded mode. Value: 1
	 */
	public static final int DBTYPE_EMBEDDED = 1; 
	/**
	 * Enumerated value identifying that the database is run in networked mode. Value: 2
	 */
	public static final int DBTYPE_NETWORKED = 2; 
	
	/**
	 * Hash table that holds all name value pairs in an in-memory copy of the configuration
	 */
	private Hashtable< String, ConfigHolder > holders; 
	
	/**
	 * Assigned when one of the getInstance() method is called.
	 */
	private static AppConfig instance = null; 
	
	
	/**
	 * Retrieves or creates an instance of the configuration file.  
	 * @return
	 */
	public static AppConfig getInstance() {
		if ( instance == null ) instance = new AppConfig(); 
		return instance; 
	}
	/**
	 * Returns the value of the specified parameter (name) as a string. If the parameter is not found, then the default value is 
	 * returned.  This method is not case sensitive. 
	 * @param name The name of the parameter to look for
	 * @param defaultValue This value is returned as default if the parameter is not found.  
	 * @return
	 */
	public String getStringValue(String name, String defaultValue) {
		ConfigHolder ch = holders.get( name.toLowerCase()); 
		if ( ch == null ) return defaultValue; 
		else return ch.getValue(); 
	}
	
	/**
	 * Returns the value of the specified parameter (name) as a string. If the parameter is not found, then an empty string is 
	 * returned. This method is not case sensitive. 
	 * @param name The name of the parameter to look for
	 * @return
	 */
	public String getStringValue(String name) {
		return getStringValue(name, ""); 
	}
	/**
	 * Returns the value of the specified parameter (name) as a large integer value. If the parameter is not found 
	 * or its value cannot be parsed as a Long, a NumberFormatException is thrown. This method is not case sensitive. 
	 * @param name The name of the parameter to look for
	 * @return
	 */
	public long getLongValue(String name) {
		return Long.parseLong( getStringValue(name, "")); 
	}
	/**
	 * Returns the value of the specified parameter (name) as a large integer value. If the parameter is not found or  
	 * the system is unable to parse the string as a long, then the default value is returned. This method is not case sensitive. 
	 * @param name The name of the parameter to look for
	 * @return
	 */
	public long getLongValue(String name, long defaultValue) {
		try {
			return Long.parseLong( getStringValue(name, defaultValue + "")); 
		} catch ( NumberFormatException nfe ) {
			return defaultValue; 
		}
	}
	
	/**
	 * Returns the value of the specified parameter (name) as a the integer value. If the parameter is not found or  
	 * the system is unable to parse the string as an interge, then the default value is returned. This method is not case sensitive. 
	 * @param name The name of the parameter to look for
	 * @return
	 */
	public int getIntValue(String name, int defaultValue) {
		try {
			return Integer.parseInt( getStringValue(name, defaultValue + "")); 
		} catch ( NumberFormatException nfe ) {
			return defaultValue; 
		}
	}
	
	
	/**
	 * Returns the value of the specified parameter as a boolean value. 
	 * @param name The name of the parameter.
	 * @return
	 */
	public boolean getBooleanValue(String name) {
		return getStringValue(name, "false").equals(StringDecoder.decode("")); 
	}

	
	/**
	 * Returns the value of the specified parameter as a double value. If the parameter is not found or its value 
	 * cannot be parsed, a NumberFormatException is thrown. 
	 * @param name The name of the parameter.
	 * @return
	 */
	public double getDoubleValue(String name) {
		return Double.parseDouble( getStringValue(name, "")); 
	}

	/**
	 * Returns the value of a parameter as a double. If the parameter is not found or cannot be parsed, 
	 * the default value is returned. 
	 * @param name name of the parameter.
	 * @param defaultValue The default value to be returned if the parameter is not found. 
	 * @return
	 */
	public double getDoubleValue(String name, double defaultValue) {
		try {
			return Double.parseDouble( getStringValue(name, defaultValue + "")); 
		} catch ( NumberFormatException nfe ) {
			return defaultValue; 
		}
	}

	/**
	 * Registers the name of a parameter whose value should be encrypted before it is saved to the file-system. 
	 * @param name Name of a parameter. 
	 */
	public void addEncryptedName( String name ) {
		this.encryptedNames.add( name );
	}
	
	/**
	 * Checks to see if a parameter is defined. This method is not case sensitive.
	 * @param name Name of the parameter. 
	 * @return
	 */
	public boolean isConfigured(String name) {
		if ( holders.get( name.toLowerCase() ) == null ) return false; 
		else return true; 
	}
	
	/**
	 * Adds a set of default values to the in-memory configuration. 
	 */
	private void loadDefaults() {
		try {
		addConfigValue( StringDecoder.decode(""), 	"", 					ConfigHolder.CT_STRING); 
		addConfigValue( StringDecoder.decode(""), 	"", 					ConfigHolder.CT_STRING); 
		addConfigValue( StringDecoder.decode(""), 	"", 					ConfigHolder.CT_STRING); 
		addConfigValue( "httpIP", 				"", 					ConfigHolder.CT_STRING); 
		addConfigValue( "httpPort", 			"",						ConfigHolder.CT_LONG); 
		addConfigValue( "httpPort2", 			StringDecoder.decode(""), ConfigHolder.CT_LONG); 
		addConfigValue( "httpPortSSL", 			StringDecoder.decode(""), ConfigHolder.CT_LONG); 
		addConfigValue( StringDecoder.decode(""), 	"", 					ConfigHolder.CT_STRING); 
		addConfigValue( StringDecoder.decode(""), 	StringDecoder.decode(""), ConfigHolder.CT_STRING); 
		addConfigValue( StringDecoder.decode(""), 	"", 					ConfigHolder.CT_STRING); 

		// SMTP Settings
		addConfigValue( "smtpServer", 			"localhost", 			ConfigHolder.CT_STRING); 
		addConfigValue( "", 					"",						ConfigHolder.CT_STRING); 
		addConfigValue( "smtpPassword", 		"",						ConfigHolder.CT_STRING); 
		addConfigValue( "", 					StringDecoder.decode(""), ConfigHolder.CT_LONG); 
		addConfigValue( "smtpSecurity", 		"None",					ConfigHolder.CT_STRING); 
		addConfigValue( StringDecoder.decode(""), 	StringDecoder.decode(""), ConfigHolder.CT_BOOLEAN); 
		
		addConfigValue( StringDecoder.decode(""), 	"localhost", 			ConfigHolder.CT_STRING); 
		addConfigValue( StringDecoder.decode(""), 	StringDecoder.decode(""), ConfigHolder.CT_LONG); 
		
		} catch ( InvalidInputException iie ) {
		}
	}
	
	/**
	 * Adds a value to the in-memory configuration table. 
	 * @param name Name of the parameter. 
	 * @param value Value to be associated with the parameter. 
	 * @param type Type of the value the parameter holds. 
	 * @return
	 * @throws InvalidInputException
	 */
	public boolean addConfigValue( String name, String value, short type ) throws InvalidInputException {
		if ( type != ConfigHolder.CT_BOOLEAN && type != ConfigHolder.CT_DOUBLE && type != ConfigHolder.CT_LONG && type != ConfigHolder.CT_STRING ) 
			throw new InvalidInputException(StringDecoder.decode("")); 
		
		ConfigHolder ch = new ConfigHolder(); 
		ch.setName(name); ch.setValue(value); ch.setType( type); 
		// Values of encrypted parameters are masked so that they do not end up in the log
		if ( LoggingFW.isDebugEnabled( this ))
			LoggingFW.log( 10000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + ( this.encryptedNames.contains( name ) ? "****" : value ) ); 

		
		
		if (  holders.get( name.toLowerCase()) == null ) {
			holders.put( name.toLowerCase(), ch );
			return true; 
		} else {
			return false; 
		}
		
	}
	/**
	 * Sets the value of the specified parameter (name). If the specified parameter is not defined, then the system
	 * will create a new parameter in the in-memory configuration based on the type of data specified by the user and 
	 * the specified parameter name. 
	 * @param name Name of the parameter to add. 
	 * @param value Value to be assigned to the parameter. 
	 * @param type This is needed in case the parameter does not exist in the configuration.  
	 * @return
	 * @throws InvalidInputException
	 */
	public boolean setConfigValue( String name, String value, short type ) throws InvalidInputException {
		if ( ! setConfigValue( name, value )) return addConfigValue( name, value, type ); 
		else return true;
	}


	/**
	 * This method sets the value of the in-memory configuration for a parameter (name). If a parameter 
	 * with the same name exists, then the new value is validated against the type of the parameter and assigned. 
	 * If the parameter does not exist, false is returned. 
	 * @param name The name of the parameter.
	 * @param value The new value to assign to the parameter. 
	 * @return
	 * @throws InvalidInputException
	 */
	public boolean setConfigValue( String name, String value ) throws InvalidInputException {
		ConfigHolder ch = holders.get( name.toLowerCase()); 
		if ( ch == null ) return false; 
		
		if ( ch.getType() == ConfigHolder.CT_BOOLEAN ) {
			if ( ! value.equals(StringDecoder.decode("")) && ! value.equals("false")) {
				throw new InvalidInputException( value + StringDecoder.decode("")); 
			}
		} else if ( ch.getType() == ConfigHolder.CT_DOUBLE ) {
			try {
				double d = Double.parseDouble( value ); 
			} catch ( NumberFormatException ne ) {
				throw new InvalidInputException( value + StringDecoder.decode("")); 
			}
		} else if ( ch.getType() == ConfigHolder.CT_LONG ) {
			try {
				long d= Long.parseLong( value ); 
			} catch ( NumberFormatException ne ) {
				throw new InvalidInputException( value + StringDecoder.decode("")); 
			}
		}
		
		ch.setValue( value );
		
		return true;  
	}
	
	
	/**
	 * Returns the in-memory configuration parameters as a java.util.Map, keyed by the lower-case parameter name. 
	 * @return
	 */
	public Map<String, ConfigHolder> getHolders() {
		return this.holders;
	}
	
	/**
	 * Initiates the values for various configuration parameters.
	 */
	private AppConfig() {
		this.saveListeners = new ArrayList<SaveListener>(); 

		holders = new Hashtable< String, ConfigHolder >( 51 );  
		
		// Use the adapter to save the file and read data from the file
		AppConfigAdapter adapter = new AppConfigAdapter( encryptedNames );  
		if ( adapter.readConfig( this ) == false ) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") ); 
			// error is reading the configuration file, therefore, create a new set of values and write them out.
			adapter.saveConfig( this );

			if ( adapter.readConfig( this ) == false ) {
				LoggingFW.log( 50000, this, StringDecoder.decode("") ); 
				System.exit( 0 ); 
			}
		}

		
		this.loadDefaults();
		
		
	}


	
	/**
	 * Reloads the previously saved configuration file in memory. 
	 * @return
	 */
	public boolean reloadFromDisk() {
		this.holders = new Hashtable< String, ConfigHolder >( 51 );
		return new AppConfigAdapter( encryptedNames).readConfig( this );  
	}
	
	/**
	 * Returns the status of certain proprety (flag). The properties are implemented as a set of bits held in a long value. 
	 *<p>
	 * This method requires that the flags parameters be defined. The name of the flags parameter is, by default "flags".  The name 
	 * of the flags parameter can be overridden using the {@link #setFlagsParamName(String)} method.  
	 * @param flag The value of the flag value to return.  
	 * @return
	 */
	public boolean getFlag( long flag ) {
		long flags = getLongValue( this.flagsParamName, 0 ); 
		return BitUtils.hasBits( flags, flag ); 
		
	}
	
	
	/**
	 * Enables or disables the specified flag.
	 *<p>
	 * This method requires that the flags parameters be defined. The name of the flags parameter is, by default "flags".  The name 
	 * of the flags parameter can be overridden using the {@link #setFlagsParamName(String)} method.  
	 *<p>
	 * If setting the value to the specific flag fails, an error is written to the log file and the modified value is returned. 
	 * In such cases, the configuration parameter has only the in-memory value for flags.  
	 * 
	 * @param flag The flag parameter to enable/disable
	 * @param enable If "True", then the flag is turned on, else converted off.
	 */
	public long setFlag( long flag, boolean enable ) {
		long flags = getLongValue( this.flagsParamName, 0 ); 
		long modifiedFlags = flags; 
		if ( enable ) {
			modifiedFlags = BitUtils.setBits(modifiedFlags, flag ); 
		} else {
			modifiedFlags = BitUtils.clearBits(modifiedFlags, flag ); 
		}
		
		try {
			this.setConfigValue( this.flagsParamName, modifiedFlags + "", ConfigHolder.CT_LONG ); 
		} catch ( InvalidInputException iie ) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + iie.getMessage() ); 
		}
		return modifiedFlags; 
		
	}
	/**
	 * Stores the AppConfig to a disk permanently. 
	 * @return
	 */
	public boolean saveConfig() {
		// Use the adapter to save the file and read data from the file
		boolean status = new AppConfigAdapter( encryptedNames ).saveConfig( this );  
		this.notifySaveListeners(status); 
		return status; 
	}


	/**
	 * Notifies the registered listerners that the status of save operation. 
	 * @param status
	 */
	private void notifySaveListeners( boolean status ) {
		for ( int i = 0; i < this.saveListeners.size(); i ++ )
			if ( status ) this.saveListeners.get( i ).onSaveResult(2, this); 
			else this.saveListeners.get( i ).onSaveResult(3, this); 
		
	}
	
	/**
	 * Registers a listener that is notified after the configuration has been saved. 
	 * @param listener
	 */
	public void addSaveListeners(SaveListener listener ) {
		this.saveListeners.add( listener ); 
	}
	/**
	 * This attribute controls the name of the parameter that holds the flags value. The default value for the flagsParamName is "flags". If, however, 
	 * there is a need to assign the value of a different parameter to be used as the flags, then, it is possible to do so using this method.  
	 * @param flagsParamName
	 */
	public void setFlagsParamName(String flagsParamName) {
		this.flagsParamName = flagsParamName;
	}
	



}
