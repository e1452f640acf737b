package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.piechart.EmptyImageWriter;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.billing.Cart;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringQuery;
import com.velronia.sradef.util.Breadcrumb;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.server.ServerContextHolder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.coyote.Constants;

import unnamed.StringDecoder;

public abstract class RequestHelper {
	
	protected Connection dbConnection;
	protected int authorizationLevel;
	protected HttpServletResponse response;
	protected HttpServletRequest request;
	protected AuthWorker worker;
	
	public static final String LOGGED_IN_USER_NAME = "";
	
	public static final String LOGGED_IN_USER_AUTH_LEVEL = "";
	
	// The total number of bytes sent to the client is stored against this name as a request attribute
	protected static final String TOTAL_BYTES_SENT_AFTER_SERVING = "";
	
	private static final String UNUSED_KEY = "";	
	
	protected static final String SESSION_EXPIRED = "";
	
	protected static final String MISSING_PARAM = "";
	
	protected static final String SMTP_TLS = "TLS";
	
	protected static final String SMTP_SSL = "SSL";
	
	protected static final String SMTP_NO_SECURITY = "";
	
	protected static final String ERROR_ATTR = "";
	
	public void setResponse(HttpServletResponse httpServletResponse) {
		response = httpServletResponse;
	}
	
	public void setRequest(HttpServletRequest httpServletRequest) {
		request = httpServletRequest;
	}
	
	protected List<Breadcrumb> addBreadcrumHome() {
		List<Breadcrumb> breadcrums = new ArrayList<Breadcrumb>();
		breadcrums.add(new Breadcrumb(getUrlForHomePage(), "", StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), breadcrums);
		return breadcrums;
	}
	
	/**
	 * Default url for home page.
	 * 
	 * @return the url of the home page
	 */
	protected String getUrlForHomePage() {
		return "app";
	}

	/**
	 * Adds the home breadcrumb, the two given breadcrumbs and the current one.
	 * 
	 * @param breadcrum1
	 * @param breadcrum2
	 * @param currentBread
	 */
	protected void addBreadcrum(Breadcrumb breadcrum1, Breadcrumb breadcrum2, String currentBread) {
		List<Breadcrumb> breadcrums = addBreadcrumHome();
		breadcrums.add(breadcrum1);
		breadcrums.add(breadcrum2);
		breadcrums.add(new Breadcrumb("", currentBread, ""));
	}
	
	protected void addBreadcrum(Breadcrumb breadcrum1, String currentBread) {
		List<Breadcrumb> breadcrums = addBreadcrumHome();
		breadcrums.add(breadcrum1);
		breadcrums.add(new Breadcrumb("", currentBread, ""));
	}
	
	protected List<Breadcrumb> addBreadcrum(String breadcrum) {
		List<Breadcrumb> breadcrums = addBreadcrumHome();
		breadcrums.add(new Breadcrumb("", breadcrum, ""));
		return breadcrums;
	}
	
	protected void addBreadcrum(List<Breadcrumb> breadcrumList) {
		List<Breadcrumb> breadcrums = addBreadcrumHome();
		breadcrums.addAll(breadcrumList);
	}
	
	
	/**
	 * Processes the servlet request.
	 */
	public abstract boolean handle();

	/**
	 * Reads a file to see if it exists, if it does, then it is streamed to the browser.
	 * 
	 * @param file			The fully qualified path to the file that needs to be served out
	 * @param asAttachment	If true, a content disposition header is sent so the file is treated as an attachment
	 * @return 				true if success, false otherwise.
	 *                      
	 * @see createContentDispositionHeader
	 */
	protected boolean serveFile(File file, boolean asAttachment) {
		return serveFile(file, asAttachment, null);
	}
	
	
	
    
    protected void handleOnePixelDrawnEvent(){
    	
    }
    
	/**
	 * Reads a file to see if it exists, if it does, then it is streamed to the browser.
	 * 
	 * @param file			The fully qualified path to the file that needs to be served out
	 * @param asAttachment	If true, a content disposition header is sent so the file is treated as an attachment
	 * @param optionalName	This name is used as the name of the file, if it is set to null or "" then the original name is used
	 * @return 				true if success, false otherwise.
	 */
	protected boolean serveFile(File file, boolean asAttachment, String optionalName) {
		return serveFile(file, asAttachment, optionalName, 0L);
	}
	
	protected void printParameters() {
		Enumeration<?> params = request.getParameterNames();
		String s;
		while (params.hasMoreElements()) {
			s = (String) params.nextElement();
			System.out.println(s + StringDecoder.decode("") + request.getParameter(s));
		}
	}
	
	/**
	 * Reads a file to see if it exists, if it does, then it is streamed to the browser.
	 * 
	 * @param file			The fully qualified path to the file that needs to be served out
	 * @param asAttachment	If true, a content disposition header is sent so the file is treated as an attachment
	 * @param optionalName	This name is used as the name of the file, if it is set to null or "" then the original name is used
	 * @param start			Start writing from this many bytes from start.
	 * @return 				true if success, false otherwise.
	 */
	protected boolean serveFile(File file, boolean asAttachment, String optionalName, long start) {
		boolean success = false;
		
		if ( !file.exists() ){
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return success;
		}

		boolean didSendError = false;
		if ( optionalName != null && optionalName.trim().length() > 0 )
				;
		else
			optionalName = file.getName();

		try {
			MimeTypeMap m = new MimeTypeMap();
			addMimeTypes(m);
			String type = m.getContentTypeFor(optionalName);
			
			String encodedName = MimeUtility.encodeText(optionalName, "", null);
			if (type == null ) {
				type = StringDecoder.decode("") + encodedName;
			} else {
				type += StringDecoder.decode("") + encodedName;
			}
			
			if (asAttachment) {
				String t = createContentDispositionHeader("", optionalName);
				this.response.setHeader("", t);
			}
			
			this.response.setContentType(type);
			if (file.length() < Integer.MAX_VALUE) {
				this.response.setContentLength((int) (file.length() - start));
			} else {
				LoggingFW.log(10000, this, StringDecoder.decode("") + file.length());
			}
			
			String t = (String) this.request.getSession().getAttribute(UNUSED_KEY);
			if (t != null) {
				response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
				LoggingFW.log(10000, this, StringDecoder.decode("") + file.getPath());
			}
			
			didSendError = true;
			OutputStream out = this.response.getOutputStream();
			long count = -1;
			long requested = file.length();
			String exceptionMsg = "";
			try {
				
				if (start > 0 && start < file.length()) {
					requested = file.length() - start;
					count = FileUtil2.copyFileFromOffset(file, out, start, null);
				} else {
					count = FileUtil2.copyFileReturningSize(file, out);
				}

				success = true;
			} catch (Exception e) {
				if (e instanceof SocketException) {
					LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + file.getPath());
					count = -2;
					exceptionMsg = StringDecoder.decode("") + e.getMessage();
				} else {
					LoggingFW.log(10000, this, StringDecoder.decode("") + file.getPath() + StringDecoder.decode(""), e);
					count = -3;
					exceptionMsg = e.getClass().getName() + StringDecoder.decode("") + e.getMessage();
				}
			}
			out.flush();
			out.close();
			
			if (requested != count) {
				LoggingFW.log(30000, this, StringDecoder.decode("") +  file.getPath() + StringDecoder.decode("") 
						                                    + count 	+ StringDecoder.decode("") 
						                                    + requested  + StringDecoder.decode("") 
					                                 		+ ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") 
					                                 		+ exceptionMsg);
			}
			
			// record the number of bytes sent
			request.setAttribute(TOTAL_BYTES_SENT_AFTER_SERVING, count + "");
			
		} catch (IOException e) {
			if (e instanceof SocketException) {
				;
			} else {
				LoggingFW.log(10000, this, e.getMessage(), e);
				if (didSendError != true)
					displayInternalServerError();
			}
			
		}
		return success;
	}
	
	protected String createContentDispositionHeader(String tag, final String fileName) {
		String asciiFilename = Normalizer.normalize(fileName, Normalizer.Form.NFD).replaceAll(StringDecoder.decode(""), ""); 
		String encodedFilename = null;
		String r = String.format(StringDecoder.decode(""), tag, asciiFilename);

		
		if (!asciiFilename.equals(fileName)) {
			try {
				encodedFilename = URLEncoder.encode(fileName, "").replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
				r += String.format(StringDecoder.decode(""), encodedFilename);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		return r;
	}
	
	public RequestHelper() {
		setRequestCharsetToUtf8();
	}
	
	protected void setRequestCharsetToUtf8() {
		if (ServerContextHolder.getInstance().getServletContext() != null
				&& ServerContextHolder.getInstance().getServletContext().getRequestCharacterEncoding() == null) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			ServerContextHolder.getInstance().getServletContext().setRequestCharacterEncoding("");
		}
	}
	
	/**
	 * Streams an XML document back to the caller.
	 *
	 * @param xmlDocument The XML document to be sent
	 */
	protected void displayXML(String xmlDocument) {
		worker.streamXml(xmlDocument, request, response);
	}
	
	protected void displayXML(String xmlDocument, String option) {
		worker.writeXml(xmlDocument, request, response, option);
	}
	
	/**
	 * Hands dynamic contents over to the worker.
	 * 
	 * @param htmlContent The HTML stream to send back to the client
	 */
	protected void displayDynamicPage(String htmlContent){
		request.setAttribute(StringDecoder.decode(""), htmlContent);
		worker.forwardDynamic(StringDecoder.decode(""), request, response);
		return;
	}
    
    protected void removeShoppingCart() {
		getShoppingCart().clearLines();
		request.getSession().removeAttribute(StringDecoder.decode(""));
	}
    
    
	/**
	 * Converts the string from ISO-8859-1 to UTF-8
	 * 
	 * @param s
	 * @return
	 */
	protected String convertISO_8859_To_Utf8(String s) {
		try {
			return new String(s.getBytes(Constants.DEFAULT_BODY_CHARSET), "");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	public static MailUtil getMailer() {
		String smtpServer = AppConfig.getInstance().getStringValue("");
		String smtpUserName = AppConfig.getInstance().getStringValue("");
		String smtpHostName = AppConfig.getInstance().getStringValue("", "");
		int port2 = AppConfig.getInstance().getIntValue("", 25);
		if (port2 != 25) {
			smtpHostName = smtpHostName+StringDecoder.decode("")+port2;
		}
		
		String securityType = AppConfig.getInstance().getStringValue("", "");
		boolean isSsl = securityType.equalsIgnoreCase(SMTP_SSL);
		boolean isTls = securityType.equalsIgnoreCase(SMTP_TLS);
		
		boolean isAuthSuppiled = smtpServer.length() > 0;
		return new MailUtil(smtpHostName, smtpServer, smtpUserName, isAuthSuppiled, isTls, isSsl);
	}
	
	public static MailUtil getMailer(String xPort) {
		MailUtil m = getMailer();
		m.setLocalPort( AppConfig.getInstance().getStringValue(StringDecoder.decode(""), xPort) );
		m.setLocalHost(AppConfig.getInstance().getStringValue("", ""));
		return m;
	}
	
	protected void printSubmittedUrlRequest() {
		String hostWithProtocol = getPageUrlHost();
		System.out.print(hostWithProtocol.substring(0, hostWithProtocol.length()-1));
		System.out.print(request.getRequestURI() + StringDecoder.decode(""));
		System.out.println(request.getQueryString());
	}
	
	/** Get the URL of the current request, excluding any HTTP parameters, but including the URL path.
	 *
	 * @return
	 */
	protected String getConnectingUrlWithPath() {
		String request_uri;
		
		request_uri = this.request.getRequestURI();
		
		if (request_uri == null)
			return getConnectingUrl();

		return getConnectingUrl() + request_uri;
	}
	
	/**
	 * Forwards the request to the given JSP page.
	 * 
	 * @param t The page to dispatch to
	 */
	protected void dispatchToJsp(String t) {
		if (t == null)
			return;
		
		if (request.getSession().getAttribute(UNUSED_KEY) != null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		if (t.startsWith("")) {
			worker.forwardToJsp(t, request, response);
		} else {
			worker.forwardToJsp("" + t, request, response);
		}
	}
	
	public Connection getDbConnection() {
		return dbConnection;
	}
	
	public void setAuthorizationLevel(int authorizationLevel) {
		this.authorizationLevel = authorizationLevel;
	}
	
	public int getAuthorizationLevel() {
		return authorizationLevel;
	}
	
	/**
	 * This worker should reuse all parameters including its context parameters.
	 * 
	 * @param anotherWorker
	 */
	public void inheritFrom(RequestHelper anotherWorker) {
		setAuthorizationLevel(anotherWorker.getAuthorizationLevel());
		setDbConnection(anotherWorker.getDbConnection());
		setRequest(anotherWorker.request);
		setResponse(anotherWorker.response);
		this.setWorker(anotherWorker.worker);
	}
	
	
	protected String decodePostedString(String text) {
		StringBuffer decoded = new StringBuffer(text.length());
		
		boolean hasCharPoint = false;
		char [] characters = text.toCharArray();
		StringBuffer febuffer = new StringBuffer();
		for (int i = 0; i < characters.length; i++) {

			switch (characters[i]) {
			case '&':
				// Save the character and then see if it starts with a &#
				int iCpy = i;
				for (;;) {
					// This loop always breaks on its first pass
					if (i < characters.length - 1 && characters[i+1] == '#') { // we have it: & followed by #
						hasCharPoint = true;
						i = i + 1; // 1 is added by the for loop
						break;
					} else {
						decoded.append(characters[iCpy]);	// insert character being processed
						break;			// we are not interested anymore.
					}
				}
				
				continue;
				
			case ';':
				if (hasCharPoint) {
					hasCharPoint = false;
					int c = Integer.parseInt(febuffer.toString());
					decoded.append((char) c);
					febuffer.setLength(0);
				}
				break;
				
			default:
				if (!hasCharPoint) {
					decoded.append(characters[i]); // insert character being processed
				} else if (hasCharPoint) {
					if (Character.isDigit(characters[i])) {
						febuffer.append(characters[i]); // insert character being processed
					} else {
						// did not end in ; OR something else other than a digit shown up before
						LoggingFW.log(30000, this, StringDecoder.decode("") + text);
						hasCharPoint = false;
						decoded.append(febuffer.toString()); 	// insert buffer being processed
						decoded.append(characters[i]); 			// insert character being processed
						febuffer.setLength(0);
					}
				}
				break;
			}
		}
		
		// a trailing character point without ; is still decoded
		if (febuffer.length() > 0) {
			int c = Integer.parseInt(febuffer.toString());
			decoded.append((char) c);
		}
		
		return decoded.toString();
	}
	
	
	/**
	 * Returns the request parameter converted from ISO-8859-1 to UTF-8.
	 * 
	 * @param nameOfStringOnForm
	 * @return null if the parameter is missing
	 */
    protected String getRequestParameterAsUTF8(String nameOfStringOnForm) {
    	String t = request.getParameter(nameOfStringOnForm);
    	
    	if (t == null) {
    		return null;
    	}
    	
    	t = convertISO_8859_To_Utf8(t);
    	return t;
    }
	
    public boolean validateRequestParameters(boolean checkHtmlEncoding) {
		
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
            return true;
        }
		
		@SuppressWarnings("unchecked")
		Enumeration<String> e = request.getParameterNames();
		String param;
		String v;
		while (e.hasMoreElements()) {
			param = e.nextElement();
			v = request.getParameter(param);
			if (v == null) continue;
			if (v.isEmpty()) continue;
			
			if ( isParameterValueKosher(param, v, checkHtmlEncoding) == false) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + param + StringDecoder.decode("") + v);
				return false;
			}
			
		}
		return true;
	}
    
	public static boolean isParameterValueKosher(String key, String v, boolean checkHtmlEncoding) {
		String originalValueInLowerCase = v.toLowerCase();
		
		if (originalValueInLowerCase.indexOf(StringDecoder.decode("")) >= 0 || originalValueInLowerCase.indexOf(StringDecoder.decode("")) >= 0) {
			return false;
		}
		
		if (originalValueInLowerCase.indexOf(StringDecoder.decode("")) >= 0 || originalValueInLowerCase.indexOf(StringDecoder.decode("")) >= 0) {
			return false;
		}
		
		if (originalValueInLowerCase.indexOf(StringDecoder.decode("")) >= 0 || originalValueInLowerCase.indexOf(StringDecoder.decode("")) >= 0) {
			return false;
		}
		
		
		if (originalValueInLowerCase.indexOf(StringDecoder.decode("")) >= 0) {
			return false;
		}
		
		if (checkHtmlEncoding == true) {
			if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
				;
			} else {
				int openIndex = v.indexOf('<');
				int closeIndex = v.indexOf('>');
				int endIndex = v.indexOf(StringDecoder.decode(""));
				if (openIndex >= 0 && closeIndex > openIndex && endIndex > closeIndex) {
					return false;
				}
				
			}
		}
		return true;
	}
    
	public void setWorker(AuthWorker worker) {
		this.worker = worker;
	}
	
	protected void createVarNameInSession(String sessionName) {
		String varName = FileUtils.randomString(15);
		request.getSession().setAttribute(sessionName, varName);
		request.setAttribute(sessionName, varName);
	}
	
	protected String getVarNameFromSession(String sessionName) {
		String varName = (String) request.getSession().getAttribute(sessionName);
		if (varName == null)
			varName = StringDecoder.decode("");
		return varName;
	}
	
	protected void fillPageOptions(String asStr, StringBuffer target, int id2Skip, int asValue, boolean emptyStringIsZeroValue) {
		StringQuery sq = new StringQuery(dbConnection);
		try {
			int total = sq.countRows(SradefFileUtils.escape(asStr) + StringDecoder.decode(""));
			if (total <= 0) {
				return;
			}
			
			String subject;
			do {
				if (sq.getCurrent().getID().intValue() == id2Skip) {
					continue;
				}
				
				// decides between trimmed and full subject
				subject = emptyStringIsZeroValue?sq.getCurrent().getTrimmedSubject():sq.getCurrent().getSUBJECT();
				if (asValue == 1) {
					target.append(StringDecoder.decode("") + sq.getCurrent().getID() + StringDecoder.decode("") + subject + StringDecoder.decode(""));
				} else if (asValue == 2) {
					target.append(StringDecoder.decode("") + sq.getCurrent().getSHORTNAME() + StringDecoder.decode("") + subject + StringDecoder.decode(""));
				} else if (asValue == 3) {
					target.append(StringDecoder.decode("") + sq.getCurrent().getSHORTNAME() + StringDecoder.decode("") + subject + StringDecoder.decode(""));
				} else if (asValue == 4) {
					target.append(StringDecoder.decode("") + sq.getCurrent().getPARENTID().intValue() + StringDecoder.decode("") + subject + StringDecoder.decode(""));
				}
				
				
			} while (sq.moveToNext());
			
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
		}

	}
	
	protected String getConnectingUrl() {

		String connctingUrl = request.getScheme() + StringDecoder.decode("") + request.getServerName();
		if (request.isSecure() == true && request.getServerPort() == 443 ) {
			
		} else if (request.getServerPort() == 80) {
			
		} else {
			connctingUrl += StringDecoder.decode("") + request.getServerPort();
		}
		
		return connctingUrl;
	}
	
	protected void addMimeTypes(MimeTypeMap mimemap) {
		File file = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		if (!file.exists()) return; // not needed when it does not exist.
		
		try {
			FileReader fr = new FileReader(file);
			Properties props = new Properties();
			props.load(fr);
			fr.close();
			
			Enumeration<?> keys = props.keys();
			String key;
			while (keys.hasMoreElements()) {
				key = keys.nextElement().toString();
				mimemap.addType(key, props.getProperty(key));
			}
			
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	protected String getAllSessionAttributes(){
        final Enumeration<String> list = request.getSession().getAttributeNames();
        String s;
        Object o;
        StringBuffer sb = new StringBuffer();
        while(list.hasMoreElements()) {
            s = list.nextElement();
            
            o = request.getSession().getAttribute(s);
            if (o == null){
            	o = StringDecoder.decode("");
            }
            sb.append(s).append(StringDecoder.decode("")).append(o).append(FileUtil2.NEWLINE);
        }
        return sb.toString();
    }
	
	protected void displayText(String text) {
		worker.writeText(text, request, response);;
	}
    
	protected void displayRawHtml(String text) {
		worker.writeRaw(text, request, response);
	}
    
	protected void displayError(String heading, String body, String hiddenMessage) {
		if (hiddenMessage != null)
			request.setAttribute(StringDecoder.decode(""), hiddenMessage);
		worker.showError(StringDecoder.decode("") + heading + StringDecoder.decode("") + body, request, response);
	}
	
	protected void displayError(String heading, String body) {
		displayError(heading, body, null);
	}
	
	protected void displayJson(String text) {
		worker.writeRaw(text, request, response);;
	}
	
	protected void displayInternalServerError() {
		displayInternalServerError(null);

	}
	
	protected void displayInternalServerError(String errorMessage) {
		if (request.getAttribute(ERROR_ATTR) == null) {
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""), errorMessage);
		} else {
			this.displayError(StringDecoder.decode(""), (String) request.getAttribute(ERROR_ATTR), errorMessage);
		}
	}
	
	public void setDbConnection(Connection dbConnection) {
		this.dbConnection = dbConnection;
	}
	
	/**
	 * After this call, the handling of the servlet must stop.
	 */
	protected void send401() {
		try {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	

	/**
	 * After this call, the handling of the servlet must stop.
	 */
	protected void send403() {
		try {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	/**
	 * After this call, the handling of the servlet must stop.
	 */
	protected void send404() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	/**
	 * After this call, the handling of the servlet must stop.
	 */
	protected void send400() {
		try {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	/**
	 * After this call, the handling of the servlet must stop.
	 */
	protected void send500() {
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	/**
	 * After this call, the handling of the servlet must stop.
	 */
	protected void send503() {
		try {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	protected void sendRedirect(String url) {
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
	
	protected void drawOnePixelImage() {
        handleOnePixelDrawnEvent();
        try {
            response.setContentType(StringDecoder.decode(""));
            EmptyImageWriter.writeBlankImage(response.getOutputStream());
        }
       
        catch (IOException e1) {

        }
    }
	
	protected Cart getShoppingCart() {
		Cart cart = (Cart) request.getSession().getAttribute(StringDecoder.decode(""));
		if (cart == null){
			cart = new Cart();
			request.getSession().setAttribute(StringDecoder.decode(""), cart);
		}
		
		return cart;
	}
	
	/**
	 * Returns the rendered contents of the mapping found for the given names.
	 * @param conn The DB to use
	 * @param plugin
	 * @param orphanedAction
	 * @param checkOnJavatop	If no mapping is found, look it up again with an empty action
	 * @return "" if nothing is found
	 */
	protected String getPageContents(Connection conn, String plugin, String orphanedAction, boolean checkOnJavatop) {
		
		SradefFileUtils sfu = new SradefFileUtils();
		ExMAPPING fileMapping = sfu.findMapping(conn, plugin, orphanedAction);
		if (fileMapping == null && checkOnJavatop) {
			fileMapping = sfu.findMapping(conn, plugin, "");
		}
		
		String html = "";
		
		if (fileMapping != null) {
			LoggingFW.log(10000, this, StringDecoder.decode("")+fileMapping.getID().toString());
			html = sfu.renderMapping(conn, fileMapping, true, request, null);
			if (html == null) {
				html = "";
			}
		}
		
		return html;
	}
	
	/**
	 * Displays a page that asks the user a question.
	 * 
	 * @param question
	 * @param emailAddress
	 * @param follow
	 */
	protected void askQuestion(String question, String emailAddress, String follow) {
		request.setAttribute(StringDecoder.decode(""), question);
		request.setAttribute(StringDecoder.decode(""), emailAddress);
		request.setAttribute(StringDecoder.decode(""), follow);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	protected void forwardParams(HttpServletRequest request, final HttpServletResponse response2){
		Enumeration<?> e = request.getParameterNames();
		String name;
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			request.setAttribute(name, request.getParameter(name)==null?"":request.getParameter(name));
		}
	}
    
	protected String getAllRequestParametersWithValue() {
		@SuppressWarnings("unchecked")
		Enumeration<String> e = request.getParameterNames();
		String param, value;
		StringBuffer sb = new StringBuffer();
		while (e.hasMoreElements()) {
			param = e.nextElement();
			value = request.getParameter(param);
			sb.append(param).append(StringDecoder.decode("")).append(value).append("\r\n");
		}
		return sb.toString();
	}
	
	protected String getAllRequestHeaders() {
		Enumeration<String> headersList = request.getHeaderNames();
		String nextHeader, headerValue;
		StringBuffer sb = new StringBuffer();
		while (headersList.hasMoreElements()) {
			nextHeader = headersList.nextElement();
			headerValue = request.getHeader(nextHeader);
			sb.append(nextHeader).append(StringDecoder.decode("")).append(headerValue).append("\r\n");
		}
		return sb.toString();
	}
	

	protected String getAllRequestAttributes(){
        final Enumeration<String> list = request.getAttributeNames();
        String s, value;
        StringBuffer sb = new StringBuffer();
        while(list.hasMoreElements()) {
            s = list.nextElement();
            value = request.getAttribute(s)==null?StringDecoder.decode(""):request.getAttribute(s).toString();
            sb.append(s).append(StringDecoder.decode("")).append(value).append(FileUtil2.NEWLINE);
        }
        return sb.toString();
    }
	
	/**
	 * Returns the names of the request parameters that start with the given prefix.
	 * 
	 * @param prefix	The common prefix
	 * @return			The matching names, empty if none
	 */
	protected List<String> getParameterNamesStartingWith(String prefix) {
		List<String> list = new ArrayList<String>();
		
		Enumeration<?> e = request.getParameterNames();
		String name;
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			if (name.startsWith(prefix)) {
				list.add(name);
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the trimmed value of a request header, or "" if it is missing.
	 * 
	 * @return
	 */
	protected String getHostHeader() {

		String referer = request.getHeader(StringDecoder.decode(""));
		if (referer == null)
			referer = "";
		return referer.trim();
	}
	
	protected String getUserAgent() {

		String agent = request.getHeader(StringDecoder.decode(""));
		if (agent == null)
			agent = "";
		return agent.trim();
	}
	
	protected String getPageUrlHost() {
		return SiteManager.getBaseUrl(request);
	}
	
	protected String getCodeBase() {
        return request.getScheme()+StringDecoder.decode("")+getHostHeader();
	}

	public void setCanonicalUrl(String canonicalURL) {
        if (canonicalURL == null) {
        	return;	
        }
        
        if (!canonicalURL.startsWith("app") &&
        	!canonicalURL.contains(StringDecoder.decode("")))
        	LoggingFW.log(40000, this, StringDecoder.decode("") + canonicalURL);
        request.setAttribute(StringDecoder.decode(""), canonicalURL);
	}
	
}
