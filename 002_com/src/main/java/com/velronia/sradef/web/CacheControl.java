/*
 * Exposes one shared String constant, NO_CACHE_ATTR, to implementing and referencing code.
 */
package com.velronia.sradef.web;

public interface CacheControl {
    
    public final static String NO_CACHE_ATTR = "NoCachePlease"; 

}
