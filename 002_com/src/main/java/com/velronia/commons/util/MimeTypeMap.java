/*
 * Maps file names and extensions to MIME type strings through the FileNameMap interface.
 * getContentTypeFor cuts a name down to its extension with getFileExtension and passes it to
 * getContentType. getContentType checks this instance's custom table first and the static default
 * table second, and returns null when neither holds the extension. The defaults are filled once
 * when the class loads and are shared by every instance, while custom entries belong to one
 * instance and change only through addType and removeType.
 */
package com.velronia.commons.util;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * MimeTypeMap
 * Provides a method of finding the 
 * MIME type given a file name.
 */

public class MimeTypeMap implements FileNameMap {
	
	/**
	 * Built-in mapping of file extensions to MIME types.
	 */
	public static Hashtable<String, String> defaultTypes = new Hashtable<String, String>(101);
    static {
    	// Runs once at class load, before any instance can do a lookup. Hashtable.put throws
    	// NullPointerException on a null key or value, so every decode result here must be
    	// non-null or class initialization fails. A repeated key replaces the value from an
    	// earlier line, so the last put for an extension wins.
    	defaultTypes.put(unnamed.StringDecoder.decode(""), "");
    	defaultTypes.put(unnamed.StringDecoder.decode(""), "");
    	defaultTypes.put(unnamed.StringDecoder.decode(""), "");
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), "");
    	defaultTypes.put(unnamed.StringDecoder.decode(""), "");
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	// Some keys and values are literals rather than decoded strings; both kinds are stored
    	// exactly as given, with no lowercasing on insert.
    	defaultTypes.put("", unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put("", unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put("", unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	// Because getContentType lowercases the requested extension, this lower-case key answers
    	// for "zip", "ZIP" and "Zip" alike, unless a custom entry for "zip" shadows it.
    	defaultTypes.put("zip", unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), "");
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), "");
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    	defaultTypes.put(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
    }


	/**
	 * User-registered mappings, consulted before the defaults.
	 */
	private Hashtable<String, String> customTypes = new Hashtable<String, String>();

    /**
     * Returns null both when the name has no extension and when the extension is not mapped.
     */
    @Override
    public String getContentTypeFor(String filename) {
        String ext;
        // A null extension skips the lookup, whose toLowerCase call would otherwise throw
        // NullPointerException.
        if ((ext = getFileExtension(filename)) != null)
            return getContentType(ext);
        else
            return null;
    }

    /**
     * Custom entries are checked before defaults, so addType overrides a default for this instance
     * only. For example, after addType("zip", "x") on one object, getContentType("ZIP") returns
     * "x" there, while other instances still get the default. A null ext throws
     * NullPointerException.
     */
    public String getContentType(String ext) {

        String contentType = customTypes.get(ext.toLowerCase());
        // A null from the custom table can only mean there is no custom mapping, because a
        // Hashtable cannot store null values.
        if (contentType == null)
            contentType = defaultTypes.get(ext.toLowerCase());
        return contentType;
    }

    /**
     * Returns the text after the last '.' in the name, ignoring any
     * '#' fragment, or null if there is no extension.
     */
    public static String getFileExtension(String file) {

        // A null file throws NullPointerException here. Worked example: for "a/b.tar.gz#frag" len
        // is 15, '#' is at 10 and the last '.' before it is at 7, so the result is substring(8,
        // 10), which is "gz".
        int len = file.length();
        int index2 = file.lastIndexOf('#');
        // With no '#', the end is set to the length, so the whole name is searched and the
        // extension runs to the end.
        if (index2 == -1)
            index2 = len;
        int index1;
        // The search runs backward from index2, so only dots before the fragment count. "a#b.c"
        // and "readme" both give null, and "file." gives an empty string rather than null.
        if ((index1 = file.lastIndexOf('.', index2)) != -1)
            return file.substring(index1 + 1, index2);
        else
            return null;
    }

    /**
     * Lists only the keys of this instance's custom table, not the defaults.
     */
    public Enumeration<String> getTypeNames() {
        return customTypes.keys();
    }

    /**
     * Both arguments are lowercased before storing, so custom types come back in lower case.
     * Adding an extension again replaces its earlier custom type, and a null argument throws
     * NullPointerException.
     */
    public void addType(String ext, String mime) {
        customTypes.put(ext.toLowerCase(), mime.toLowerCase());
    }

    /**
     * Removes only the custom entry, so any default for the same extension becomes visible again.
     * Removing an extension that is not present does nothing.
     */
    public void removeType(String ext) {
        customTypes.remove(ext.toLowerCase());
    }

}
