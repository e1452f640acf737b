/*
 * Per-request Tomcat WebResourceRoot that maps paths to files through ResourceFactory.
 * findResource is the single lookup. It rejects paths whose first element has a blocked prefix or
 * whose last element is in IgnoredFilesRule. It then asks the factory to build a FileResource for
 * the stored request. list, getResources, mkdir and write all go through it and work on the
 * underlying File. Lifecycle, caching, linking and resource-set methods do nothing, or return
 * null, false or 0.
 */
package com.velronia.sradef.resources;

import com.velronia.common.errors.ProcessingException;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.TrackedWebResource;
import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;

import strings.StringDecoder;

public class RequestResourceRoot implements WebResourceRoot {
	@Override
	public Set<String> listWebAppPaths(String path) {
		HashSet<String> s = new HashSet<String>();
		// Reports one fixed entry regardless of the path given.
		s.add(StringDecoder.decode(""));
		return s;
	}

	@Override
	public WebResource getResource(String path) {
		// Every lookup, including the class loader lookups, goes through findResource and its
		// blocking checks.
		return findResource(path);
	}

	@Override
	public WebResource[] getClassLoaderResources(String path) {
		
		// Class loader lookups list a directory's children the same way as listResources.
		return getResources(path);
	}

	@Override
	public long getCacheMaxSize() {
		// Caching is disabled, so cache sizes and TTL are reported as 0 and the setters ignore
		// their arguments.
		return 0;
	}

	@Override
	public void setCacheObjectMaxSize(int cacheObjectMaxSize) {
	}

	@Override
	public WebResource getClassLoaderResource(String path) {
		return getResource(path);
	}

	@Override
	public void setTrackLockedFiles(boolean trackLockedFiles) {
	}

	@Override
	public boolean getTrackLockedFiles() {
		return false;
	}

	@Override
	public void addPreResources(WebResourceSet webResourceSet) {
	}

	@Override
	public void setAllowLinking(boolean allowLinking) {

	}

	@Override
	public Context getContext() {
		return null;
	}

	@Override
	public void backgroundProcess() {

	}

	/**
	 * 
	 * @return Returns null
	 */
	@Override
	public LifecycleListener[] findLifecycleListeners() {
		return null;
	}

	/**
	 * 
	 * @return Returns null
	 */
	@Override
	public WebResourceSet[] getPostResources() {
		return null;
	}

	/**
	 * 
	 * @return Returns 0
	 */
	@Override
	public int getCacheObjectMaxSize() {
		return 0;
	}

	@Override
	public void addPostResources(WebResourceSet webResourceSet) {
		
	}

	@Override
	public String[] list(String path) {

		/*
		 * Initializing the folder and finding the files
		 */
		FileResource fileResource = (FileResource) getResource(path);
		File f = fileResource.getFile();
		// Only names, not full paths, are returned, in listFiles order; a path that is not a
		// directory gives null.
		if (f.isDirectory()) {
			File files[] = f.listFiles();
			String names[] = new String[files.length];
			int i=0;
			for (File file : files)
				names[i++] = file.getName();
			return names;
		}
		return null;
	}

	@Override
	public void deregisterTrackedResource(TrackedWebResource wr) {
		
	}

	@Override
	public void setArchiveIndexStrategy(String archiveIndexStrategyValue) {
		
	}

	@Override
	public void start() throws LifecycleException {
		
	}

	@Override
	public WebResource[] listResources(String path) {
		
		return getResources(path);
	}

	@Override
	public ArchiveIndexStrategy getArchiveIndexStrategyEnum() {
		
		return null;
	}

	@Override
	public void gc() {

	}

	/**
	 * 
	 * Not supported
	 */
	@Override
	public void createWebResourceSet(ResourceSetType type, String webAppMount, String base, String archivePath, String internalPath) {
	}
	
	@Override
	public List<URL> getBaseUrls() {
		return null;
	}
	
	@Override
	public WebResourceSet[] getPreResources() {
		return null;
	}
	
	@Override
	public void setCachingAllowed(boolean cachingAllowed) {
		
	}
	
	@Override
	public void addLifecycleListener(LifecycleListener listener) {
		
	}
	
	@Override
	public void removeLifecycleListener(LifecycleListener listener) {
		
	}
	
	
	@Override
	public boolean mkdir(String path) {

		/*
		 * Initializing the folder and finding the files
		 */
		WebResource resource = findResource(path);
		// A blocked, ignored or failing path yields null and is reported as false; otherwise mkdir
		// creates only the last directory, not missing parents.
		if ( resource == null )
			return false;
		File f = ((FileResource) resource).getFile();
		return f.mkdir();
	}
	
	protected WebResource findResource(String path) {
		try {
			// A null path gives null before any splitting or checks.
			if (path==null)
				return null;

			// Blocking access to these blacklisted files
			String[] splits = FileUtils.splitPath(path);
			// Only the first element from splitPath is tested against the blocked prefix, so this
			// rule covers the top-level directory of the path.
			if (splits!=null && splits.length>0) {
				if (splits[0].startsWith(StringDecoder.decode(""))) {
					Logger2.log(10000, "", StringDecoder.decode("") + path + StringDecoder.decode(""));
					return null;
				}
			}


			// Blocking access to files that belong in the ignored files list
			if (splits!=null && splits.length>0) {
				// Only the last element, the file name, is looked up in the ignored list; the
				// directories above it are not checked here.
				if (IgnoredFilesRule.getInstance().contains(splits[splits.length-1])) {
					Logger2.log(10000, "", StringDecoder.decode("") + path + StringDecoder.decode(""));
					return null;
				}
			}

			// Uses the request stored by the constructor, so each root serves the request it was
			// created for.
			return ResourceFactory.getInstance().createResource(request, this, path);
		} catch (ProcessingException e) {
			// Failures are logged with the message and the path, and are reported as a missing
			// resource.
			Logger2.log(30000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + path);

			return null;
		}
	}
	
	
	@Override
	public boolean write(String path, InputStream is, boolean overwrite) {

		/*
		 * Initializing the folder and finding the files
		 */
		WebResource resource = findResource(path);
		if ( resource == null )
			return false;
		File f = ((FileResource) resource).getFile();
		
		// Without overwrite an existing file is left untouched and false is returned.
		if ( !overwrite && f.exists()) {
			return false;
		}
		
		is = filterStream(f, path, is);
		// filterStream has already run while the old file still existed; the file is then deleted
		// and the result of writing the filtered stream becomes the return value.
		f.delete();
		return FileUtils.writeStream(f, is);
	}


	/**
	 * At the moment we just return the incoming stream. However a subclass
	 * can filter the returned content to deliver custom content.
	 * @param file The actual file on the hard disk
	 * @param path The original path which was requested
	 * @param is The incoming "data"
	 */
	protected InputStream filterStream(File file, String path, InputStream is) {
		// The default passes the stream through unchanged; overrides may wrap or replace it.
		return is;
	}

	/**
	 * Cannot create or register a resource set
	 */
	@Override
	public void createWebResourceSet(ResourceSetType type, String webAppMount, URL url, String internalPath) {
	}

	@Override
	public boolean isCachingAllowed() {
		return false;
	}

	@Override
	public void setContext(Context context) {
		
	}

	@Override
	public WebResource[] getResources(String path) {
		/*
		 * Initializing the folder and finding the files
		 */
		FileResource fileResource = (FileResource) getResource(path);
		File f = fileResource.getFile();
		// Each child is resolved again through findResource by its absolute path, so one blocked,
		// ignored or failing child makes the whole result null instead of being skipped.
		if (f.isDirectory()) {
			File files[] = f.listFiles();
			WebResource resources[] = new WebResource[files.length];
			int i=0;
			for (File file : files) {
				WebResource r = findResource(file.getAbsolutePath());
				if (r == null)
					return null;
				resources[i++] = r;
			}
			return resources;
		}
		return null;		
	}

	@Override
	public boolean getAllowLinking() {
		return false;
	}

	@Override
	public void registerTrackedResource(TrackedWebResource wr) {
	}

	@Override
	public void init() throws LifecycleException {
		
	}

	/**
	 * The request this root was created for, handed to ResourceFactory on every lookup.
	 */
	protected HttpServletRequest		request;

	public RequestResourceRoot( HttpServletRequest request ) {
		this.request = request;
	}

	@Override
	public void destroy() throws LifecycleException {
		
	}

	@Override
	public void addJarResources(WebResourceSet webResourceSet) {
		
	}

	@Override
	public void stop() throws LifecycleException {
		
	}

	@Override
	public void setCacheMaxSize(long cacheMaxSize) {

	}

	@Override
	public LifecycleState getState() {
		// State and state name are null because start, stop, init and destroy do nothing.
		return null;
	}

	@Override
	public void setCacheTtl(long ttl) {

	}

	@Override
	public WebResourceSet[] getJarResources() {
		return null;
	}

	@Override
	public String getStateName() {
		return null;
	}

	@Override
	public String getArchiveIndexStrategy() {
		return null;
	}

	@Override
	public long getCacheTtl() {
		return 0;
	}
	
}
