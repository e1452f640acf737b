package com.velronia.wefmanager.client;

import unnamed.StringDecoder;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Keeps track of the icons displayed on the user interface, keyed by path.
 * <p>
 * This is a singleton class. Use the <code>getInstance</code> method to obtain a reference to
 * the single object of this class
 */
public class IconCache {

    private Map<String, ImageIcon> cache;
    private static IconCache instance = null;

    private IconCache() {
        cache = new Hashtable<String, ImageIcon>();
    }

    public ImageIcon getIcon(String wId) {
        if(wId == null) {
            return null;
        }

        if(!wId.startsWith("")) {
           wId = "" + wId;
        }
        if(wId.endsWith(StringDecoder.decode(""))) {
           System.out.println(StringDecoder.decode("")+wId);
            
        }
        
        ImageIcon icon = cache.get(wId);
        return icon;
    }

    public void addIcon(URL url) {
        if(url == null) {
            return;
        }

        String path = url.getPath();
        int x = path.indexOf(StringDecoder.decode(""));
        if(x > 0) {
            path = path.substring(x);
        }
        
        
        // Do not overwrite existing entries
        if(cache.get(path) == null) {
            ImageIcon icon = new ImageIcon(url);
            cache.put(path, icon);
        }
    }

    public static IconCache getInstance() {
        if(instance == null) {
            instance = new IconCache();
        }
        return instance;
    }
}
