package com.velronia.sradef.backup;

import com.velronia.core.util.text.TextUtils;
import com.velronia.sradef.config.Settings;

/**
 * Password policy checks.
 * 
 */
public class PasswordPolicy {

	static final int UPPER_CASE = 1;
	static final int LOWER_CASE = 2;
	static final int DIGIT = 4;
	static final int MIN_8 = 16;
	
	static final int SYMBOL = 8;
	static final int MIN_12 = 32;
	public static final int RULES_NO_MIN_8 = UPPER_CASE | LOWER_CASE | DIGIT | SYMBOL | MIN_12;
	
	public static final int RULES_NO_MIN_12 = UPPER_CASE | LOWER_CASE | DIGIT | MIN_8 | SYMBOL;

	/**
	 * Does the password meet the password policy? 
	 * 
	 * @param password the password string
	 * @param rules bit flags of the rules to check
	 * @return null if no errors are reported and a String describing the errors, otherwise.
	 */
	public String validate( String password, int rules ) {
		if ( ( rules & MIN_12 ) == MIN_12 ) {
			if ( password == null || password.length() < 12 ) {
				return unnamed.D.k("");
			}
		} else if ( ( rules & MIN_8 ) == MIN_8 ) {
			if ( password == null || password.length() < 8 ) {
				return unnamed.D.k("");
			}
		}
		if ( ( rules & UPPER_CASE ) == UPPER_CASE ) {
			if ( ! hasUpperCase( password ) ) {
				return unnamed.D.k("");
			}
		}
		if ( ( rules & LOWER_CASE ) == LOWER_CASE ) {
			if ( ! hasLowerCase( password ) ) {
				return unnamed.D.k("");
			}
		}
		if ( ( rules & DIGIT ) == DIGIT ) {
			if ( ! hasDigit( password ) ) {
				return unnamed.D.k("");
			}
		}
		if ( ( rules & SYMBOL ) == SYMBOL ) {
			if ( ! TextUtils.containsAnyChar( password, unnamed.D.k("") ) ) {
				return unnamed.D.k("");
			}
		}
		
		return null;
	}
	
	
	/**
	 * Does the password meet the password policy? 
	 * 
	 * @param password the password string
	 * @return null if no errors are reported and a String describing the errors, otherwise.
	 */
	public String validate( String password ) {
		int iPasswordPolicy = Settings.getInstance().getInt( unnamed.D.k(""), 0 );
		return validate( password, iPasswordPolicy );
	}




	private boolean hasLowerCase( String password ) {
		for ( char ch: password.toCharArray() ) {
		    if ( Character.isLetter( ch ) ) {
		        if ( ( Character.isLowerCase(ch ) ) ) {
		        	return true;
		        }
		    }
		}
		return false;
		
	}
	
	private boolean hasUpperCase( String password ) {
		for ( char ch: password.toCharArray() ) {
		    if ( Character.isLetter( ch ) ) {
		        if ( ( Character.isUpperCase( ch ) ) ) {
		        	return true;
		        }
		    }
		}
		return false;
	}
	
	private boolean hasDigit( String password ) {
		for ( char ch: password.toCharArray() ) {
		    if ( Character.isDigit( ch ) ) {
		        return true;
		    }
		}
		return false;
	}
	
	
}
