package com.velronia.commons.util;

import unnamed.StringDecoder;

public class Platform {

    public final static float JAVA_VERSION_6_0 = 6.0f;
    public final static float JAVA_VERSION_6_0_ALT = 6.0f;
    public final static float JAVA_VERSION_6_1 = 6.1f;
    public final static float JAVA_VERSION_6_2 = 6.2f;
    public final static float JAVA_VERSION_6_2_ALT = 6.2f;
    public final static float JAVA_VERSION_5_0 = 5.0f;
    public final static float JAVA_VERSION_5_1 = 5.1f;
    public final static float JAVA_VERSION_5_2 = 5.2f;
    
    /**
     * Cache position of the result of {@link #isOsCheckOne()}.
     */
    private final static int CACHE_SLOT_CHECK_ONE = 1;
    /**
     * Cache position of the result of {@link #isOsCheckTwo()}.
     */
    private final static int CACHE_SLOT_CHECK_TWO = 2;
    /**
     * Cache position of the result of {@link #isOtherPlatform()}.
     */
    private final static int CACHE_SLOT_OTHER = 3;
    /**
     * Cache position of the result of {@link #isOsCheckFour()}.
     */
    private final static int CACHE_SLOT_CHECK_FOUR = 4;
    /**
     * Cache position of the result of {@link #isOsCheckZero()}.
     */
    private final static int CACHE_SLOT_CHECK_ZERO = 0;
    
    // -1 = not yet checked, 0 = false, 1 = true
    private static int[] platformCache = {-1, -1, -1, -1,-1};
    
    /**
     * Checks a system property and caches the result.
     * 
     * @return
     */
    public static boolean isOsCheckOne(){
    	
    	if (platformCache[CACHE_SLOT_CHECK_ONE]==-1){
    		String temp = System.getProperty(StringDecoder.decode("")).toLowerCase();
    		
    		platformCache[CACHE_SLOT_CHECK_ONE] = (temp.indexOf(StringDecoder.decode(""))<0 && temp.indexOf(StringDecoder.decode(""))<0)?0:1;
    	}
  
    	if (platformCache[CACHE_SLOT_CHECK_ONE]==1) return true;
    	
    	return false;
    }
    
    /**
     * Checks a system property and caches the result.
     * 
     * @return
     */
    public static boolean isOsCheckFour(){
    	
    	if (platformCache[CACHE_SLOT_CHECK_FOUR]==-1){
    		String temp = System.getProperty(StringDecoder.decode("")).toLowerCase();
    		
    		platformCache[CACHE_SLOT_CHECK_FOUR] = (temp.indexOf(StringDecoder.decode(""))>=0)?1:0;
    	}
  
    	if (platformCache[CACHE_SLOT_CHECK_FOUR]==1) return true;
    	
    	return false;
    	
    }
    
    /**
     * Checks a system property and caches the result.
     * @return
     */
    public static boolean isOsCheckZero(){
    	
    	if (platformCache[CACHE_SLOT_CHECK_ZERO]==-1){
    		String temp = System.getProperty(StringDecoder.decode("")).toLowerCase();
    		platformCache[CACHE_SLOT_CHECK_ZERO] = (temp.indexOf("")>=0)?1:0;
    	}
    
    	if (platformCache[CACHE_SLOT_CHECK_ZERO]==1) return true;
    	
    	return false;
    }
    
    
    /**
     * Checks a system property and caches the result.
     * @return
     */
    public static boolean isOsCheckTwo(){
    	if (platformCache[CACHE_SLOT_CHECK_TWO]==-1){
    		String temp = System.getProperty(StringDecoder.decode("")).toLowerCase();
    		platformCache[CACHE_SLOT_CHECK_TWO] = (temp.indexOf(StringDecoder.decode(""))>=0)?1:0;
    	}
    	
    	if (platformCache[CACHE_SLOT_CHECK_TWO]==1) return true;
    	
    	return false;
    	
    }
    public static boolean isPropertyMatch() {
        String value = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        return (value.equalsIgnoreCase(StringDecoder.decode("")));
    }

    /**
     * Returns the value of a system property, or <code>null</code> if it is not set.
     * @return the property value
     */
    public static String getSystemPropertyValue() {
        return System.getProperty(StringDecoder.decode(""));
    }

    
    /**
     * True only if none of the other checks matched.
     * @return boolean
     */
    public static boolean isOtherPlatform(){
    	if (platformCache[CACHE_SLOT_OTHER]==-1){
    		platformCache[CACHE_SLOT_OTHER]=(!isOsCheckTwo() && !isOsCheckZero() && !isOsCheckOne() && !isOsCheckFour())?1:0;
    	}
    	if (platformCache[CACHE_SLOT_OTHER]==1) return true;
    	return false;
    }

    /**
     * Parses a system property as a float.
     * @return the parsed value, or 0 if it cannot be parsed.
     */
    public static float getJavaVersionFloat() {
        float version = 0f;
        String temp = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            version = Float.parseFloat(temp);
        } catch (Throwable e) {
            return version;
        }
       
        return version;
    }




}
