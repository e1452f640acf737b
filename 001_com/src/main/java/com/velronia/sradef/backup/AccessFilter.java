package com.velronia.sradef.backup;

/**
 * Decides whether a certain url is allowed or not. Without a policy
 * everything is allowed.
 * 
 */
public class AccessFilter {
	private AccessPolicy policy;
	private static AccessFilter instance = null;
	
	private AccessFilter() {
		
	}
	
	public static AccessFilter getInstance() {
		if (instance == null) instance = new AccessFilter();
		return instance;
	}
	public boolean isAllowed(String url) {
		if (policy == null) return true;
		return policy.allows(url);
	}
	/**
	 * @param policy the policy to set
	 */
	public void setPolicy(AccessPolicy policy) {
		this.policy = policy;
	}
	
	
}
