package com.velronia.sradef.backup;

import com.velronia.config.StoreException;
import com.velronia.sradef.config.Settings;

import unnamed.StringDecoder;

public class SchemaVerifier implements Checker {
	
	@Override
	public boolean validate() {
		try{
			Settings.getInstance().set("", "");
	  	    Settings.getInstance().set(StringDecoder.decode(""), "");
			Settings.getInstance().save(); // Write the data
		}catch(StoreException e){
			return false;
		}
		return true;
	}
 	
}
