package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class ServletDispatcher {
    protected OperationFilter operationFilter;
    protected String defaultPath;
    protected HttpServlet servlet;
    protected String initValue;
    protected String operation;

    /*
     * Hook for subclasses; does nothing by default.
     */
    public void init() {}
    
    public ServletDispatcher(HttpServlet servlet) {
        operationFilter = null;
    	this.servlet = servlet;
    	
        initValue = servlet.getInitParameter(StringDecoder.decode(""));

        // Get default path of the servlet
        defaultPath = "";

        // Load the optional operation filter class configured in StaticConfig
        String operationFilterClass = StaticConfig.getInstance().getOperationFilterClass();
        if (operationFilterClass != null && operationFilterClass.trim().length() > 0) {
            try {
                operationFilter = (OperationFilter) Class.forName(operationFilterClass).newInstance();
            } catch (Exception e) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
                operationFilter = null;
            }
        }
    }

    /**
     * Dispatches the request to an internal request. This is used to 
     * transfer control of the request to another JSP, for example
     * when creating an MVC architecture.
     * 
     * @param path The path to forward the request to.
     * @param request The servlet request received by the servlet's doPost() 
     *                or doGet() method
     * @param resp The servlet response received by the servlet's doPost() 
     *             or doGet() method
     */
    protected void forwardTo(String path, HttpServletRequest request, HttpServletResponse resp) {
        if (request == null || resp == null) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return;
        }

        if (servlet == null) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return;
        }
        
        try {
        	LoggingFW.log(10000, this, StringDecoder.decode("") + path);
            // Begin dispatching the process to the control passed in
            RequestDispatcher dispatcher = servlet.getServletConfig().getServletContext().getRequestDispatcher(path);
            if (dispatcher == null) {
            	LoggingFW.log(10000, this, StringDecoder.decode(""));
                return;
            }

        	// Apply the configured content type if the response has none yet
			String contentType = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
			if (contentType.length() > 0 && resp.getContentType() == null) {
				resp.setContentType(contentType);
			}

			applySecurityHeaders(request, resp);
            dispatcher.forward(request, resp);
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + path + StringDecoder.decode("") + e.getMessage(), e);
        } catch (ServletException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + path + StringDecoder.decode("") + e.getMessage(), e);

        }
    }

    /**
     * Calls the request dispatcher to dispatch the request to the default
     * path defined for the current servlet.
     * <p> The original path specified by the client is stored as a
     * request attribute.
     *  
     * @param path Path specified by the client.
     * @param request The servlet request received by the servlet's doPost() 
     *                or doGet() method
     * @param resp The servlet response received by the servlet's doPost() 
     *             or doGet() method
     */
    protected void forwardDefault(String path, HttpServletRequest request, HttpServletResponse resp) {
        request.setAttribute("", path);
        forwardTo(defaultPath, request, resp);
    }

    /**
     * Utility function to remove a query parameter from the query string of
     * a request.
     * 
     * @param param The query param that has to be removed
     * @param request Service request that contains a query string
     * @return Updated query string 
     */
    protected String removeQueryParam(String param, HttpServletRequest request) {
        param = param + StringDecoder.decode("");
        String uri = request.getQueryString();

        int startPos = uri.indexOf(param);
        int endPos = uri.indexOf(StringDecoder.decode(""), startPos);
        
        if (startPos == -1) {
            // Not found. Nothing to do.
            return uri;
        }
        
        if (endPos == -1) {
            // This is the last parameter
            return uri.substring(0, startPos - 1);
        }
        
        // Special case. The first parameter was requested
        if (startPos == 0) {
            return uri.substring(endPos + 1, uri.length());
        }

        return uri.substring(0, startPos - 1) + uri.substring(endPos, uri.length());
    }

    
    /**
     * Writes plain string to the client.
     * 
     * @param message Message written to the client
     * @param request HTTP service request
     * @param response HTTP service response
     */
    protected void writeText(String message, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("");
        response.setCharacterEncoding("");
        
        try {
            response.getWriter().println(message);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Logs all the parameters that are sent from the client
     */
    public void logParameters(HttpServletRequest request, HttpServletResponse response) {
        // Log the parameters
        Enumeration en;
        
    	if (operationFilter != null) {
    		operation = operationFilter.resolveOperation(request);
    	} else {
    		operation = request.getParameter(StringDecoder.decode(""));
    	}
        
        en = request.getParameterNames();
        while (en.hasMoreElements()) {
            String paramName = (String) en.nextElement();
            String paramValue = request.getParameter(paramName);
            
            LoggingFW.log(10000, this, paramName + StringDecoder.decode("") + paramValue);
        }

        // An operation stored as a request attribute overrides the one found above
        String redirectedOperation = (String) request.getAttribute(StringDecoder.decode(""));
        if (redirectedOperation != null) {
            operation = redirectedOperation;
        }

        LoggingFW.log(10000, this, StringDecoder.decode("") + operation);
    }
    /**
     * Adds the certificate fingerprint header if fingerprints are available
     */
    private void addCertificateHeader(HttpServletResponse response) {
        String fingerprints = CertificateFingerprints.getInstance().getFingerprints();
        if (fingerprints != null && fingerprints.length() > 0)
            response.setHeader(StringDecoder.decode(""), fingerprints);
    }
    
    protected static final int hstsMaxAge = (60 * 60 * 24) * Integer.parseInt(System.getProperty(StringDecoder.decode(""), ""), 10);

    
    /**
     * Stores the specified path as a request attribute and forwards the
     * request to a fixed page. The content type of the outgoing response
     * is built from <tt>contentType</tt>, or a default one is used.
     * 
     * @param path Path stored in the request
     * @param request Service request
     * @param response Service response
     * @param contentType Content type
     */
    protected void forwardWithType(String path, HttpServletRequest request, HttpServletResponse response, String contentType) {
        request.setAttribute(StringDecoder.decode(""), path);
        if (contentType == null || contentType.trim().length() == 0)
            response.setContentType(StringDecoder.decode(""));
        else
            response.setContentType(StringDecoder.decode("") + contentType);
            
        forwardTo(StringDecoder.decode(""), request, response);    
    }
    
    
    /**
     * Writes one string to the client
     * 
     * @param message Message written to the client
     * @param request HTTP service request
     * @param response HTTP service response
     */
    protected void writeTextOnly(String message, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("");
        
        try {
            response.getWriter().println(message);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Same as {@link #forwardWithType} using the default content type.
     * 
     * @param path Path stored in the request
     * @param request Service request
     * @param response Service response
     */
    protected void forwardPlain(String path, HttpServletRequest request, HttpServletResponse response) {
        forwardWithType(path, request, response, null);
    }

    
    /**
     * Has parameter
     * 
     * @param paramName Name of the parameter to check for existence
     * @param request HTTP servlet request
     * @return <code>true</code> if the parameter was found in the request and is not empty.
     */
    protected boolean hasParameter(String paramName, HttpServletRequest request) {
        String value = request.getParameter(paramName);
        if (value == null || value.trim().length() == 0)
            return false;
        
        return true;
    }

    /**
     * Writes plain string to the client.
     * 
     * @param message Message written to the client
     * @param request HTTP service request
     * @param response HTTP service response
     */
    protected void writeResponse(String message, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType(StringDecoder.decode(""));
        response.setCharacterEncoding("");
        
        try {
            response.getWriter().println(message);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies all the parameters as request attributes with the name/value 
     * pairs from the request.
     * 
     * @param request Servlet request
     */
    protected void copyParamsToAttributes(HttpServletRequest request) {
        for (Enumeration<String> en = request.getParameterNames(); en.hasMoreElements();) {
            String paramName = en.nextElement();
            request.setAttribute(paramName, request.getParameter(paramName));
        }
    }
    
    /**
     * Applies hardening HTTP headers to outbound responses. Each header
     * is switched on or off by a system property.
     */
    protected void applySecurityHeaders(HttpServletRequest request, HttpServletResponse response) {
        // Sent over HTTPS only
        if (request.isSecure()
                && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
            response.setHeader(StringDecoder.decode(""),
                    StringDecoder.decode("") + hstsMaxAge);

        if (System.getProperty(StringDecoder.decode(""), "")
                .equals(StringDecoder.decode("")))
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

        // Certificate fingerprints, HTTPS only
        if (request.isSecure()
                && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
            addCertificateHeader(response);

        // Apply the additional headers from SecurityHeaders
        SecurityHeaders.getInstance().apply(response);
    }

}
