package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientAddressResolver;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

/**
 * Facade class that peeks into requests and interacts with {@link LookupStrings} to provide
 * paths to files
 * 
 * The resolver determines the actual path of the file 
 * 
 */
public class WebResourceFacade {

    /** Singleton instance */
    private static WebResourceFacade instance = null;

    /**
     * A specific logic to determine the file path
     */
    private LookupStrings resolver;
    
    /**
     * Get file resource including resolving path of the file
     * @param req
     * @param root
     * @param path
     * @return resource
     * @throws VelroniaException
     */
    public FileResource getResource(HttpServletRequest req, WebResourceRoot root, String path) throws VelroniaException {
        return resolver.getResource(req, root, path);
    }
    
    /**
     * Return resource root for the given request
     * 
     * @param req
     * @return resource root
     */
    public RequestResourceRoot getResourceRoot(HttpServletRequest req) {
        return resolver.getResourceRoot(req);
    }
    
    /**
     * Singleton
     * @return instance
     */
    public static WebResourceFacade getInstance() {
        if (instance == null) {
            instance = new WebResourceFacade();
        }
        return instance;
    }

    /**
     * Set WebResource resolver such as {@link LookupStrings}
     * 
     * @param resolver
     */
    public void setResolver(LookupStrings resolver) {
        this.resolver = resolver;
    }

    /**
     * Check if request for a path of the given permission has been allowed or not 
     * 
     * @param req
     * @param path
     * @param perm
     * @return true if allowed, false otherwise
     */
    public boolean checkPermission(HttpServletRequest req, String path, LookupStrings.WebResPerm perm) {
        return resolver.checkPermission(req, path, perm);
    }
    
    /**
     * Resolve the path to an on-disk location 
     * @param req
     * @param path
     * @return resolved path of a file on disk
     */
    public String resolvePath(HttpServletRequest req, String path) {
        
        return resolver.resolvePath(req, path, ClientAddressResolver.getClientIp(req));
        
    }
    
    /**
     * Class is singleton 
     */
    private WebResourceFacade() {
    }

}
