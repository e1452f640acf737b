package com.velronia.sradef.web;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.commons.util.FileBackedData;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Cached list of hosts whose non-secure requests are redirected to a secure URL.
 */
public class SecureRedirectRules extends FileBackedData {
	
	private static SecureRedirectRules instance = null;
	
	/**
	 * Returns the singleton instance, creating it on first use.
	 * @return the SecureRedirectRules object.
	 */
	public static SecureRedirectRules getInstance() {
		
		if ( instance == null ) instance = new SecureRedirectRules();
		return instance;
	}
	
	private SecureRedirectRules() {
		super( false, false, false);
	}
	
	/**
	 * Reloads the list if it is stale.
	 */
	public void refresh() {
		super.readIfNecessary();
	}

	/**
	 * Returns the file in the home directory that holds the list.
	 */
	@Override
	protected File getFile() {		
		return new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode( ""));
	}
}
