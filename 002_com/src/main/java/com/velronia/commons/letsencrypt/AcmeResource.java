package com.velronia.commons.letsencrypt;

import java.net.URL;

public class AcmeResource {

	private String name ;
	private String type ;
	private String value ;
	
	private URL url ;
	
	private long issued ;
	private long expiration ;
	
	/**
	 * @param url the url to set
	 */
	public void setUrl(URL url) {
		this.url = url;
	}
	
	/**
	 * @param stateChanged the issue time to set
	 */
	public void setIssuedAt(long stateChanged) {
		this.issued = stateChanged;
	}
	
	public long getExpiresAt() {
		return expiration;
	}
	

	public URL getUrl() {
		return url ;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * @param expirationChanged the expiration time to set
	 */
	public void setExpiresAt(long expirationChanged) {
		this.expiration = expirationChanged;
	}
	
	public long getIssuedAt() {
		return issued ;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Constructor
	 * @param name the name
	 * @param type the type
	 * @param value the value
	 */
	public AcmeResource( String name, String type, String value ) {
		this.name = name ;
		this.type = type ;
		this.value = value ;
	}
	
}
