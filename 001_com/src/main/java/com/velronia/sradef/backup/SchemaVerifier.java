/*
 * Writes two entries into the shared Settings singleton and saves them; validate returns false
 * when an InvalidInputException is thrown, otherwise true.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.Settings;

import unnamed.StringDecoder;

public class SchemaVerifier implements Checker {
	
	@Override
	public boolean validate() {
		try{
			Settings.getInstance().set("", "");
	  	    Settings.getInstance().set(StringDecoder.decode(""), "");
			Settings.getInstance().save(); // Write the data
		}catch(InvalidInputException e){
			// Both set calls and save share this handler.
			return false;
		}
		return true;
	}
 	
}
