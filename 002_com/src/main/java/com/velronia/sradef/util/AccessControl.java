/*
 * Gates IP addresses through one shared, replaceable matcher obtained via getInstance; until
 * setFilter supplies a matcher, isAllowed admits every address.
 */
package com.velronia.sradef.util;

/**
 * Singleton
 */
public class AccessControl {

	private AddressMatcher filter;
	
	public boolean isAllowed(String ipAddress) {
		// A null filter, whether never set or cleared with setFilter(null), lets every address
		// through.
		if (filter == null) {
			return true;
		}
		else {
			return filter.matches(ipAddress);
		}
	}
	
	
	private static AccessControl instance = null;
	public static AccessControl getInstance() {
		if (instance == null) {
			instance = new AccessControl();
		}
		return instance;
	}


	public void setFilter(AddressMatcher validator) {
		this.filter = validator;
	}
	
	
	private AccessControl() {
	}
}
