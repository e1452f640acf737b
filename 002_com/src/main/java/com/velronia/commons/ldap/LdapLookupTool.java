package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Command-line utility for debugging LDAP lookups. When the debug option is
 * given, log messages are printed to the console.
 */
public class LdapLookupTool {

	public static void enableConsoleLogging() {

		// Enable debugging
		Logger logger = Logger.getLogger(""); //$NON-NLS-1$
		logger.setLevel(Level.DEBUG);
		logger.setAdditivity(false);

		// Define the target for logging
		String pattern = unnamed.M.B("");
		PatternLayout layout = new PatternLayout(pattern);
		ConsoleAppender cAppender = new ConsoleAppender(layout);
		logger.addAppender(cAppender);
	}

	private static void runLookup(String LDAP_DOMAIN, String LDAP_USER, String LDAP_SEARCHBASE, String LDAP_HOST, String LDAP_SID, String LDAP_PASSWORD) throws VelroniaException {

		LdapConnector ldapCon;
		if (LDAP_HOST == null || LDAP_HOST.equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
			ldapCon = LdapClientFactory.getInstance().getConnector(LdapClientFactory.LdapType.ltExchange);
			System.out.println(unnamed.M.B("")); //$NON-NLS-1$

		} else if (LDAP_HOST.equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
			ldapCon = LdapClientFactory.getInstance().getConnector(LdapClientFactory.LdapType.ltZimbra);

			System.out.println(unnamed.M.B(""));			 //$NON-NLS-1$
		} else { // must be a generic LDAP server

			ldapCon = LdapClientFactory.getInstance().getConnector(LdapClientFactory.LdapType.ltGeneric);
			System.out.println(unnamed.M.B("")); //$NON-NLS-1$
			
			// Generic connectors are configured with the uid attribute
			((LdapCommunication)ldapCon).configure("uid", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		// Fetch a list of groups available for this user		
		List<String> domains = null;						
		if (LDAP_SEARCHBASE == null || LDAP_SID == null){ // List groups when no search base or no SID is given
			
			// List the groups
			domains = ldapCon.listUserGroups(LDAP_DOMAIN);
			for (String group:domains){
				System.out.println(group);
			}
		}	
		
		if (LDAP_SEARCHBASE == null) { // and SEARCHBASE is not specified
			if (domains == null || domains.size() == 0){
				System.out.println(unnamed.M.B("")); //$NON-NLS-1$
				System.out.println(unnamed.M.B("")); //$NON-NLS-1$				
				return;
			}			
			LDAP_SEARCHBASE = domains.get(0);			
		} 
		
		if (LDAP_SID == null){	
			return; // by now, we have listed the groups
		}
		
		// Look for a user if a SID is given
		LdapUser ldapUser = null;
		if ((ldapUser = ldapCon.findUser(LDAP_SID, LDAP_PASSWORD, LDAP_USER, LDAP_DOMAIN, LDAP_SEARCHBASE)) == null) {
			
			System.out.println(unnamed.M.B("")); //$NON-NLS-1$
			System.out.println(unnamed.M.B("")); //$NON-NLS-1$				
			return;
		}

		System.out.println(unnamed.M.B(""));		 //$NON-NLS-1$
		System.out.println(unnamed.M.B(""));		 //$NON-NLS-1$
		System.out.println(unnamed.M.B("") + ldapUser.getMail()); //$NON-NLS-1$
	}

	public static void main(String args[]) {

		String LDAP_DOMAIN = null;
		String LDAP_USER = null;
		String LDAP_SEARCHBASE = null;
		String LDAP_HOST = null;
		String LDAP_SID = null;
		String LDAP_PASSWORD = null;
		boolean enableLogging = false;

		for (int j = 0; j < args.length;) {
			if (args[j].equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
				LDAP_DOMAIN = args[++j];
			}

			if (args[j].equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
				LDAP_SEARCHBASE = args[++j];
			}

			if (args[j].equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
				LDAP_HOST = args[++j];
			}

			if (args[j].equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
				LDAP_SID = args[++j];
			}

			if (args[j].equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
				LDAP_PASSWORD = args[++j];
			}

			if (args[j].equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
				LDAP_USER = args[++j];
			}

			if (args[j].equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
				enableLogging = true;
			}
			
			j++;
		}

		// Basic error checking
		if (LDAP_DOMAIN == null) {
			System.out.println(unnamed.M.B("")); //$NON-NLS-1$
			printUsage();
			System.exit(-1);
		}

		// Other hosts are queried with an empty user
		if (LDAP_HOST != null && !LDAP_HOST.equalsIgnoreCase(unnamed.M.B(""))) { //$NON-NLS-1$
			LDAP_USER = ""; //$NON-NLS-1$
		}

		if (LDAP_USER == null) {
			System.out.println(unnamed.M.B("")); //$NON-NLS-1$
			printUsage();
			System.exit(-1);
		}

		// Run the program
		try {

			if (enableLogging) {
				enableConsoleLogging();
			}

			runLookup(LDAP_DOMAIN, LDAP_USER, LDAP_SEARCHBASE, LDAP_HOST, LDAP_SID, LDAP_PASSWORD);

		} catch (VelroniaException ex) {
			
			Throwable t;			
			if (ex.getCause() != null && (t = ex.getCause()) instanceof CommunicationException){
				System.out.println(unnamed.M.B("") + t.getMessage()); //$NON-NLS-1$
			} else {
				System.out.println(unnamed.M.B("") + ex.getMessage()); //$NON-NLS-1$
			}		
		}

	}

	private static void printUsage() {
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println();		
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$ 
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
		System.out.println(unnamed.M.B("")); //$NON-NLS-1$
	}
}
