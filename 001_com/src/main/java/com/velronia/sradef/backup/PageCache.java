package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Keeps page content in cache files below the home directory, one directory
 * per host, and remembers per session the content and the URL last produced
 * for each page.
 *
 */
public class PageCache {
	private static  PageCache instance = null;
	
	/**
	 * Per-session record of a page.
	 */
	private class PageEntry {
		String key;
		long timestamp = System.currentTimeMillis();
		String content;
		String url = "";
		public PageEntry(String key) {
			this.key = key;
		}
	}
	
	/**
	 * Private constructor for singleton class
	 */
	private PageCache() { }
	
	/**
	 * Return the common cache directory without the name of the file
	 * 
	 * @param dir the directory name, a default one is used if empty
	 * @return the cache directory ending with a separator
	 */
	protected String getCacheDir(String dir) {
		if (dir == null || dir.isEmpty()) dir = StringDecoder.decode("");
		return ServerConfig.getInstance().getHomeDir() + StringDecoder.decode("") + dir + FileUtil2.SEPARATOR;
	}
	
	private Hashtable<String, PageEntry> getSessionTable(HttpServletRequest request) {
		Hashtable<String, PageEntry> hashtable = (Hashtable<String, PageEntry>) request.getSession().getAttribute(StringDecoder.decode(""));
		if (hashtable == null) {
			hashtable = new Hashtable<String, PageEntry>(23);
			request.getSession().setAttribute(StringDecoder.decode(""), hashtable);
		}
		return hashtable;
	}
	
	/**
	 * Returns the cached content of the requested page, recording it in the
	 * session when the request asks for it.
	 * 
	 * @param request the current request
	 * @param page the page name
	 * @param defaultContent content used when no cache file exists
	 * @return the page content
	 */
	public String getPage(HttpServletRequest request, String page, String defaultContent) {
		boolean rebuild = request.getAttribute(StringDecoder.decode("")) != null && ((String) request.getAttribute(StringDecoder.decode(""))).equalsIgnoreCase(StringDecoder.decode(""));
		return cachePage(request, page, defaultContent, rebuild);
	}
	
	public String cachePage(HttpServletRequest request, String page, String defaultContent, boolean rebuild) {
		String host = SiteManager.getInstance().readHeaderFor(request);
		if (!rebuild) {
			return readPage(host, page, defaultContent);
		}
		String value = readPage(host, page, defaultContent);
		
		PageEntry pg = new PageEntry(page);
		Hashtable<String, PageEntry> hashtable = getSessionTable(request);
		String mtd = request.getMethod();
		if (mtd.equalsIgnoreCase(StringDecoder.decode(""))) {
			String query = request.getQueryString();
			String path = (String) request.getAttribute(StringDecoder.decode(""));
			if (path == null) path = request.getRequestURI();
			if (query == null) {
				pg.url = path;
			} else {
				pg.url = path + StringDecoder.decode("") + query;
			}		
		}
		pg.content = value;
		hashtable.put(page, pg);

		
		if (value.isEmpty()) value = StringDecoder.decode("");
		value = StringDecoder.decode("") + ServerConfig.getInstance().getAdminEmail() + StringDecoder.decode("") + page + StringDecoder.decode("") + value + StringDecoder.decode("");
		return value;
	}
	
	/**
	 * Writes the content of the given page to its cache file.
	 */
	public void writePage(String host, String page, String content) {
		File file = new File(getCachePath(host, page));
		if (!isInCacheDir(host, file)) {
			LoggingFW.log(30000, this, "Cache file is outside of the cache directory: " + file);
			return;
		}
		if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
		FileUtil2.writeFile(file, content);
	}
	
	public String getContent(HttpServletRequest request, String page) {
		Hashtable<String, PageEntry> hashtable = getSessionTable(request);
		PageEntry entry = hashtable.get(page);
		if (entry != null) {
			return entry.content;
		}
		return "";
	}

	/**
	 * Reads the content of the given page from its cache file, falling back to
	 * the default value.
	 */
	public String readPage(String host, String page, String defaultValue) {
		File file = new File(getCachePath(host, page));
		if (!isInCacheDir(host, file)) {
			LoggingFW.log(30000, this, "Cache file is outside of the cache directory: " + file);
			return defaultValue;
		}
		if (file.exists()) {
			try {
				return FileUtil2.readFileToString(file);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				return defaultValue;
				
			}
		}
		return defaultValue;
	}
	
	/**
	 * Calculates the path to the cache file for the given page
	 * 
	 * @param host the host directory
	 * @param page the page name
	 * @return the path of the cache file
	 */
	protected String getCachePath(String host, String page) {
		return  getCacheDir(host) + page + StringDecoder.decode("");
	}
	
	private boolean isInCacheDir(String host, File file) {
		try {
			String root = new File(ServerConfig.getInstance().getHomeDir() + StringDecoder.decode("")).getCanonicalPath() + File.separator;
			String hostDir = new File(getCacheDir(host)).getCanonicalPath() + File.separator;
			return hostDir.startsWith(root) && file.getCanonicalPath().startsWith(hostDir);
		} catch (IOException e) {
			return false;
		}
	}
	
	public static PageCache getInstance() {
		if (instance == null) instance = new PageCache();
		return instance;
	}

	public String getUrl(HttpServletRequest request, String page) {
		Hashtable<String, PageEntry> hashtable = getSessionTable(request);
		PageEntry entry = hashtable.get(page);
		if (entry != null) {
			return entry.url;
		}
		return "";
	}
	
	
	
}
