package com.velronia.sradef.webdav;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Hold information about a request 
 *
 */
public class RequestContext {
    
    /** Client's IP address */
    String clientName;
    
    /** Value of a request header */
    String headerValue;
    
    /** Value of a session attribute */
    String unusedText;
    
    /** Additional information, not set by this class */
    String extraInfo;
    
    /** First segment of the path */
    String firstPath;

    public RequestContext(HttpServletRequest req, String path) {
        clientName = ClientAddressResolver.getClientIp(req);
        headerValue = "" + req.getHeader(StringDecoder.decode("")); // header value could be null
        unusedText = (String) req.getSession().getAttribute("");
        
        if (path == null) {
            firstPath = "ERROR_NO_PATH";
        }
        String[] paths = FileUtil2.splitPath(path); // split the path into its segments
        if (paths == null) {
            firstPath = "ERROR_NO_PATH_NULL"; 
            return;
        } 
        if (paths.length == 0) {
            firstPath = "ERROR_NO_PATH_ZERO"; 
            return;
            
        }
        firstPath = paths[0];
    }
}
