package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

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

import unnamed.StringDecoder;

/**
 * This class acts as virtual resource root whose whole purpose is to allow real web resources to be generated
 * on demand. The class never holds references to the web resources it creates; they are created on demand
 * for the request.
 *
 */
public class RequestResourceRoot implements WebResourceRoot {
    
    /** Current request for which this context is created */
    protected HttpServletRequest request; 
    
    /** Construct by assigning request */
    public RequestResourceRoot(HttpServletRequest req) {
        request = req; 
    }
    
    /**
     * Create a WebResource for the given path 
     * Do not cache any resource we generate.
     * 
     * @param strPath
     * @return resource, or null if the path is rejected
     */
    protected WebResource resolveResource(String strPath) {
        try {
           if(strPath == null) { return null; }
            
           // Reject paths whose first segment has an excluded prefix
           String[] segments = FileUtil2.splitPath(strPath); // get the segments for a path
           if (segments != null && segments.length > 0) {
               if (segments[0].startsWith(StringDecoder.decode(""))) {
                   LoggingFW.log(10000, "", StringDecoder.decode("") + strPath + StringDecoder.decode(""));
                   return null;
               } 
           }
           
           // Ignore a file if it is in the list. See IgnoredFiles.java
           if(segments != null && segments.length > 0 && IgnoredFiles.getInstance().containsValue(segments[segments.length - 1])) {
               LoggingFW.log(10000, "", StringDecoder.decode("") + strPath + StringDecoder.decode(""));
               return null;
           }
           
           return WebResourceFacade.getInstance().getResource(request, this, strPath);
           
        } catch(VelroniaException ex) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage() + StringDecoder.decode("")  + strPath);
            return null;
        }
    }

    /**
     * Get resources, encryption, permission checks, etc.. take place here.
     * 
     * @return resources for the request
     */
    @Override
    public WebResource getResource(String path) {
        return resolveResource(path);
    }

	/**
	 * @param path
	 * @return An array of resources within the directory or null if the given resource isn't a directory 
	 */
	@Override
	public WebResource[] getResources(String path) {
		FileResource backingResource = (FileResource)getResource(path);
		if (backingResource != null && backingResource.isDirectory()) {
			File dir = backingResource.getBackingFile();
			File[] list = dir.listFiles();
			WebResource[] webresources = new WebResource[list.length];
			int i = 0;
			for ( File file : list ) {
				WebResource webResource = resolveResource(file.getAbsolutePath());
				if ( webResource == null ){
					return null;
				}
				webresources [i++] = webResource;
			}
			return webresources;
		}
		return null;
	}

    /** See super */
	@Override
	public WebResource[] getClassLoaderResources(String strPath) {
      return getResources(strPath);
    }

    /** See super. */
    @Override
	public WebResource getClassLoaderResource(String strPath) {
		return getResource(strPath);
	}

	/**
	 * 
	 * @param path
	 * @return A String array containing the names of the paths to all members
	 */
	@Override
	public String[] list(String path) {
		FileResource WebResourceBacking = (FileResource) getResource(path);
		if(WebResourceBacking != null && WebResourceBacking.isDirectory()) {
			File f = WebResourceBacking.getBackingFile();
			File[] files = f.listFiles();
			String[] names = new String[files.length];
			int i = 0; 
			for (File file : files)
				names[i++] = file.getName(); 
			return names;
		}
		return null;
	}

	/** See super */
	@Override
	public Set<String> listWebAppPaths(String path) {
		Set<String> paths = new HashSet<>();
		paths.add(StringDecoder.decode(""));
		return paths;
	}

	/** See super */
	@Override
	public boolean mkdir(String path) {
		WebResource webResource = resolveResource(path);
		if ( webResource == null ){
			return false;
		}
		File file = ((FileResource) webResource).getBackingFile();
		return file.mkdir();	
	}
	
	/** See super */
	@Override
	public WebResource[] listResources(String path) {
        return getResources(path);
	}

	/**
	 * See super
	 * @param strPath
	 * @param is
	 * @param boolean1
	 */
	@Override
	public boolean write(String strPath, InputStream is, boolean boolean1) {
		WebResource webResource = resolveResource(strPath);
		if ( webResource == null ){ return false; }
		
		File file = ((FileResource) webResource).getBackingFile();
		
		if ( boolean1 == false && file.exists() == true  ) { return false; }
		
	    // Allow the content to be modified before it is written to disk if necessary
        is = filterInputStream(file, strPath, is);
		
        file.delete();
		return FileUtil2.writeStream(file, is);
	}
	
	protected InputStream filterInputStream(File file, String strPath, InputStream is) {
	    return is;
    }
    
	 // ------------------------------------------------------------- Properties
	@Override
	public void setContext(Context ctx) {
	}
	
	@Override
	public void addJarResources(WebResourceSet arg0) {

	}

	@Override
	public void addPostResources(WebResourceSet arg0) {

	}

	@Override
	public void addPreResources(WebResourceSet arg0) {

	}

	@Override
	public boolean getAllowLinking() {

		return false;
	}

	@Override
	public List<URL> getBaseUrls() {

		return null;
	}

	@Override
	public long getCacheMaxSize() {

		return 0;
	}

	@Override
	public int getCacheObjectMaxSize() {

		return 0;
	}

	@Override
	public long getCacheTtl() {

		return 0;
	}

	@Override
	public Context getContext() {

		return null;
	}

	@Override
	public WebResourceSet[] getJarResources() {

		return null;
	}

	@Override
	public WebResourceSet[] getPostResources() {
		
		return null;
	}

	@Override
	public WebResourceSet[] getPreResources() {
		
		return null;
	}

	@Override
	public String getStateName() {

		return null;
	}

	@Override
	public boolean getTrackLockedFiles() {

		return false;
	}

	@Override
	public void gc() {


	}

	@Override
	public boolean isCachingAllowed() {

		return false;
	}

	@Override
	public void setAllowLinking(boolean allowLinking) {

	}

	@Override
	public void setCacheMaxSize(long cacheMaxSize) {

	}

	@Override
	public void setCacheObjectMaxSize(int cacheObjectMaxSize) {

	}

	@Override
	public void setCacheTtl(long cacheTtl) {

	}

	@Override
	public void setCachingAllowed(boolean cachingAllowed) {

		
	}

	@Override
	public void setTrackLockedFiles(boolean trackLockedFiles) {

	}

	// ---------------------------------------------------------------Maintenance
	@Override
	public void backgroundProcess() {

	}

	@Override
	public void createWebResourceSet(ResourceSetType arg0, String arg1, URL arg2, String arg3) {
		
	}

	@Override
	public void createWebResourceSet(ResourceSetType arg0, String arg1, String arg2, String arg3, String arg4) {
		
	}

	@Override
	public void deregisterTrackedResource(TrackedWebResource arg0) {
	
	}

	// ------------------------------------------------------------LifeCycle methods 
	/** See super */
	@Override
	public void init() throws LifecycleException {

	}

	/** See super */
	@Override
	public void start() throws LifecycleException {

		
	}

	/** See super */
	@Override
	public void stop() throws LifecycleException {

		
	}

	/** See super */
	@Override
	public void destroy() throws LifecycleException {

		
	}

	@Override
	public LifecycleState getState() {

		return null;
	}

	@Override
	public void addLifecycleListener(LifecycleListener arg0) {
		
	}

	@Override
	public LifecycleListener[] findLifecycleListeners() {
		return null;
	}

	@Override
	public void removeLifecycleListener(LifecycleListener arg0) {
		
	}

	@Override
	public void setArchiveIndexStrategy(String arg0) {
		
	}

	@Override
	public String getArchiveIndexStrategy() {
		return null;
	}

	@Override
	public ArchiveIndexStrategy getArchiveIndexStrategyEnum() {
		return null;
	}

	@Override
	public void registerTrackedResource(TrackedWebResource arg0) {
		
	}

}
