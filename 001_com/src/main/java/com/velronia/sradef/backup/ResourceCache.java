package com.velronia.sradef.backup;

import com.velronia.common.config.XmlConfig;
import com.velronia.logging.Logger2;
import com.velronia.util.FileUtils;
import com.velronia.core.util.LabeledCache;
import com.velronia.config.ProcessingException;
import com.velronia.config.StoreException;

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
		} catch (StoreException e) {
			Logger2.log(40000, this, e.getMessage(), e);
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
			String content = FileUtils.readFile(path);
			String value = "";
			if (content != null && !content.isEmpty()) {
				XmlConfig xcg = new XmlConfig(content);
				if (xcg.isLoaded()) {
					ce = new CacheEntry(this, name, xcg.getText(StringDecoder.decode("")), xcg.getText(StringDecoder.decode("")), xcg.getText(StringDecoder.decode("")));
					cache.add(ce);
					value = ce.getValue();
				}
			} else {
				return value;
			}
			return value;
		} catch (ProcessingException pe) {
			Logger2.log(30000, this, pe.getMessage());
			return "";
		}
	}
	

}
