/*
 * Supplies vendor URLs from one lazily created instance; each method starts from one of two fixed
 * host strings picked by the secure flag and appends a fixed suffix.
 */
package com.velronia.wefmanager.bean;

import unnamed.StringDecoder;

public class ResourceDirector {

	private static ResourceDirector me =  null;
  
	/**
	 * @param useSecureUrl 
	 * @return the vendor url.
	 */
	public String getVendorUrlHost(boolean useSecureUrl) { 
		if ( useSecureUrl == true ) {
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}
	
	
	public String getVendorUrlAndPath(boolean useSecureUrl) {
		return getVendorUrlHost(useSecureUrl) + StringDecoder.decode("");
	}
	
	public String getResourceDownloadUrl() { 
		// The host choice is fixed to the non-secure variant.
		return getVendorUrlHost(false) + StringDecoder.decode("");
	} 
	
	private ResourceDirector(){
		
	}
	
	public static ResourceDirector getInstance() {
		if ( me  == null)  {
			me = new ResourceDirector();
		}
		return me;
	}

}
