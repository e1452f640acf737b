package com.velronia.sradef.servlet;

import com.velronia.logging.Logger2;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Provides utility methods and a template for servlet implementations:
 * forwarding, writing output and adding security headers.
 */
public class BaseServlet {
    protected String currentUser;
    protected static final int cacheMaxAge = 86400 *
            Integer.parseInt(System.getProperty(StringDecoder.decode(""), ""));  
    protected String defaultView;
    protected HttpServlet servlet;      // provided by the caller
    protected RequestResolver handler = null;
    protected String initParameter;
    
    /**
     * This method forwards the request to the path specified in the forward
     * path.
     * @param forwardPath is the path where the request will be forwarded
     * @param request
     * @param response
     */
    protected void forwardTo(String forwardPath, HttpServletRequest request,
            HttpServletResponse response) {
        if (request == null || response == null) {
            Logger2.log(40000, this, StringDecoder.decode(""));
            return;
        }
        if (this.servlet == null) {
            Logger2.log(40000, this, StringDecoder.decode(""));
            return;
        }
        
        try {
            Logger2.log(10000, this, StringDecoder.decode("") + forwardPath);
            RequestDispatcher reqDis = this.servlet.getServletConfig().getServletContext().getRequestDispatcher(forwardPath);
            if (reqDis == null) {
                Logger2.log(10000, this, StringDecoder.decode(""));
                return;
            }
            // set content type
            String contentType = Settings.getInstance().getValue(StringDecoder.decode(""), "");
            if (contentType.length() > 0) {
                if (response.getContentType() == null) {
                    response.setContentType(contentType);
                }
            }

            addSecurityHeaders(request, response);
            
            reqDis.forward(request, response);
        } catch (java.io.IOException e) {
            Logger2.log(40000, this, StringDecoder.decode("") + 
                    forwardPath + StringDecoder.decode("") + e.getMessage(), e);
        } catch (javax.servlet.ServletException e) {
            Logger2.log(40000, this, StringDecoder.decode("") + 
                    forwardPath + StringDecoder.decode("") + e.getMessage(), e);
        }
    }

    /**
     * Resolves the current user and logs each incoming parameter for debugging
     * @param request
     * @param response
     */
    public void logParameters(HttpServletRequest request, HttpServletResponse response) {
        if (this.handler != null) {
            currentUser = this.handler.resolve(request);
        } else {
            currentUser = request.getParameter(StringDecoder.decode(""));
        }

        Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String n = (String) e.nextElement();
            String v = request.getParameter(n);
            Logger2.log(10000, this, n + StringDecoder.decode("") + v);
        }
        
        // a user stored as request attribute takes precedence
        String localUser = (String) request.getAttribute(StringDecoder.decode(""));
        if (localUser != null) {
            currentUser = localUser;
        } 
        Logger2.log(10000, this, StringDecoder.decode("") + currentUser);
    }
    
    /**
     * Forwards the request with the default content type
     * @param forwardPath
     * @param request
     * @param response
     */
    protected void forwardPage(String forwardPath, HttpServletRequest request,
            HttpServletResponse response) {
        this.forwardWithType( forwardPath, request, response, null );
    }

    /**
     * Writes the given text to the response
     * @param text
     * @param request
     * @param response
     */
    protected void printText(String text, 
            HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("");
        PrintWriter out;
        try {
            out = response.getWriter();
            out.println(text);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void init() {
    }

    /**
     * Writes the given text to the response with a content type and encoding
     * @param text
     * @param request
     * @param response
     */
    protected void printTextWithEncoding(String text, 
            HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("");
        // and the character set used to write the data
        response.setCharacterEncoding("");
        PrintWriter out;
        try {
            out = response.getWriter();
            out.println(text);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the given text to the response with another content type and
     * an encoding
     * @param text
     * @param request
     * @param response
     */
    protected void printTextWithType(String text, 
            HttpServletRequest request, HttpServletResponse response) {
        response.setContentType(StringDecoder.decode(""));
        response.setCharacterEncoding("");
        PrintWriter out;
        try {
            out = response.getWriter();
            out.println(text);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the key fingerprint header when a fingerprint is available
     */
    private void addFingerprintHeader( HttpServletResponse response ) {
        String fp = KeyFingerprint.getInstance().getFingerprint();
        if (fp == null) {
            return;
        }
        if (fp.length() <= 0) {
            return;
        }
        // add fingerprint
        response.setHeader(StringDecoder.decode(""), fp);
    }

    protected void copyParametersToAttributes(HttpServletRequest httpRequest) {
        Enumeration<String> e = httpRequest.getParameterNames();
        while (e.hasMoreElements()) {
            String n = (String) e.nextElement();
            httpRequest.setAttribute(n, httpRequest.getParameter(n));
        }
    }
    
    /**
     * @param servlet
     */
    public BaseServlet(HttpServlet servlet) {
        this.servlet = servlet;
        this.initParameter = servlet.getInitParameter(StringDecoder.decode(""));
        this.defaultView = "";

        // dynamically load resolver class
        String version = ServerConfig.getInstance().getVersion();
        if (version == null) {
            return;
        }
        if (version.trim().length() <= 0) {
            return;
        }
        try {
            Class handlerClass = Class.forName(version);
            this.handler = (RequestResolver) handlerClass.newInstance();
        } catch (Exception ex) {
            Logger2.log(40000, this, StringDecoder.decode("") + 
                    ex.getMessage(), ex);
            this.handler = null;
        }
    }

    /**
     * Forwards the request to the page template with the forward path stored
     * as request attribute
     * @param forwardPath
     * @param request
     * @param response
     * @param type appended to the content type when given
     */
    protected void forwardWithType(String forwardPath, 
            HttpServletRequest request, HttpServletResponse response,
            String type) {
        request.setAttribute(StringDecoder.decode(""), forwardPath);
        if (type == null || type.trim().length() == 0) {
            response.setContentType(StringDecoder.decode(""));
        } else {
            response.setContentType(StringDecoder.decode("") + type);
        }
        this.forwardTo(StringDecoder.decode(""), request, response);
    }

    /**
     * Checks if a parameter exists and is not blank
     */
    protected boolean hasParameter(String name, HttpServletRequest httpRequest) {
        String value = httpRequest.getParameter(name);
        if (value == null || value.trim().length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Adds the security headers enabled by system properties and the custom
     * headers
     * @param httpRequest
     * @param httpResponse
     */
    protected void addSecurityHeaders(HttpServletRequest httpRequest, 
            HttpServletResponse httpResponse) {
        if (httpRequest.isSecure()) {
            if (System.getProperty(StringDecoder.decode(""), 
                    StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
                httpResponse.setHeader(StringDecoder.decode(""), 
                        StringDecoder.decode("") + cacheMaxAge);
            }
        }
        if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
            httpResponse.setHeader(StringDecoder.decode(""), 
                    StringDecoder.decode(""));
        }
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            httpResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            httpResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            httpResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            httpResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        
        if (httpRequest.isSecure()) {
            if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
                this.addFingerprintHeader(httpResponse);
            }
        }

        CustomHeaders.getInstance().addHeaders(httpResponse);
    } 
    
    /**
     * Forwards the request to the default view associated with the servlet
     * @param forwardPath
     * @param request
     * @param response
     */
    protected void forwardToDefault(String forwardPath, HttpServletRequest request,
            HttpServletResponse response) {
        request.setAttribute("", forwardPath);
        this.forwardTo(this.defaultView, request, response);
    }

    /**
     * Removes the given parameter from the query string of the request.
     * @param paramName
     * @param request
     * @return query string in request without the given parameter
     */
    protected String stripQueryParameter(String paramName, HttpServletRequest request) {
        paramName += StringDecoder.decode("");
        String queryString = request.getQueryString();
        String orig = queryString;
        
        int i1 = queryString.indexOf(paramName);
        int i2 = queryString.indexOf(StringDecoder.decode(""), i1);
        if (i1 == -1) {
            // nothing to delete
        } else if ( i2 == -1 ) {
            // the parameter is the only one when it starts the query string
            queryString = i1 == 0 ? "" : orig.substring(0, i1-1);
        } else if (i1 == 0) {
            queryString = orig.substring(i2+1, orig.length());
        } else {
            queryString = orig.substring(0, i1-1) + orig.substring(i2, orig.length());
        }
        return queryString;        
    }
}
