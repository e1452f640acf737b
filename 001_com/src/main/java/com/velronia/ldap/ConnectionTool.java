/*
 * Command-line utility that connects to a directory provider and either lists the names it returns
 * or looks up one entry by a property name and value. main scans the arguments into local
 * settings, checks that a server URL and a base are present, and optionally turns on debug
 * logging. It then hands everything to runLookup, which picks the provider type from the category
 * argument. Failures surface as VelroniaException and are printed as a single line, without a
 * stack trace.
 */
package com.velronia.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.wefmanager.actions.ProviderType;

import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import unnamed.StringDecoder;

public class ConnectionTool {

	private static void printUsage() {
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println();
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
	}

	public static void main(String[] args) {
		int i = 0;
		int debug = 0 ;

		// === Server parameters
		String serverUrl = null ;
		String base = null ;

		// === Lookup parameters
		String lookupName = null;
		String category = null;
		String propName = null;
		String propValue = null;

		// Each value-taking flag advances i with ++i to read its value, and the i++ at the end
		// then moves past it; for arguments [flag, value], i goes 0, 1, 2 and the loop ends. A
		// value-taking flag given as the last argument throws ArrayIndexOutOfBoundsException.
		while( i < args.length ) {

			if( args[i].equalsIgnoreCase( StringDecoder.decode("") ) ) {
				serverUrl = args[++i] ;
			}

			if( args[i].equalsIgnoreCase( StringDecoder.decode("") ) ) {
				lookupName = args[++i] ;
			}

			if( args[i].equalsIgnoreCase( StringDecoder.decode("") ) ) {
				category = args[++i] ;
			}

			if( args[i].equalsIgnoreCase( StringDecoder.decode("") ) ) {
				propName = args[++i] ;
			}

			if( args[i].equalsIgnoreCase( StringDecoder.decode("") ) ) {
				propValue = args[++i] ;
			}

			if( args[i].equalsIgnoreCase( StringDecoder.decode("") ) ) {
				base = args[++i] ;
			}

			if( args[i].equalsIgnoreCase( StringDecoder.decode("") ) ) {
				debug = 1 ;
			}

			i++;
		}

		// === Validate
		if( serverUrl == null ) {
			System.out.println( StringDecoder.decode("") );
			printUsage();
			// Exits with status -1 before any connection is attempted.
			System.exit(-1);
		}

		// === Validate
		if( category != null && ! category.equalsIgnoreCase( StringDecoder.decode("") ) ) {
			base = "";
		}

		// === Validate
		if( base == null ) {
			System.out.println( StringDecoder.decode("") );
			printUsage();
			System.exit(-1);
		}

		try {

			if( debug != 0 ) {
				ConnectionTool.configureLogging();
			}

			runLookup( serverUrl, base, lookupName, category, propName, propValue );

		} catch( VelroniaException e ) {
			final Throwable cause = e.getCause();
			// A CommunicationException cause is reported by its own message, and every other
			// failure by the outer exception's message.
			if( e.getCause() != null && cause instanceof CommunicationException) {
				System.out.println( StringDecoder.decode("") + cause.getMessage() );
			}else {
				System.out.println( StringDecoder.decode("") + e.getMessage() );
			}
		}

	}

	/**
	 * With a null category or one matching the first decoded value, the DEFAULT provider is used.
	 * A category matching the second decoded value selects DIRECTORY, and any other value selects
	 * LDAP2 configured with uid.
	 */
	private static void runLookup(String serverUrl, String base, String lookupName, String category, String propName, String propValue) throws VelroniaException {

		Connector2 connector = null ;
		List<String> list = null;

		if( category != null && ! category.equalsIgnoreCase( StringDecoder.decode("") ) ) {

			if( category.equalsIgnoreCase( StringDecoder.decode("") ) ) {

				connector = ProviderFactory.getInstance().getProvider( ProviderType.DIRECTORY );
				System.out.println( StringDecoder.decode("") );

			}else {

				connector = ProviderFactory.getInstance().getProvider( ProviderType.LDAP2 );
				System.out.println( StringDecoder.decode("") );

				((LdapDirectory2)connector).configure( "uid", "", "");

			}

		} else {
			// === Defaults
			connector = ProviderFactory.getInstance().getProvider( ProviderType.DEFAULT );
			System.out.println( StringDecoder.decode("") );
		}

		// Listing happens whenever either the lookup name or the property name is missing, and it
		// uses serverUrl as the argument to listAllNames.
		if( lookupName == null || propName == null ) {

			list = connector.listAllNames( serverUrl );
			for( String name : list ) {
				System.out.println( name );
			}
		}

		if( lookupName == null ) {
			if( list == null || list.size() == 0 ) {
				System.out.println( StringDecoder.decode("") );
				System.out.println( StringDecoder.decode("") );
				return;
			}
			// Without an explicit lookup name, the first name from the listing is used; an empty
			// or null listing ends the run after a message.
			lookupName = list.get(0) ;
		}

		// Without a property name, the tool only lists names.
		if( propName == null ) {
			return;
		}

		// The arguments are passed in the order property name, property value, base, server URL
		// and lookup name, which the provider must expect.
		final DirectoryEntry2 entry = connector.findUser( propName , propValue, base, serverUrl, lookupName );
		if( entry == null ) {
			System.out.println( StringDecoder.decode("") );
			System.out.println( StringDecoder.decode("") );
		} else {
			System.out.println( StringDecoder.decode("") );
			System.out.println( StringDecoder.decode("") );
			System.out.println( StringDecoder.decode("") + entry.getEmail() );
		}

	}

	/**
	 * Sets the logger obtained under the empty name to DEBUG and disables additivity so its events
	 * do not also reach parent appenders. It then attaches a console appender using the decoded
	 * pattern.
	 */
	public static void configureLogging() {
		Logger rootLogger = Logger.getLogger("");
		rootLogger.setLevel(Level.DEBUG);
		rootLogger.setAdditivity(false);
		PatternLayout layout = new PatternLayout( StringDecoder.decode("") );
		rootLogger.addAppender(new ConsoleAppender(layout));
    }

}
