/*
 * Keeps a single shared list of IPv4 host patterns, read from a file in the static config folder,
 * and answers whether an IP matches any of them; without the file every IP is denied.
 */
package com.velronia.wefmanager.handler.webservice;

import com.velronia.commons.util.FileBackedData;
import com.velronia.commons.util.net.Ipv4Utils;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import unnamed.StringDecoder;

public class AllowedIpFileForAws extends FileBackedData {
	private static AllowedIpFileForAws instance = null;
	
	
	@Override
	protected String getFileDescription() {
		return StringDecoder.decode("");
	}

	private AllowedIpFileForAws() {
		super(false, false, false);
	}
	
	public boolean isIpAllowed(String ip) {
		if (!getFile().exists()) return false; // no file, deny everything
		readIfNecessary();
		// Each entry of getData(false) is cast to String, so the data must hold strings; the first
		// pattern that matches returns true, and no match returns false.
		for (Object pattern : getData(false)) {
			if (Ipv4Utils.matchesHostPattern(ip, (String) pattern)) return true;
		}
		return false;
	}
	
	public static AllowedIpFileForAws getInstance() {
		if (instance == null) instance = new AllowedIpFileForAws();
		return instance;
	}

	@Override
	protected File getFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}
	
	
}
