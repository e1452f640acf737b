package com.velronia.sradef.admin;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.SecurityManager;

import java.util.List;

/**
 * Console program to administer users and roles.
 */
public class UserAdmin {

	private SecurityManager mgr = SecurityManager.getInstance();

	/**
	 * This is the main method
	 */
	public static void main( String[] arg ) {
		UserAdmin ua = new UserAdmin();

		System.out.println( decode( "" ) + ua.mgr.getConfigFileName() );
		System.out.println( decode( "" ) );
		System.out.println( decode( "" ) );
		while( ua.runCommand() ) {
			System.out.println( decode( "" ) );
		}
	}

	/**
	 * Shows the menu and runs one command.
	 * 
	 * @return false when the entered command stops the program
	 */
	private boolean runCommand() {

		boolean isRolesEnabled = mgr.isRolesEnabled();

		// Compose menu
		System.out.println( decode( "" ) );
		System.out.println( decode( "" ) );
		System.out.println( decode( "" ) );
		System.out.println( decode( "" ) );
		if( isRolesEnabled ) {
			System.out.println( decode( "" ) );
			System.out.println( decode( "" ) );
			System.out.println( decode( "" ) );
		} else {
			System.out.println( decode( "" ) );
		}
		System.out.println( decode( "" ) );

		// Get user entry
		String cmd = null;
		if( (cmd = FileUtils.prompt( decode( "" ), decode( "" ) )).equals( decode( "" ) ) ) {
			return false;
		}

		// Add a user
		if( cmd.equals( "" ) ) {
			String id = FileUtils.prompt( decode( "" ), "" ); // ID
			String pwd = FileUtils.prompt( decode( "" ), "" ); // Pwd
			String rel = FileUtils.prompt( decode( "" ), "" ); // Rel
			int lvl = 0;
			try {
				lvl = Integer.parseInt( FileUtils.prompt( decode( "" ), "" ) ); // Level
			} catch( NumberFormatException nfe ) {
				System.err.println( decode( "" ) );
				return false;
			}
			mgr.addUser( id, pwd, rel, lvl ); // Add the user
			mgr.saveConfig(); // Save the data
		}

		// Modify user's password
		else if( cmd.equals( decode( "" ) ) ) {
			String id = FileUtils.prompt( decode( "" ), "" );
			String pwd = FileUtils.prompt( decode( "" ), "" );
			String nwPwd = FileUtils.prompt( decode( "" ), "" );
			if( mgr.alterPwd( id, pwd, nwPwd ) ) {
				System.out.println( decode( "" ) );
				mgr.saveConfig(); // Save the data
			} else {
				System.out.println( decode( "" ) );
			}
		}

		// List users
		else if( cmd.equals( decode( "" ) ) ) {

			String[] arr = mgr.getAllUsers(); // Get all the user accounts
			if( arr != null ) {
				System.out.println( decode( "" ) + arr.length + decode( "" ) );
				for( int i = 0; i < arr.length; i++ ) {

					// Display the user's identity, level, IP restriction, and roles
					String s = arr[ i ] + decode( "" ) + mgr.getUserLevel( arr[ i ] ) + decode( "" )
							+ mgr.getIPRestriction( arr[ i ] ) + decode( "" );

					
					// --- Roles ---
					if( mgr.isRolesEnabled() ) {
						List lst = mgr.getRolesForUser( arr[ i ] );
						s += decode( "" );
						for( int j = 0; j < lst.size(); j++ ) {
							s += ((SecurityManager.RoleHolder) lst.get( j )).getRoleName() + "";
						}
					}
					
					// Display result
					System.out.println( s );
				}
				System.out.println( "" );
			} else {
				System.out.println( decode( "" ) );
			}
		}

		// Encode an entered value
		else if( cmd.equals( decode( "" ) ) ) {
			String s = FileUtils.prompt( decode( "" ), "" );
			System.out.println( "" );
			if( s.endsWith( FileEncryptor.suffix ) ) {
				try {
					System.out.println( decode( "" ) + FileUtils.encodeSuffixed( s ) );
				} catch( VelroniaException se ) {
					System.out.println( decode( "" ) + FileUtils.encode( s, 32 ) );
				}
			} else {
				System.out.println( decode( "" ) + FileUtils.encode( s, 32 ) );
			}
			System.out.println( "" );
			System.out.println( "" );
		}

		// Enable role based security
		else if( cmd.equals( decode( "" ) ) ) {
			mgr.setRolesEnabled( true );
			mgr.ensurePublicRole();
			mgr.saveConfig(); // Save the data
			System.out.println( decode( "" ) );
		}

		// Disable role based security
		else if( cmd.equals( decode( "" ) ) ) {
			mgr.setRolesEnabled( false );
			mgr.saveConfig(); // Save the data
			System.out.println( decode( "" ) );
		}

		// List roles
		else if( cmd.equals( decode( "" ) ) ) {
			List lst = mgr.getAllRoles();
			for( int j = 0; j < lst.size(); j++ ) {
				System.out.println( (String) lst.get( j ) );
			}
		}

		// Add roles
		else if( cmd.equals( decode( "" ) ) ) {
			String role = FileUtils.prompt( decode( "" ), "" );
			String lvl = FileUtils.prompt( decode( "" ), "" );
			if( role.length() > 0 ) {
				if( FileUtils.isNumeric( lvl ) ) {
					mgr.addRole( role, Integer.parseInt( lvl ) );
					mgr.saveConfig(); // Save the data
				}
			}
		}

		return true;
	}

}
