/*
 * Returns resource values built from three text fields of an XML file. Each file is read once, and
 * the resulting entry is kept in a LabeledCache keyed by resource name.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.common.config.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.LabeledCache;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;

import unnamed.StringDecoder;

/**
 * Caches values built from XML resources so that they do not have to be
 * read again.
 *
 */
public class ResourceCache {
	private static ResourceCache instance = null;
	private LabeledCache cache;

	private ResourceCache() {
		try {
			cache = new LabeledCache(StringDecoder.decode(""), 200);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
	}
	
	public static ResourceCache getInstance() {
		if (instance == null) instance = new ResourceCache();
		return instance;
	}
	
	public String getResource(String name) {
		CacheEntry ce = (CacheEntry) cache.findByKey(name);
		if (ce != null) return ce.getValue();
		String path = StringDecoder.decode("")+ name;
		try {
			// A miss reads the file at a decoded prefix plus the name. Empty files, unparsable XML
			// and read errors all yield an empty string and add nothing to the cache, so the file
			// is read again on the next call.
			String content = FileUtil2.readFile(path);
			String value = "";
			if (content != null && !content.isEmpty()) {
				XmlConfig xcg = new XmlConfig(content);
				if (xcg.isLoaded()) {
					// The three XML texts become the prefix, suffix and content of the entry.
					ce = new CacheEntry(this, name, xcg.getText(StringDecoder.decode("")), xcg.getText(StringDecoder.decode("")), xcg.getText(StringDecoder.decode("")));
					cache.add(ce);
					value = ce.getValue();
				}
			} else {
				return value;
			}
			return value;
		} catch (VelroniaException pe) {
			LoggingFW.log(30000, this, pe.getMessage());
			return "";
		}
	}
	

}
