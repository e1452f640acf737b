/*
 * Takes a public address from UpdateChecker and a host from the "publicIPForUrl" setting, which
 * defaults to the checker's download URL; a VelroniaException leaves both as empty strings.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.UpdateChecker;
import com.velronia.sradef.config.AppConfig;

public class PublicIPHostBean {

	private String fqdn; 
	private String ip;

	public PublicIPHostBean() {
		
		try {
			UpdateChecker uc = UpdateChecker.getInstance(); 
			this.ip = uc.getLatestVersion();
			this.fqdn = AppConfig.getInstance().getStringValue("publicIPForUrl", uc.getDownloadUrl()); 
			
		} catch (VelroniaException e) {
			this.fqdn = this.ip = "";
		}
	}

	public String getIP() {
		return ip;
	}

	public String getFQDN() {
		return fqdn;
	}
	
	public boolean isPublicHostAvailable() {
		if ( ip == null || ip.isEmpty() ) {
			return false;
		}
		
		// When the host equals the address, no separate public host is reported.
		if ( fqdn.equals(ip) ) {
			return false;
		}
		return true;
	}
	
}
