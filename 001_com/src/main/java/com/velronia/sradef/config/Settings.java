package com.velronia.sradef.config;

import com.velronia.x.cache.EventListener2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.BitMask;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

public class Settings {

	private static Settings instance = null;
	public final static int FLAG_ONE = 1;
	private Set<String> keys = new HashSet<String>();
	private Hashtable<String, ConfigParameter> table;
	public final static int FLAG_TWO = 2;
	private String flagsKey = "flags";
	
	private List<EventListener2> listeners = new ArrayList<EventListener2>();
	/**
	 * Get values of certain parameters in Long (Number) format.
	 * @param aKey
	 * @param defValue
	 * @return
	 */
	public long getLong( String aKey, long defValue ) {
		try {
			return Long.parseLong( getValue( aKey, Long.toString( defValue ) ) );
		}
		catch( NumberFormatException ex ) {
			return defValue;
		}
	}
	
	/**
	 * Saves this table to file
	 * @return
	 */
	public boolean save() {
		boolean b = new ParameterStore( keys ).save( this );
		notifyListeners( b );
		return b;
	}
	/**
	 * Get a parameter 
	 * @param aKey
	 * @return
	 */
	public String getString( String aKey ) {
		return getValue( aKey, "" );
	}
	public Map <String, ConfigParameter> getEntries() {
		return table;
	}
	/**
	 * @param b
	 */
	private void notifyListeners( boolean b ) {
		for ( int i = 0; i < listeners.size(); i ++ ) {
			if ( b ) 
				listeners.get( i ).onEvent( 2, this );
			else
				listeners.get( i ).onEvent( 3, this );
		}
	}
	/**
	 * Loads all settings
	 * @return
	 */
	public boolean load() {
		table = new Hashtable<String, ConfigParameter>( 51 );
		return new ParameterStore( keys ).load( this );
	}
	/**
	 * Checks if the given key is defined
	 * @return
	 */
	public boolean containsKey( String aKey ) { 
		if ( table.get( aKey.toLowerCase() ) != null ) return true;
		return false;
	}
	/**
	 * Registers given key so that we can load and save
	 * @param aKey
	 */
	public void registerKey( String aKey ) { 
		keys.add( aKey );
	}
	/**
	 * Defines a parameter unless it is already defined
	 * @return true if the parameter was added
	 * @throws InvalidInputException on an unknown data type
	 */
	public boolean define( String aName, String aValue, short dataType ) throws InvalidInputException { 
		
		if ( dataType != 4 && dataType != 3 && dataType != 2 && dataType != 1 ) 
			throw new InvalidInputException( StringDecoder.decode("") );

		ConfigParameter p = new ConfigParameter();
		p.setName( aName );
		p.setValue( aValue );
		p.setType( dataType );
		if( LoggingFW.isDebugEnabled( this ) ) LoggingFW.log( 10000, this, StringDecoder.decode("") + aName + StringDecoder.decode("") + aValue );
		
		// Set it
		if ( table.get( aName.toLowerCase() ) == null ) {
			table.put( aName.toLowerCase(), p );
			return true;
		}
		else
			return false;
	}
	/**
	 * Sets the parameter, defining it first if it does not exist
	 * @return
	 * @throws InvalidInputException
	 */
	public boolean setOrDefine( String aName, String aValue, short dataType ) throws InvalidInputException { 
	
		if ( ! set( aName, aValue ) ) return define( aName, aValue, dataType );
		return true;
	}
	/**
	 * Sets the value of a defined parameter; throws InvalidInputException if the value does not fit its type 
	 * @throws InvalidInputException 
	 */
	public boolean set( String aName, String aValue ) throws InvalidInputException {
		
		// Not defined: nothing is set
		ConfigParameter p;
		if ( ( p = table.get( aName.toLowerCase() ) ) == null ) return false;
		
		// If boolean, make sure it the value is either true or false
		if ( p.getType() == 4 ) {
			if ( ! aValue.equals( StringDecoder.decode("") ) && ! aValue.equals( "false" ) )
				throw new InvalidInputException( aValue + StringDecoder.decode("") );
		}

		// If double, 
		if ( p.getType() == 3 ) {
			try {
				Double.parseDouble( aValue );
			}
			catch( NumberFormatException ex ) {
				throw new InvalidInputException( aValue + StringDecoder.decode("") );
			}
		}

		// If a long,
		if ( p.getType() == 2 ) {
			try {
				Long.parseLong( aValue );
			}
			catch( NumberFormatException ex ) {
				throw new InvalidInputException( aValue + StringDecoder.decode("") );
			}
		}
		
		// Update value
		p.setValue( aValue );
		return true;
	}
	/**
	 * Set default values for the parameters that are not defined yet
	 */
	private void defineDefaults() {

		try {
			define( StringDecoder.decode(""), "", (short) 1 );
			define( StringDecoder.decode(""), "", (short) 1 );
			define( StringDecoder.decode(""), "", (short) 1 );
			define( "httpIP", "", (short) 1 );
			define( "httpPort", "", (short) 2 );
			define( "httpPort2", StringDecoder.decode(""), (short) 2 );
			define( "httpPortSSL", StringDecoder.decode(""), (short) 2 );
			define( StringDecoder.decode(""), "", (short) 1 );
			define( StringDecoder.decode(""), StringDecoder.decode(""), (short) 1 );
			define( StringDecoder.decode(""), "", (short) 1 );

			define( "smtpServer", "localhost", (short) 1 );
			define( "", "", (short) 1 );
			define( "smtpPassword", "", (short) 1 );
			define( "", StringDecoder.decode(""), (short) 2 );
			define( "smtpSecurity", "None", (short) 1 );
			define( StringDecoder.decode(""), StringDecoder.decode(""), (short) 4 );
			define( StringDecoder.decode(""), "localhost", (short) 1 );
			define( StringDecoder.decode(""), StringDecoder.decode(""), (short) 2 );
		} catch ( InvalidInputException ex ) {
			// Only valid data types are used above
		}
		
	}

	public long adjustValue( long flag, boolean on ) {
		
		long n = getLong( flagsKey, 0 );
		if ( on ) 
			 n = BitMask.setLongBits( n, flag );
		else
			n = BitMask.clearLongBits( n, flag );

		try {
			setOrDefine( flagsKey, String.valueOf( n ), (short) 2 );
		} catch (InvalidInputException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
		}

		return n;
	}
	/**
	 * getDouble.
	 * @param aKey
	 * @param defValue
	 * @return double
	 */
	public double getDouble( String aKey, double defValue ) {
		try {
			return Double.parseDouble( getValue( aKey, Double.toString( defValue ) ) );
		}
		catch( NumberFormatException ex ) {
			return defValue;
		}
	}
	/**
	 * getDoubleValue.
	 * @param string
	 * @return double
	 */
	public double getDoubleValue( String string ) {
		return Double.parseDouble( getValue( string, "" ) );
	}
	/**
	 * getInt.
	 * @param aKey
	 * @param defValue
	 * @return int
	 */
	public int getInt( String aKey, int defValue ) {
		
		try {
			return Integer.parseInt( getValue( aKey, Integer.toString( defValue ) ) );
		}
		catch( NumberFormatException ex ) {
			return defValue;
		}
	}
	/**
	 * getLongValue.
	 * @param string
	 * @return long
	 */
	public long getLongValue( String string ) {
		return Long.parseLong( getValue( string, "" ) );
	}
	/**
	 * addListener.
	 * @param eventListener
	 */
	public void addListener( EventListener2 eventListener ) {
		listeners.add( eventListener );
	}
	/**
	 * getBoolean.
	 * @param string
	 * @return boolean
	 */
	public boolean getBoolean( String string ) {
		return getValue( string, "false" ).equals( StringDecoder.decode("") );
	}
	/**
	 * getValue.
	 * @param aName
	 * @param defaultValue
	 * @return String
	 */
	public String getValue( String aName, String defaultValue ) {
		
		ConfigParameter p;
		if ( ( p = table.get( aName.toLowerCase() ) ) == null ) return defaultValue;
		return p.getValue();
	}
	/**
	 * @return settings
	 */
	public static Settings getInstance() {
		if ( instance == null ) instance = new Settings();
		return instance;
	}
	/**
	 * @param string
	 */
	public void setFlagsKey( String string ) {
		flagsKey = string;
	}

	private Settings() {
		
		// Reset the table before loading it into memory
		table = new Hashtable<String, ConfigParameter>( 51 );

		// Store backed by the registered keys
		ParameterStore ps = new ParameterStore( keys );
		if ( ! ps.load( this ) ) {

			// Could not load the settings
			LoggingFW.log( 20000, this, StringDecoder.decode("") );
			
				// First time loaded - lets create a file and try again
			ps.save( this );
			
			// All configuration must have loaded right
			if ( ! ps.load( this ) ) {
				LoggingFW.log( 50000, this, StringDecoder.decode("") );
				System.exit( 0 );
			}
		}
		defineDefaults();
	}
	/**
	 * @param flag
	 */
	public boolean isWithin( long flag ) {
		long n = getLong( flagsKey, 0 );
		return BitMask.hasAllLongBits( n, flag );
	}
}
