/*
 * Maps file-name extensions to content-type strings through the java.net.FileNameMap interface. A
 * static table is filled once when the class loads and is shared by every instance. Each instance
 * also keeps its own table of added mappings, which is searched first, so an added mapping shadows
 * a static one without changing it. getContentTypeFor cuts the extension out of a name with
 * getExtension and hands it to getContentType, which lowercases it before both lookups. Both
 * tables are Hashtables, so each single call is synchronized, and neither accepts null keys or
 * values.
 */
package com.velronia.util;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class MimeTypeMap implements FileNameMap {
	/**
	 * Shared by all instances and public, so any code can change it. The 101 is only the initial
	 * capacity, and the table grows as needed. Lookups lowercase the query, so only keys stored in
	 * lower case can ever be found here.
	 */
	public static Hashtable<String, String> mimeTypes           = new Hashtable<>(101);

	/**
	 * Mappings added with addMapping for this instance only. They are consulted before mimeTypes,
	 * and this is the only table that removeMapping and getCustomExtensions touch.
	 */
	private Hashtable<String, String> customTypes              = new Hashtable<>();

	static {
		// Runs once, when the class is initialized, and each key and value is decoded at that
		// point. If two keys come out equal, the later put replaces the earlier value.
		mimeTypes.put( StringDecoder.decode(""),  "" );
		mimeTypes.put( StringDecoder.decode(""),  "" );
		mimeTypes.put( StringDecoder.decode(""),  "" );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  "" );
		mimeTypes.put( StringDecoder.decode(""),  "" );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( "",  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( "",  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( "",  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  "" );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  "" );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
		mimeTypes.put( StringDecoder.decode(""),  StringDecoder.decode("") );
	}

	/**
	 * A new instance starts with no added mappings and sees the whole static table.
	 */
	public MimeTypeMap(){ 

	}

	/**
	 * Drops only an added mapping. A static entry for the same extension becomes visible again,
	 * and it cannot be removed this way. A null extension throws NullPointerException.
	 */
	public void removeMapping(String extension){
		customTypes.remove( extension.toLowerCase() );
	}

	/**
	 * Added entries win: for an extension in both tables, the added type is returned. Because the
	 * query is lowercased, 'TXT' and 'txt' look up the same key. Returns null when neither table
	 * has the key.
	 */
	public String getContentType( String extension) {
		String s = customTypes.get( extension.toLowerCase() );
		if( s == null ){
			s = mimeTypes.get( extension.toLowerCase() );
		}
		return s;
	}

	/**
	 * Lists only extensions added through addMapping, already lowercased. Static entries are not
	 * included.
	 */
	public Enumeration<String> getCustomExtensions() {
		return customTypes.keys();
	}

	/**
	 * Returns null both when the name has no '.' before its last '#' and when the extension is in
	 * neither table, so callers cannot tell these cases apart.
	 */
	@Override
	public String getContentTypeFor(String fileName) {
		String extension = getExtension(fileName);
		String mimeType = null;
		if ( extension != null ) {
			mimeType = getContentType(extension);
		}
		return mimeType;
	}

	// Returns the text after the last '.', ignoring any '#' fragment; null if there is no '.'
	public static String getExtension(String fileName) {
		String extension = null;
		// A null fileName throws NullPointerException here.
		int fragmentNdx = fileName.length();
		// Finds the last '#'. Without one, the end of the name becomes the cut point. For
		// 'photo.JPG#top', '#' is at 9, so the extension ends there.
		if (( fragmentNdx = fileName.lastIndexOf( '#') ) == -1 ) {
			fragmentNdx = fileName.length();
		}
		// Searching backward from the cut point keeps dots inside the fragment out of the result.
		// For 'photo.JPG#top' the '.' at 5 is found, and substring(6, 9) gives 'JPG', which
		// getContentType then lowercases. For 'readme#v1.2' no '.' lies at or before index 6, so
		// the result is null.
		int extensionNdx = fileName.lastIndexOf('.', fragmentNdx);
		if ( extensionNdx != -1 ) {
			// A trailing dot, as in 'file.', gives an empty extension rather than null.
			extension = fileName.substring( extensionNdx+1, fragmentNdx);
		}
		return extension;
	}

	/**
	 * Both sides are lowercased, so the stored type is lowercase even if it was given in mixed
	 * case. A later call for the same extension replaces the earlier type. Null arguments throw
	 * NullPointerException.
	 */
	public void addMapping(String extension, String mimeType) {
		customTypes.put(extension.toLowerCase(), mimeType.toLowerCase());
	}
}
