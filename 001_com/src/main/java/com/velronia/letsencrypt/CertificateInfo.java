/*
 * Holds the details of one certificate. The constructor sets the location, the host name and the
 * web root path once. The expiry date, the renew-after time and the URL start empty, 0 or null,
 * and are filled in later through their setters.
 */
package com.velronia.letsencrypt;

import java.net.URL;

public class CertificateInfo {
    private long expiryDate;
    private long renewalAfter;
    private String hostName;
    private String location;
    private String webRootPath;
	private URL url;
	
	public void setRenewalAfter(long timeMillis) {
		this.renewalAfter = timeMillis;
	}
	
	public URL getUrl(){
		return url;
	}
	/**
	 * Returns the host name (DNS Name) in the certificate
	 */
	public String getHostName() {
		return hostName;
	}
	
	/**
	 * The wellKnownPath argument is stored as the web root path and comes back from
	 * getWebRootPath.
	 */
	public CertificateInfo(String location, String hostName, String wellKnownPath) {
		this.location = location;
		this.hostName = hostName;
		this.webRootPath = wellKnownPath;
	}
	
	public String getWebRootPath() {
		return webRootPath;
	}
	
	/**
	 * Returns the date at which the current certificate would expire.
	 */
	public long getExpiryDate() {
		return expiryDate;
	}
	
	public String getLocation() {
		return location;
	}
	
	public long getRenewalAfter() {
		return renewalAfter;
	}
	
	public void setExpiryDate(long timeMillis) {
		this.expiryDate = timeMillis;
	}
	
	public void setUrl(URL url) {
		this.url  = url;
	}
}
