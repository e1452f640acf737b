package com.velronia.zip;

import com.velronia.util.FileUtils;

import unnamed.StringDecoder;

/**
 * Chooses a {@link ZipStreamFactory} and related settings from system properties.
 */
public class ZipStreamFactories {

    /**
     * Returns -1 when {@link #isAvailable()} is false. Otherwise, if a system property starts
     * with a given prefix, returns the number that follows it (parsed with -2 as the default),
     * else 1000000.
     */
    public static int maxEntries() {
        if (!isAvailable()) {
            return -1;
        }
        String property = System.getProperty(StringDecoder.decode(""));
        if (property.startsWith(StringDecoder.decode(""))) {
        	return FileUtils.parseIntOrDefault(property.substring(StringDecoder.decode("").length()), -2);
        }
        return 1000000;
    }

    public static ZipStreamFactory createFactory() {
        if (needsUtf8Factory()) {
            return new Utf8ZipStreamFactory();
        } else {
            return new DefaultZipStreamFactory();
        }
    }

    /**
     * Returns {@code true} unless a system property has one of the excluded values.
     */
    public static boolean needsUtf8Factory() {
        String property = System.getProperty(StringDecoder.decode(""));

        boolean utf8;
        if ( property.equals( StringDecoder.decode("") ) ) {
            utf8 = false;
        }
        else if ( property.equals( StringDecoder.decode("") ) ) {
            utf8 = false;
        }
        else if ( property.equals( StringDecoder.decode("") ) ) {
            utf8 = false;
        }
        else if ( property.equals( StringDecoder.decode("") ) ) {
            utf8 = false;
        }
        else {
            utf8 = true;
        }

        return utf8;
    }

    /**
     * Returns {@code true} unless a system property has one of the excluded values.
     */
    public static boolean isAvailable() {
        String property = System.getProperty(StringDecoder.decode(""));
        boolean supported;
        if ( property.equals( StringDecoder.decode("") ) ) {
            supported = false;
        }
        else if ( property.equals( StringDecoder.decode("") ) ) {
            supported = false;
        }
        else if ( property.equals( StringDecoder.decode("") ) ) {
            supported = false;
        }
        else if ( property.equals( StringDecoder.decode("") ) ) {
            supported = false;
        }
        else if ( property.equals( StringDecoder.decode("") ) ) {
            supported = false;
        }
        else {
            supported = true;
        }

        return supported;
    }
}
