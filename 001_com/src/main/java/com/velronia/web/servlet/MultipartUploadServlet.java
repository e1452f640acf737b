package com.velronia.web.servlet;

import com.velronia.core.upload.MultipartReader;
import com.velronia.logging.Logger2;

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

/**
 * Servlet that dumps the headers, parameters and multipart file names of a request.
 */
public class MultipartUploadServlet extends HttpServlet {	
	
	protected String extractFileName(Map<String, String> headers) 
	{
		String fileName = null;
		String contentDisposition = getHeaderValue(headers, "Content-disposition");			
		
		Logger2.log(10000, this, StringDecoder.decode("") + contentDisposition);

		if (contentDisposition != null && (contentDisposition.startsWith("form-data")
				|| contentDisposition.startsWith("attachment"))) {

			int fileNameStart = contentDisposition.indexOf(StringDecoder.decode(""));
			int fileNameEnd = contentDisposition.indexOf('\"', fileNameStart + 10);

			if (fileNameStart != -1 && fileNameEnd != -1) {

				fileName = contentDisposition.substring(fileNameStart + 10, fileNameEnd).trim();
				if (fileName != null && System.getProperty(StringDecoder.decode("")) == null) {
					fileName = StringEscapeUtils.unescapeXml(fileName);
				}
				if (fileName != null) {
					// We need to strip off the part of file name that contains
					// the path. The separator is slash for Linux/Unix systems
					// and back slash for Windows.
					int pathSeparator = fileName.lastIndexOf('/');
					if (pathSeparator == -1) {
						pathSeparator = fileName.lastIndexOf('\\');
					}
					if (pathSeparator >= 0) {
						Logger2.log(10000, this, StringDecoder.decode("") + fileName);
						fileName = fileName.substring(pathSeparator + 1);
					}
				}
				
				Logger2.log(10000, this, StringDecoder.decode("")	+ fileName);

			}
		}
		return fileName;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Helper function for returning the Map entry for a specified header name
	 * without regard to letter case.
	 *
	 * @param argHeaders
	 *            The Map of header names and values.
	 * @param argKey
	 *            The name of the header not case sensitive.
	 * @return String The value of the specified header. Null if the header is
	 *         not found.
	 */
	protected final String getHeaderValue(Map<String, String> argHeaders, String argKey) {
		return argHeaders.get(argKey.toLowerCase());
	}

	
	
    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	
    	request.setCharacterEncoding( "UTF-8" );
        response.setContentType( "text/html" );        
        
        String action;
        if ( (action = request.getParameter( StringDecoder.decode( "" ) )) != null && action.equals( StringDecoder.decode( "" ) )) {
        	System.out.println(StringDecoder.decode("") );
        	try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        Enumeration en = request.getHeaderNames();
        System.out.println( StringDecoder.decode( "" ));
        while (en.hasMoreElements()) {
        	String key = (String) en.nextElement();
        	System.out.println(key + StringDecoder.decode( "" ) + request.getHeader(key) + StringDecoder.decode( "" ) );
        }
        
        System.out.println( StringDecoder.decode( "" ));
        en = request.getParameterNames();
        while (en.hasMoreElements()) {
        	String key = (String) en.nextElement();
        	System.out.println(key + StringDecoder.decode( "" ) + request.getParameter(key) + StringDecoder.decode( "" ) );
        }
    	
    	processMultipartBody(request);
        
        PrintWriter out = response.getWriter();
        out.println( StringDecoder.decode( "" ));
    }

    
	protected String extractFormFieldName(Map<String, String> headers) {
		String key = null;
		String contentDisposition;

		if ((contentDisposition = getHeaderValue(headers, "Content-disposition")) != null) {
			if (contentDisposition.startsWith("form-data")) {

				int keyStart = contentDisposition.indexOf( StringDecoder.decode( "" ));
				int keyEnd = contentDisposition.indexOf('\"', keyStart + 6);

				if (keyStart != -1 && keyEnd != -1) {
					key = contentDisposition.substring(keyStart + 6, keyEnd);
				}
			}
		}
		return key;
	}

    /**
  	 * Process the stream that has been provided to us by user's browser
  	 */
	private void processMultipartBody(HttpServletRequest request) {

		if (request == null) {
			throw new NullPointerException( StringDecoder.decode( "" ));
		}

		String contentType = request.getHeader( "Content-type" );
		if (contentType == null || !contentType.startsWith( "multipart/" )) {
			System.out.println( StringDecoder.decode( "" ) + contentType);
			return;
		}

		if (request.getContentLength() == -1) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		int startPos;
		try {
			if ( (startPos = contentType.indexOf( StringDecoder.decode( "" ) )) < 0) {
				System.out.println( StringDecoder.decode( "" ));
				return;
			} else {
				startPos += 9; 
			}

			byte[] boundary = contentType.substring(startPos).getBytes();

			ServletInputStream inputStream = request.getInputStream();
			
			MultipartReader multipart = new MultipartReader(inputStream, boundary);
			multipart.setEncoding( "UTF-8" );

			String nextPartHeaders = null;
			Map<String, String> headers;
			
			boolean nextPartExists;
			for (nextPartExists = multipart.start(); nextPartExists;) {
				headers = null;

				nextPartHeaders = multipart.readHeaders();
				if (extractFormFieldName(headers = parseHeaders(nextPartHeaders)) != null) {

					if ((contentType = getHeaderValue(headers, "Content-type")) != null && contentType.startsWith("multipart/mixed") ) {

						startPos = contentType.indexOf( StringDecoder.decode( "" ) ) + 9;
						multipart.setBoundary(contentType.substring(startPos).getBytes());

						// Process the multipart mixed encapsulated within Multipart form data
						boolean nextPartInnerExists = multipart.start();
						while (nextPartInnerExists) {
							String fileName = null;
							Map<String, String> innerHeaders = parseHeaders(multipart.readHeaders());							
							
							if ((fileName = extractFileName(innerHeaders)) != null) {
								System.out.println( StringDecoder.decode( "" ) + fileName);
							} else {
								multipart.skip();
							}
							nextPartInnerExists = multipart.nextPart();
						}
						
						multipart.setBoundary(boundary);

					} else {
						
						String fileName = null;
						if ((fileName = extractFileName(headers)) != null) {
							
							System.out.println( StringDecoder.decode( "" ) + fileName);
							
						} else {
							System.out.println(StringDecoder.decode(""));
						}
						
					}
				} else
					multipart.skip();

				nextPartExists = multipart.nextPart();
			}

		} catch (IOException e) {
			System.out.println( StringDecoder.decode( "" ) + e.getMessage());
		}
	}

	/**
	 * Helper function for parsing the headers based on the headers Map passed.
	 * This Map allows duplicate headers to be linked together as a single
	 * header. Identical headers are found and concatenated together,
	 * separated by a comma.
	 *
	 * @param argHeaders
	 *            String containing the headers for this multi-part section.
	 * @return Map Multi-part headers.
	 */
	protected Map<String, String> parseHeaders(String argHeaders) {
		Map<String, String> returnVal = new HashMap<>();

		String tmp = null;
		char buf[] = new char[1024];
		int intCount = 0, index = 0;
		boolean blnEmptyLine = false;
		try {
			for (; !blnEmptyLine;) {
				while (intCount < 2 || buf[intCount - 2] != '\r' || buf[intCount - 1] != '\n') {
					buf[intCount++] = argHeaders.charAt(index++);
				}
				tmp = (new String(buf, 0, intCount - 2));
				intCount = 0;
				if (tmp.equals("")) {
					blnEmptyLine = true;
				} else if (tmp.indexOf(':') != -1) {
					String name = tmp.substring(0, tmp.indexOf(':')).trim().toLowerCase();
					String value = tmp.substring(tmp.indexOf(':') + 1).trim();
					if (getHeaderValue(returnVal, name) != null) {
						returnVal.put(name, getHeaderValue(returnVal, name) + ',' + value);
					} else {
						returnVal.put(name, value);
					}
				} // We are ignoring everything prior to a header
			}
		} catch (IndexOutOfBoundsException ex) { // This means we have reached
			// the end of the array without
			// finding the empty line
		}
		return returnVal;
	}

	
    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	processRequest(request, response);
    }
	
}
