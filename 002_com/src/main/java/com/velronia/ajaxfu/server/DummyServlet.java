/*
 * Handles GET and POST alike: it logs every request header and parameter to standard output, may
 * sleep five seconds, walks a multipart body part by part printing the file names it finds, and
 * then writes a fixed reply. parseRequest drives a MultipartStream. For each part, parseHeaders
 * turns the raw header block into a map keyed by lowercase name, getFieldName and getFileName read
 * the Content-Disposition value from that map, and getHeader performs each lookup. A nested
 * multipart/mixed part is read by switching the stream to the inner boundary and back. The servlet
 * has no fields, so nothing is kept between requests.
 */
package com.velronia.ajaxfu.server;

import com.velronia.commons.fileupload.MultipartStream;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class DummyServlet extends HttpServlet {
	
	/**
	 * Splits a CRLF-separated header block into a map keyed by lowercase name and stops at the
	 * first empty line. Each line is copied into the 1024-char buffer until its last two chars are
	 * \r\n, which are left out of the header text. A line longer than the buffer, or text that
	 * ends mid-line, raises the index exception caught below; any partial last line is not added.
	 */
	protected Map<String, String> parseHeaders(String headerPart) {
		//__________________________________________________________________________
		// Build a temporary buffer to hold individual lines in the header 
		//__________________________________________________________________________
		Map<String, String> headers = new HashMap<String, String>();
		char[] buffer = new char[1024];
        int offset = 0;
        boolean eol = false;
        try {
			while (!eol) {
			    int ch = 0, pos = 0;
			    // The ch < 2 test keeps buffer[pos - 2] from being read before two chars have been
			    // copied.
			    while (ch < 2 || buffer[pos - 2] != '\r' || buffer[pos - 1] != '\n') {
			    	buffer[pos++] = headerPart.charAt(offset++);
			        ++ch;
			    }
			    String header = new String(buffer, 0, pos - 2);
			    if (header.equals("")) {
			        eol = true;
			    } else {
			    	if (header.indexOf(':') == -1) {
			    		// Line without a colon, skip it
			    		continue;
			        }
			        // Keys are trimmed and lowercased here, and getHeader relies on that to make
			        // lookups ignore case; the value keeps its case and loses only surrounding
			        // spaces.
			        String key = header.substring(0, header.indexOf(':')).trim().toLowerCase();
			        String value = header.substring(header.indexOf(':') + 1).trim();
			        // Repeated names are joined with a comma, so "Content-Type: a" followed by
			        // "content-type: b" stores "a,b" under "content-type".
			        if (getHeader(headers, key) != null) {
			        	headers.put(key, getHeader(headers, key) + ',' + value);
			        } else {
			        	headers.put(key, value);
			        }
			    }
			}
		}
		catch (IndexOutOfBoundsException e) {
			// The header text ended before a blank line, or a line was too long;
			// return what was collected so far
			eol = true;
		}
		return headers;
    }
	
	
	/**
	 * Returns a file name only from a Content-Disposition value that starts with form-data or
	 * attachment, otherwise null. It finds a decoded marker, takes the text from 10 chars after it
	 * up to the next double quote, trims it, XML-unescapes it unless a named system property is
	 * set, and cuts off any leading path.
	 */
	protected String getFileName (Map<String, String> headers) {
		//__________________________________________________________________________
		// Retrieve header value
		//__________________________________________________________________________
		String fileName = null;
		String cd = getHeader(headers, "Content-disposition");
		LoggingFW.log(10000, this, StringDecoder.decode("") + cd);
		
		if (cd != null && (cd.startsWith("form-data") || 
				cd.startsWith("attachment"))) {
		
	    	//______________________________________________________________________
	        // Retrieve file name
	    	//______________________________________________________________________
    		int start = cd.indexOf (StringDecoder.decode(""));
    		// When start is -1 the search still runs, but the check below rejects that case and
    		// the method returns null.
    		int end   = cd.indexOf ('\"', start + 10);
       		if (start!=-1 && end!=-1) {
       	
       			fileName = cd.substring(start + 10, end).trim();                            
       			
       			//______________________________________________________________
       			// Unescape XML entities unless the system property is set
       			//______________________________________________________________
       			if (fileName != null && System.getProperty(StringDecoder.decode("")) == null) { 
          	        fileName = StringEscapeUtils.unescapeXml(fileName);
               }
       	
               //______________________________________________________________
               // Strip off path if there is one
               //______________________________________________________________
               if (fileName != null) {
                  	// The last '/' takes priority, and a backslash is looked for only when no '/'
                  	// exists: "C:\dir\a.txt" becomes "a.txt", while "x/y\a.txt" becomes "y\a.txt".
                  	int slash = fileName.lastIndexOf('/');
                  	if (slash == -1) { slash = fileName.lastIndexOf('\\'); }
                  	if (slash >= 0) {
                		LoggingFW.log(10000, this, StringDecoder.decode("") + fileName);
                  		fileName = fileName.substring(slash + 1);
                  	}
               }
       			LoggingFW.log(10000, this, StringDecoder.decode("") + fileName);
       		}
        }
		return fileName;
	}

	/**
	 * Reads a multipart request body and prints each uploaded file name. A null request throws
	 * NullPointerException; every other problem prints a message and returns. That includes a
	 * non-multipart content type, an unknown length of -1, or an IOException.
	 */
	private void parseRequest(HttpServletRequest request) {
		if (request == null) {
            throw new NullPointerException(StringDecoder.decode(""));
        }
        String contentType = request.getHeader("Content-type");
        if (contentType == null || !contentType.startsWith("multipart/")) {
        	// Unexpected content type
            System.out.println(StringDecoder.decode("") + contentType);
            return;
        }
        if (request.getContentLength() == -1) {
            // Not supported.
            System.out.println(StringDecoder.decode(""));
            return;
        }
        try {
            // Determine the outer boundary
            int idx = contentType.indexOf(StringDecoder.decode(""));
            if (idx < 0) {
                System.out.println(StringDecoder.decode(""));
                return;
            } else {
                // The outer boundary is the content type text from 9 chars after the decoded
                // marker, converted to bytes in the platform default charset.
                byte outerBoundary[] = contentType.substring(idx + 9).getBytes();
                ServletInputStream requestStream = request.getInputStream();
                MultipartStream stream = new MultipartStream(requestStream, outerBoundary) ;
                stream.setHeaderEncoding("UTF-8");
                boolean nextPart = stream.isNextBoundary();
                // Each pass reads one part's headers and handles or discards that part.
                // readBoundary then reports whether another part follows.
                while (nextPart) {
                    // Read the multipart headers
                    Map<String, String> headers = parseHeaders(stream.readHeader());
                    String fieldName = getFieldName(headers);
                    if (fieldName != null) {
                        // Is this a multi-file sub-part?
                        String subContentType = getHeader(headers, "Content-type");
                        // Only a sub-part typed multipart/mixed is read as a group of files; any
                        // other part with a field name is treated as a single upload.
                        if (subContentType != null && subContentType.startsWith("multipart/mixed")) {
                            // Multiple file upload
                            //__________________________________________________________
                            // Determine the inner boundary
                            //__________________________________________________________
                            int inner = subContentType.indexOf(StringDecoder.decode(""));
                            // The inner boundary is found the same way as the outer one, 9 chars
                            // after the decoded marker.
                            byte innerBoundary [] = subContentType.substring(inner + 9).getBytes();
                            // From here on the stream splits on the inner boundary, so the
                            // sub-part loop sees each file on its own. Restoring the outer
                            // boundary after the loop is what lets the outer readBoundary find the
                            // next top-level part.
                            stream.setBoundary(innerBoundary);
                            
            				boolean subPart = stream.isNextBoundary();
                            while (subPart) {
                                headers = parseHeaders(stream.readHeader());
                                String fileName;
                                // Named sub-parts are only printed; sub-parts with no file name
                                // have their body skipped.
                                if ((fileName = getFileName(headers)) != null) {
                                	System.out.println(StringDecoder.decode("") + fileName);
                                } 
                                else {                            	
                        			// No file name, discard the part
                        			stream.discardBodyData();
                                }                                      
                                
               			 		subPart = stream.readBoundary();
                            }                        
                            stream.setBoundary(outerBoundary);
                        } else {
                		         
                            // Single file upload                            
                            String fileName;
                            if ((fileName = getFileName(headers)) != null) {
                            	System.out.println(StringDecoder.decode("") + fileName);
                            } else {
                            	System.out.println(StringDecoder.decode(""));
                            }
                        }
                    }
                    else {
                    	// Parts with no form-data field name, such as an attachment disposition,
                    	// have their body skipped.
                    	stream.discardBodyData();
                    }
      			 	nextPart = stream.readBoundary();
                }
            }
        } catch (IOException e) {
            // The exception is only printed, so handleRequest still goes on to write its reply.
            System.out.println(StringDecoder.decode("") + e.getMessage());
        }  		
	}
    
    /**
     * POST and GET share handleRequest. For a GET, parseRequest returns early unless the
     * Content-type header is multipart.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	handleRequest(request, response);
    }	
    
	/**
	 * Returns the field name from a form-data Content-Disposition value, otherwise null. The name
	 * is the text from 6 chars after a decoded marker up to the next double quote, and unlike the
	 * file name it is not trimmed.
	 */
	protected String getFieldName (Map<String, String> headers) {
		//__________________________________________________________________________
		// Retrieve header value
		//__________________________________________________________________________
		String fieldName = null;
        String cd = getHeader(headers, "Content-disposition");
        
        if (cd != null && cd.startsWith("form-data")) {
    		int start = cd.indexOf (StringDecoder.decode(""));
    		int end   = cd.indexOf ('\"', start + 6);
       		if (start!=-1 && end!=-1) {
           		fieldName = cd.substring(start + 6, end);           
           	}
        }        
		return fieldName;
	}

	//__________________________________________________________________________
	// Case insensitive
	//__________________________________________________________________________
	protected final String getHeader(Map<String, String> headers, String name) {
		// Only the requested name is lowercased, so a match depends on parseHeaders having stored
		// its keys in lowercase.
		return headers.get(name.toLowerCase());
	}    
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	} 

	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The request charset must be set before the first getParameter call below, because the
		// servlet API ignores it once parameters have been read.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html");
		
		// Optional delay when requested by a parameter
		String pause = request.getParameter(StringDecoder.decode(""));
		// When the parameter equals a decoded value, the request sleeps 5 * 1000 ms, which is five
		// seconds. An interrupt is printed and the request carries on.
		if (pause != null && pause.equals(StringDecoder.decode(""))) {
			System.out.println(StringDecoder.decode(""));
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
        // Every header, and then every parameter, is printed as a name and value between decoded
        // separators.
        Enumeration<String> headerNames = request.getHeaderNames();
        System.out.println(StringDecoder.decode(""));
        while (headerNames.hasMoreElements()) {
        	String headerName = headerNames.nextElement().toString();
        	System.out.println(headerName + StringDecoder.decode("") + request.getHeader(headerName) + StringDecoder.decode("") );
        }
        System.out.println(StringDecoder.decode(""));
        
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
        	String paramName = paramNames.nextElement().toString();
        	System.out.println(paramName + StringDecoder.decode("") + request.getParameter(paramName) + StringDecoder.decode("") );
        }
        
        parseRequest(request);
        
    	// The reply is a fixed decoded string sent as text/html, a type set before getWriter is
    	// called.
    	PrintWriter writer = response.getWriter();
        writer.println(StringDecoder.decode(""));
	}     	
}
