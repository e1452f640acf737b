package com.velronia.sradef.web2;

/**
 * Constants used to manage caching of pages.
 */
public interface NoCacheConstants {
	
	public static final String NO_CACHE_FLAG = "NoCachePlease";
	
};
