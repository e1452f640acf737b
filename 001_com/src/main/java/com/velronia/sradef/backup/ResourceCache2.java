package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.search.HeaderTokenizer;
import com.velronia.search.TextToken;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Caches downloaded web pages as files in a local cache directory. The links in a cached page are rewritten to absolute URLs.
 */
public class ResourceCache2 {

	/** Maps a URL to the name of its cache file */
	private Hashtable <String, String> timestamps = new Hashtable <String, String> (11); 

	private static final String cacheDir = StaticConfig.getInstance().getDataFolder () + StringDecoder.decode ("");

	private static ResourceCache2 instance = null;

	private ResourceCache2 () {		
		File dir = new File (cacheDir);
		if (! dir.exists ()) {
			dir.mkdirs ();
		}
		clearCacheFiles ();
	}

	/**
	 * Returns the singleton copy of the ResourceCache2 class 
	 */
	public static ResourceCache2 getInstance () {
		if (instance == null) {
			instance = new ResourceCache2  ();
		}
		return instance;
	}

	public static void main (String[] str) {

		String timeFormat = StringDecoder.decode ("");

		LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("")
				+ FileUtils.removeLeadingMatch (timeFormat, StringDecoder.decode (""))
				+ StringDecoder.decode (""));

		LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("")
				+ FileUtils.removeLeadingMatch (timeFormat, StringDecoder.decode (""))
				+ StringDecoder.decode (""));

		LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("")
				+ FileUtils.removeLeadingMatch (timeFormat, StringDecoder.decode (""))
				+ StringDecoder.decode (""));

		try {
			URL u = new URL (StringDecoder.decode (""));
			LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("") + u.getFile ());
			LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("") + u.getHost ());
			LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("") + u.getPath ());
			LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("") + u.getQuery ());
			LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("") + u.getProtocol ());
			LoggingFW.log (10000, StringDecoder.decode (""), StringDecoder.decode ("") + u.getPort ());
			
			ResourceCache2 rs = new ResourceCache2 ();
			LoggingFW.log (10000, StringDecoder.decode (""), rs.resolveUrl (u, StringDecoder.decode ("")));
			LoggingFW.log (10000, StringDecoder.decode (""), rs.resolveUrl (u, StringDecoder.decode ("")));
			LoggingFW.log (10000, StringDecoder.decode (""), rs.resolveUrl (u, StringDecoder.decode ("")));
			LoggingFW.log (10000, StringDecoder.decode (""), rs.resolveUrl (u, ""));
			LoggingFW.log (20000, StringDecoder.decode (""), rs.getCached (StringDecoder.decode (""), 1));
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Finds the links in 'orgPage' and replaces them by URLs resolved against the page's own URL 'org'.
	 */
	private String rewriteLinks (String org, String orgPage) {
		URL orgUrl;
		try {
			orgUrl = new URL (org);
		} catch (MalformedURLException e) {
			LoggingFW.logException (40000, this, e.getMessage(), e);
			return orgPage;
		}
		if (LoggingFW.isLoggable (this)) {
			LoggingFW.log (10000, this, StringDecoder.decode ("") + orgUrl.getFile ());
			LoggingFW.log (10000, this, StringDecoder.decode ("") + orgUrl.getHost ());
			LoggingFW.log (10000, this, StringDecoder.decode ("") + orgUrl.getPath ());
			LoggingFW.log (10000, this, StringDecoder.decode ("") + orgUrl.getQuery ());
			LoggingFW.log (10000, this, StringDecoder.decode ("") + orgUrl.getProtocol ());
			LoggingFW.log (10000, this, StringDecoder.decode ("") + orgUrl.getPort ());
		}

		List <TextToken> links = new ArrayList <TextToken> (10);
		int linksFound = HeaderTokenizer.collectMatches (orgPage, StringDecoder.decode (""), links);
		
		if (linksFound == 0) {
			return orgPage;
		}
		
		StringBuffer buf = new StringBuffer (orgPage.length () + 1024);
		int i = 0;
		String link;
		int prevLinkEnd = 0;
		for (int zi = 0; zi < links.size (); zi++, i++) {

			// append up to this link 
			buf.append (orgPage.substring (prevLinkEnd, links.get (i).getStart ()));

			// Get the link as it appears on the page
			link = links.get (i).getText (); 

			// Links that contain the marker after their first character are left unchanged
			if (link.indexOf (StringDecoder.decode ("")) > 0) {
				buf.append (orgPage.substring (links.get (i).getStart (), links.get (i).getEnd ()));
				prevLinkEnd = links.get (i).getEnd ();
			} else {
				// Resolve the link without its leading part; the leading part is copied from the page unchanged
				String stripped = FileUtils.removeLeadingMatch (StringDecoder.decode (""), link);
				String resolved = resolveUrl (orgUrl, stripped);
				int prefixLen = link.length () - stripped.length ();
				buf.append (orgPage.substring (links.get (i).getStart (), links.get (i).getStart () + prefixLen));
				buf.append (resolved);
				prevLinkEnd = links.get (i).getEnd ();
			}
		}
		buf.append (orgPage.substring (prevLinkEnd));
		
		return buf.toString ();
	}

	private String resolveUrl (URL url, String resource) {
		StringBuffer linkStr = new StringBuffer (512);
		linkStr.append (url.getProtocol ()).append (StringDecoder.decode (""));

		linkStr.append (url.getHost ()); 
		if (url.getPort () > 0) {
			linkStr.append (StringDecoder.decode ("")).append (url.getPort ());
		}
		
		if (resource.startsWith ("")) {
			linkStr.append (resource);	
		} 
		else {
			String path;
			int loc;
			path = url.getPath ();
			if (path != null && path.length () > 0) {
				loc = path.lastIndexOf ('/');
				if (loc > 0) {
					if (resource.length () > 0) {
						linkStr.append (path.substring (0, loc + 1)).append (resource);
					} else {
						linkStr.append (path.substring (0, loc));
					}
				} else {
					linkStr.append ("").append (resource);
				}
			}
		}
		
		return linkStr.toString (); 
	}
	
	/**
	 * Returns the page at the given URL. A cached copy is used while it is still valid, otherwise the page is downloaded, its links are rewritten
	 * and the result is stored in the cache.
	 * @param url Must be fully qualified URL
	 * @param refreshHr Number of hours after which the contents will to be deemed obsolete, and must be re-downloaded.
	 */ 
	public String getCached (String url, int refreshHr) {		
		String fileName = timestamps.get (url);
		
		if (fileName != null) {
			long ts;
			try {
				ts = FileUtils.parseLeadingLong (fileName);
				if (ts >= System.currentTimeMillis ()) {
					return FileUtil2.readFile (cacheDir + fileName);
				} else {
					fileName = null;
				}	
			} catch (VelroniaException e) {
				LoggingFW.logException (40000, this, e.getMessage (), e);
				fileName = null;
			} catch (IOException e) {
				LoggingFW.logException (40000, this, e.getMessage (), e);
				fileName = null;
			}
		}  
		if (fileName == null) {
			// Not in cache -- download it, store it under a name holding its expiry time and register it in the cache table

			try {
				String contents = FileUtil2.fetchUrl (url);
				long ts = System.currentTimeMillis () + 1000L * 60 * 60 * refreshHr;
				String fName = ts + StringDecoder.decode ("");
				contents = rewriteLinks (url, contents);
				FileUtil2.writeFile (new File (cacheDir + fName), contents);
				timestamps.put (url, fName);
				return contents;
			} catch (VelroniaException e) {
				return StringDecoder.decode ("") + e.getMessage ();
			}
		} else {
			return StringDecoder.decode ("");
		}
	}
	
	/**
	 * Clears the cached files. All files in the cache directory are deleted without any checks. This method won't recursively delete the files: it deletes
	 * files in just one level and does not delete the directories.
	 */
	private void clearCacheFiles () {
		File f = new File (cacheDir);
		File[] childs = f.listFiles ();
		for (int i = 0; i < childs.length; i++) {
			childs[i].delete ();
		}
	}
}
