/*
 * Holds one shared, lazily created map from path strings to ImageIcons. cacheIcon stores an icon
 * under the part of its URL path starting at a marker, and getIcon only looks icons up and never
 * loads them.
 */
package com.velronia.wefmanager.client;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;

import unnamed.StringDecoder;

public class IconCache {
	private static IconCache instance = null;	
	private Map<String, ImageIcon> iconMap = new Hashtable<String, ImageIcon>();
	
	/**
	 * Null URLs are ignored. The path is cut at the marker only when the marker is found past
	 * position 0. An existing entry is kept, so the first icon stored under a key wins.
	 */
	public void cacheIcon(URL icon) {
		if (icon == null) {
			return;
		}
		String path = icon.getPath();
		int index = path.indexOf(StringDecoder.decode(""));
		if (index > 0) {
			path = path.substring(index);
		}
		if (iconMap.get(path) == null) {
			ImageIcon imageIcon = new ImageIcon(icon);
			iconMap.put(path, imageIcon);
		}
	}
	
	/**
	 * The instance is created on the first call, and later calls return that same instance.
	 */
	public static IconCache getInstance() {
		if (instance == null) {
			instance = new IconCache();
		}
		return instance;
	}

	private IconCache() {	
	}
	
	/**
	 * Returns null for a null path or for a path never passed to cacheIcon, and never loads the
	 * icon itself. Paths with a certain ending are also printed to standard output before the
	 * lookup.
	 */
	public ImageIcon getIcon(String iconPath) {
		if (iconPath == null) {
			return null;
		}
		if (!iconPath.startsWith("")) {
			iconPath = "" + iconPath;
		}

		ImageIcon imageIcon = null;
		if (iconPath.endsWith(StringDecoder.decode(""))) {
			System.out.println(StringDecoder.decode("") + iconPath);
		}
		imageIcon = this.iconMap.get(iconPath);
		return imageIcon;
	}
}
