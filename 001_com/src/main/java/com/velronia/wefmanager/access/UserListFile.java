package com.velronia.wefmanager.access;

import com.velronia.util.CachedFileList;
import com.velronia.common.util.dns.IpAddressUtil;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import unnamed.StringDecoder;


/**
 * Provides lookups in a list file.
 * API tells whether a given value matches any entry of the file.
 */
public class UserListFile extends CachedFileList {

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//		Static members
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static UserListFile instance=null;

	public boolean isListed(String user) {
		boolean found=false;
		File f=getFile();
		if (!f.exists() ) {	
			return false;
		}

		reloadIfStale();

		// Walk through entries and find match
		for (Object ipDef : getEntries(false)) {
			if (IpAddressUtil.matchesAddress(user, (String) ipDef)) {
				found=true;
				break;
			}
		}
		return found;
	}

	public static UserListFile getInstance() {
		if (instance==null) {
			instance=new UserListFile();
		}
		return instance;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//		Protected members
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the content used when the file does not exist
	 * @return seed content
	 */
	@Override
	protected String getSeedContent() {
		return StringDecoder.decode("");
	}

	/**
	 * Returns the list file in the home directory.
	 * @return File object
	 */
	@Override
	protected File getFile() {
		File f=new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		return f;
	}

	/**
	 * Internal constructor.
	 */
	private UserListFile() {
		super(false, false, false);
	}
}
