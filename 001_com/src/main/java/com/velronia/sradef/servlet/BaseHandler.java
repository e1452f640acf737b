/*
 * Gives request handlers a shared base. The servlet request, response, database connection and
 * PageRouter are injected through setters, and subclasses implement handleRequest on top of the
 * helpers here. The helpers forward or dispatch through the router, stream files with content
 * headers, send HTTP error codes, dump request and session state as text, screen parameters, and
 * build SiteInfo lists kept as a request attribute. The constructor checks the servlet context's
 * default request encoding before any setter runs. Helpers that read request, response or
 * dispatcher need those setters called first, because the fields start null.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.chart.PlaceholderImage;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.FileUtils;
import com.velronia.util.MimeTypeMap;
import com.velronia.common.util.RequestUtils;
import com.velronia.server.ServerContext;
import com.velronia.sradef.backup.SiteInfo;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.backup.SiteQueries;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.db.Record;
import com.velronia.sradef.db.RecordCursor;
import com.velronia.sradef.billing.LineItemList;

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

public abstract class BaseHandler {

	static public final String defaultLabel = "";
	 static public final String headerSuffix = "";

	 static final protected String emptyTitle = "";
	 protected static final String errorMarker = "";
	 protected static final String fallbackText = "";
	 protected static final String separatorValue = "";
	 protected static final String noneValue = "";
	 private static final String passwordPlaceholder = "";
	 /**
	  * Compared case-insensitively against the configured security protocol in
	  * createDefaultMailSettings; any other configured value leaves both the SSL and the TLS flags
	  * off.
	  */
	 protected static final String sslProtocol = "SSL";
	 protected static final String tlsProtocol = "TLS";

	 /**
	  * Per-request state filled by the setters or by copyStateFrom; nothing in this class assigns
	  * these fields otherwise.
	  */
	 protected HttpServletRequest request;
	 protected HttpServletResponse response;
	 protected Connection connection;
	 /**
	  * Only stored and read back here, and carried across by copyStateFrom.
	  */
	 protected int resultCode;
	    /**
	     * Every forward, include, page and dispatch helper goes through this router, so
	     * setDispatcher must run before any of them.
	     */
	    protected PageRouter dispatcher;

	    public void setRequest( HttpServletRequest request ){ this.request = request; }
	    public void setResponse( HttpServletResponse response ){ this.response = response; }
	    public void setConnection( Connection con ){ this.connection = con; }
	    public abstract boolean handleRequest();
	    public void setResultCode( int resultCode ){ this.resultCode = resultCode; }
	    public int getResultCode(){ return resultCode; }
	    /**
	     * Hook that sendBlankPage calls before it writes the placeholder image; empty unless a
	     * subclass overrides it.
	     */
	    protected void reset() {}
	    public Connection getConnection(){ return this.connection; }
	    /**
	     * Runs before any setter, so ensureRequestEncoding can touch only the shared servlet
	     * context and not this handler's request.
	     */
	    public BaseHandler(){
	    	ensureRequestEncoding();
	    }

	protected void printParameters(){
        for( Enumeration enu = request.getParameterNames(); enu.hasMoreElements(); ){
            String param = (String)enu.nextElement();
            // Writes to standard output, not to the logging framework, one line per parameter,
            // showing only the first value of a multi-valued parameter.
            System.out.println( param + StringDecoder.decode("") + request.getParameter( param ) );
        }
    }
    /**
     * forwardToView and forward make the same call with the same arguments.
     */
    protected void forwardToView( String address ){
        dispatcher.forward(address, request, response );
    }
    protected void forward( String address ){
        dispatcher.forward(address, request, response );
    }
    protected void includeView( String address ){
        dispatcher.include(address, request, response );
    }
    protected void forwardWithoutParams( String address ){
        dispatcher.forwardWithoutParams( address, request, response );
    }
    protected void forwardWithParam( String address, String param ){
        dispatcher.forwardWithParam( address, request, response, param );
    }
    /**
     * The message travels as a request attribute, so the fixed message target reads it from the
     * same request object.
     */
    protected void forwardWithMessage( String message ){
        request.setAttribute( StringDecoder.decode(""), message );
        dispatcher.forwardToMessage( StringDecoder.decode(""), request, response );
    }

    /**
     * An IOException from sendRedirect is only logged, so the caller cannot tell whether the
     * redirect went out.
     */
    protected void redirect( String url ){
        try{ response.sendRedirect( url ); }
        catch( IOException ioe ){ LoggingFW.instance.log( 30000, this, ioe.getMessage() ); }
    }
    /**
     * The three values are set on the request before redirectTo runs, which hands that same
     * request object to the router.
     */
    protected void setAttributesAndRedirect( String URL, String oid, String message ){        
        request.setAttribute( StringDecoder.decode(""), URL ); 
        request.setAttribute( StringDecoder.decode(""), oid ); 
        request.setAttribute( StringDecoder.decode(""), message ); 
        redirectTo( StringDecoder.decode("") );
    }

    /**
     * Builds one "key, separator, value" line per request attribute, ending each line with
     * FileUtil2.LINE_SEPARATOR; a null attribute value is shown as fixed text instead of failing
     * on toString.
     */
    protected String dumpRequestAttributes(){
        StringBuffer buffer = new StringBuffer();
        for(Enumeration Enum = request.getAttributeNames(); Enum.hasMoreElements();){
            String key = (String) Enum.nextElement();
            String val = request.getAttribute( key ) == null ? StringDecoder.decode("") : request.getAttribute( key ).toString();
            buffer.append( key ).append( StringDecoder.decode("") ).append( val ).append(FileUtil2.LINE_SEPARATOR);
        }
        return buffer.toString();
    }
    protected String dumpSessionAttributes(){
        StringBuffer buffer = new StringBuffer();
        // request.getSession() creates a session when none exists, so dumping can start a new,
        // empty session.
        for(Enumeration Enum = request.getSession().getAttributeNames(); Enum.hasMoreElements();){
            String key = (String) Enum.nextElement();
            String val = request.getSession().getAttribute( key ) == null ? StringDecoder.decode("") : 
                request.getSession().getAttribute( key ).toString();
            buffer.append( key ).append( StringDecoder.decode("") ).append( val ).append(FileUtil2.LINE_SEPARATOR);
        }
        return buffer.toString();
    }
    /**
     * Unlike the attribute dumps, parameter and header lines end in a literal CRLF, and only the
     * first value of a repeated name is shown.
     */
    protected String dumpParameters(){
    	Enumeration Enum = request.getParameterNames();
        StringBuffer buffer = new StringBuffer();
        
        for(; Enum.hasMoreElements();){
            String key = (String) Enum.nextElement();
            String val = request.getParameter( key ) ;
            buffer.append( key ).append( StringDecoder.decode("") ).append( val ).append( "\r\n" );
        }
        return buffer.toString();
    }
    protected String dumpRequestHeaders(){
    	Enumeration Enum = request.getHeaderNames();
        StringBuffer buffer = new StringBuffer();
        
        for(; Enum.hasMoreElements();){
            String key = (String) Enum.nextElement();
            String val = request.getHeader( key );
            buffer.append( key ).append( StringDecoder.decode("") ).append( val ).append( "\r\n" );
        }
        return buffer.toString();
    }

    /**
     * The page value comes from a request attribute when one is set, otherwise from fixed text;
     * aVal becomes the message, and resetReturnUrl passes null so no message attribute is written.
     */
    protected void storeReturnUrl( String aVal ){
        
        if( request.getAttribute( "" ) == null ){
        	redirectToPage(  StringDecoder.decode("")
        			, StringDecoder.decode("")
        			, aVal );
        }else{
        	redirectToPage(  StringDecoder.decode("") 
        			, (String)request.getAttribute( "" )
        					, aVal );
        }
    }
    /**
     * A null message leaves any message attribute already on the request as it was; the forward
     * path is a fixed prefix, the page, a fixed separator and the value joined in that order.
     */
    protected void redirectToPage( String page, String value, String message ){
    	if( message != null ){
    		request.setAttribute( StringDecoder.decode(""), message );
    	}
    	dispatcher.forwardToPage( StringDecoder.decode("") + page + StringDecoder.decode("") + value, request, response );
    }
    protected void openPage( String page, String value ){
    	redirectToPage( page, value, null );
    }
    /**
     * Reads an optional properties file under the configured home directory and adds each
     * key/value pair as a MIME mapping; a missing file returns quietly and any failure is only
     * logged.
     */
    protected void loadProperties( MimeTypeMap mt ){
    	
    	File f = new File( ServerConfig.getInstance().getHomeDirPath() + StringDecoder.decode(""));
    	if( !f.exists() ){
    		return;
    	}
    	
        try{
        	FileReader fr= new FileReader(f);
        	Properties props = new Properties();
        	// Properties.load reads the whole file before the loop starts, so a failing load adds
        	// no mappings at all.
        	props.load(fr);
        	fr.close();
        		Enumeration Enum = props.keys();
        		for(; Enum.hasMoreElements();){
        			String key = (String) Enum.nextElement().toString();
        			mt.addMapping(key, props.getProperty(key)); 
        		}
        } catch (Exception e) {
            LoggingFW.instance.log( 30000, this, StringDecoder.decode("")+e.getMessage());
        }
        
    }
    protected void resetReturnUrl(){
        storeReturnUrl( null );
    }
    
    /**
     * The download flag becomes sendFile's inline flag, and a null name makes sendFileFromOffset
     * fall back to the file's own name.
     */
    protected boolean sendFileDefault( File f, boolean download ){
    	return sendFile( f, download, null );
    }

    /**
     * Builds a content disposition value; when normalizing the file name changes it,
     * an URL encoded form of the name is appended.
     */
    protected String contentDispositionFor(String dispositionType, String fileName)
    {
        // NFD splits an accented letter into its base letter followed by combining marks (é
        // becomes e plus a combining acute) before the regex replacement runs on the result.
        String normalized = Normalizer.normalize(fileName, Normalizer.Form.NFD).replaceAll(StringDecoder.decode(""), "");
        String defaultContentDisposition = String.format(StringDecoder.decode(""), dispositionType, normalized);
        
        // The encoded extra part is appended only when normalising changed the name; otherwise the
        // plain disposition value is returned alone.
        if (!normalized.equals(fileName))
        {
            try
            {
                String encodedFileName = URLEncoder.encode(fileName, "")
                        .replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
                return defaultContentDisposition + String.format(StringDecoder.decode(""), encodedFileName);
            }
            catch (UnsupportedEncodingException e)
            {
                // Rethrown unchecked, so callers of contentDispositionFor get a RuntimeException
                // rather than a checked exception.
                throw new RuntimeException(e);
            }
        } else
        {
            return defaultContentDisposition;
        }
    }
    
    protected boolean sendFile( File file, boolean sendInline, String fileName ){
    	
    	// Offset zero means the whole file is sent.
    	return sendFileFromOffset( file, sendInline, fileName, 0 );
    }
    
    /**
     * An IOException while writing the image is swallowed, so the caller gets no sign that the
     * write failed.
     */
    protected void sendBlankPage(){
    	reset();
    	try{
    		this.response.setContentType( StringDecoder.decode(""));
            PlaceholderImage.writeBlankImage(this.response.getOutputStream() );
        }catch( IOException ioe ){
        }  	
    	
    }
    
    /**
     * Streams a file to the response, optionally starting at a byte offset, and returns true only
     * when the copy finished without an exception. A missing file opens a fixed page and returns
     * false without touching the headers. The content type comes from a MimeTypeMap rebuilt and
     * reloaded from disk on each call, with the MIME-encoded file name appended. Example: a
     * 1000-byte file with offset 200 gets content length 800, and copyFrom starts at byte 200.
     */
    protected boolean sendFileFromOffset( File file, boolean preferDisposition, String fileName, long offSet ){
        boolean sent = false;
        
        if( !file.exists() ){
        	openPage( StringDecoder.decode(""), StringDecoder.decode("") );
            return sent;
        }
        if( fileName == null || fileName.trim().length() == 0 ){
        	fileName = file.getName();
        }
        
        // Set once the response headers are written and the body is about to be sent.
        boolean outputStarted = false;
        try{
            MimeTypeMap mt = new MimeTypeMap();
        	loadProperties( mt );
        	
        	// The lookup uses the file name, or the caller's name when one was given, not the full
        	// path.
        	String mime = mt.getContentTypeFor(fileName);
        	String encodedFileName = MimeUtility.encodeText(fileName,"",null);
        	// The encoded name is appended whether or not the map knew the type; an unknown type
        	// gets fixed text in its place.
        	if( mime==null ){
        		mime = StringDecoder.decode("")+encodedFileName;
        	}else{
        		mime += StringDecoder.decode("")+encodedFileName; 
        	}
        	
        	if(preferDisposition){
        		String disposition = contentDispositionFor("", fileName );
    			this.response.setHeader( "", disposition );
    		}
        	this.response.setContentType( mime );
            
            // setContentLength takes an int, so a file of Integer.MAX_VALUE bytes or more is sent
            // without a length header and only logged.
            if( file.length() <  Integer.MAX_VALUE ){
            	this.response.setContentLength( (int)( file.length() - offSet) );
            }else{
            	LoggingFW.instance.log( 10000, this, StringDecoder.decode("")+file.length() );
            }
            
            // When this session attribute is set, an extra fixed header is added and the file path
            // is logged.
            String animationFilePath = (String) this.request.getSession().getAttribute( "" );
            
            if( animationFilePath != null ){
            	this.response.setHeader( StringDecoder.decode(""), StringDecoder.decode(""));
	        	LoggingFW.instance.log( 10000, this, StringDecoder.decode("")+file.getPath());
        	}
            
            // Set before getOutputStream is called, so an IOException from that call or later
            // counts as after output started, and the outer catch skips resetReturnUrl.
            outputStarted = true;
            OutputStream out = this.response.getOutputStream();
            long expected = file.length();
            String failure = "";
            long written;
            try{
            	// Only an offset strictly inside the file takes the partial path; zero, negative
            	// or too-large offsets copy the whole file and expect its full length.
            	if( offSet > 0 && offSet < file.length() ){
            		expected = file.length() - offSet;
            		written = FileUtil2.copyFrom( file, out, offSet, null );
            	}else{
            		written = FileUtil2.copy( file, out );
            	}
            	sent = true;
            }catch( Exception e ){
            	if( e instanceof SocketException ){
            		LoggingFW.instance.log( 10000, this, StringDecoder.decode("")+e.getMessage()+StringDecoder.decode("")+file.getPath() );
            		// The sentinels -2 (socket failure) and -3 (any other failure) can never equal
            		// a non-negative expected length, so every failed copy also triggers the
            		// mismatch log below.
            		written = -2L;
            		failure = StringDecoder.decode("")+e.getMessage();
            	}else{
            		LoggingFW.instance.logError( 10000, this, StringDecoder.decode("")+file.getPath()+StringDecoder.decode(""), e );
            		written = -3L;
            		failure = e.getClass().getName()+StringDecoder.decode("")+e.getMessage();
            	}
            }
            // Flush and close run after a failed copy too; an IOException they throw goes to the
            // outer catch.
            out.flush();
            out.close();
            
            if( expected != written ){
            	LoggingFW.instance.log( 30000, this, StringDecoder.decode("")+file.getPath()
            			+StringDecoder.decode("")+written
            			+StringDecoder.decode("")+expected
            			+StringDecoder.decode("")+RequestUtils.getClientAddress(request)
            			+StringDecoder.decode("")+failure );
            }
            // The byte count, including -2 or -3, is stored as a string attribute for later code
            // in the same request.
            request.setAttribute( "", "" + written );
            return sent;
        }
        catch( IOException ioe ) {
	        // SocketExceptions are neither logged nor acted on here; other IOExceptions are
	        // logged, and a page is opened through resetReturnUrl only if headers were not yet
	        // written.
	        if( !(ioe instanceof SocketException) ){
	        	LoggingFW.instance.logError(10000, this, ioe.getMessage(), ioe);
	        	if( !outputStarted ){
	            	resetReturnUrl();
	            }
	        }
	        return sent;
		}
    }
    /**
     * Acts only when the servlet context exists and has no default request character encoding; it
     * then sets the emptyTitle constant as that default. The context is shared, so the first
     * handler built sets it for all later requests.
     */
    protected void ensureRequestEncoding(){
    	
    	if( ServerContext.getInstance().getContext()!=null && ServerContext.getInstance().getContext().getRequestCharacterEncoding() == null ){
    		LoggingFW.instance.log(10000, emptyTitle, StringDecoder.decode(""));
    		ServerContext.getInstance().getContext().setRequestCharacterEncoding(emptyTitle);
    	}
    }
    /**
     * Each send method sends one status code through sendError and only logs an IOException; a
     * response that is already committed makes sendError throw IllegalStateException instead.
     */
    protected void sendNotFound(){
        try{ response.sendError(HttpServletResponse.SC_NOT_FOUND ); }//404
        catch( IOException ioe ){ LoggingFW.instance.log( 30000, this, ioe.getMessage() ); }
    }
    protected void sendForbidden(){
        try{ response.sendError(HttpServletResponse.SC_FORBIDDEN ); }//403
        catch( IOException ioe ){ LoggingFW.instance.log( 30000, this, ioe.getMessage() ); }
    }
    protected void sendServiceUnavailable(){
        try{ response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE ); }//503
        catch( IOException ioe ){ LoggingFW.instance.log( 30000, this, ioe.getMessage() ); }
    }
    protected void sendBadRequest(){
        try{ response.sendError(HttpServletResponse.SC_BAD_REQUEST ); }//400
        catch( IOException ioe ){ LoggingFW.instance.log( 30000, this, ioe.getMessage() ); }
    }
    protected void sendInternalError(){
        try{ response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR ); }//500
        catch( IOException ioe ){ LoggingFW.instance.log( 30000, this, ioe.getMessage() ); }
    }
    protected void sendUnauthorized(){
        try{ response.sendError(HttpServletResponse.SC_UNAUTHORIZED ); }//401
        catch( IOException ioe ){ LoggingFW.instance.log( 30000, this, ioe.getMessage() ); }
    }
    public void setDispatcher( PageRouter targetDispatcher ) {
        this.dispatcher = targetDispatcher;
    }
    /**
     * Stores a target URL in the request.
     * @param target the target URL; nothing is stored when it is null
     */
    public void setTarget( String target ){
    	if( target == null ){
    		return;
    	}
    	// A target that fails both fixed tests is logged at level 40000 but is still stored below.
    	if( target.startsWith( StringDecoder.decode("") ) == false && target.contains(StringDecoder.decode("")) == false ){
    		LoggingFW.instance.log(40000,this, StringDecoder.decode("")+target);
    	}
    	request.setAttribute(StringDecoder.decode(""),target);
    }
    /**
     * A null target is ignored. When a fixed session attribute is present, a fixed request
     * attribute is set first. The startsWith test decides whether the target goes to dispatch
     * unchanged or with the builder's seed text in front of it.
     */
    protected void redirectTo( String target ){
    	
    	if( target==null ){
    		return;
    	}
    	if( request.getSession().getAttribute("") != null ){
    		request.setAttribute(StringDecoder.decode(""),StringDecoder.decode(""));
    	}
    	
    	if( target.startsWith("")  ){
    		dispatcher.dispatch( target, request, response );
    	}else{
    		dispatcher.dispatch( new StringBuilder("").append(target).toString(), request, response );
    	}
    }
    /**
     * The port is left out for a secure request on 443 and for any request on port 80, whatever
     * the scheme; any other port is appended after a fixed separator, for example http on 8080
     * keeps 8080.
     */
    protected String getServerUrl(){
    	String serverUrl =  request.getScheme()+(StringDecoder.decode(""))+request.getServerName();
    	
    	if( request.isSecure() && request.getServerPort() == 443 ) {
    		
    	}else if( request.getServerPort()==80){
    		
    	}else{
    		serverUrl = serverUrl + StringDecoder.decode("") + request.getServerPort();
    	}
    	return serverUrl;
    }
    /**
     * The query string is never included; a null URI yields the server part alone.
     */
    protected String getRequestUrl(){
    	String requestURI = request.getRequestURI();
    	if( requestURI == null ){
    		return getServerUrl();
    	}
    	return getServerUrl() + requestURI;
    }
    /**
     * Uses the header read by getHeaderValue, not getServerName, so the host part and any port
     * come from the client's header text.
     */
    protected String getHostUrl(){
    	return request.getScheme() + StringDecoder.decode("") + getHeaderValue();
    }
    @SuppressWarnings("unchecked")
	protected List<String> paramNamesStartingWith( String prefix ){
    	
    	// The match is case-sensitive and keeps the order in which the request enumerates its
    	// parameter names.
    	List<String> list = new ArrayList<String>();
    	
    	for( Enumeration enu = request.getParameterNames(); enu.hasMoreElements(); ){
    		String param = (String) enu.nextElement();
    		if( param.startsWith( prefix )){
    			list.add( param );
    		}
    	}
    	
    	return list;
    }
    /**
     * Works on the req argument rather than the request field; only the first value of each
     * parameter is copied, and a null value becomes an empty string.
     */
    protected void copyParametersToAttributes( HttpServletRequest req, HttpServletResponse resp ){
    	for( Enumeration enu = req.getParameterNames(); enu.hasMoreElements(); ){
    		String param = (String) enu.nextElement();
    		req.setAttribute( param, req.getParameter( param ) == null ? "" : req.getParameter( param ) );
    	}
    }
    protected String getSessionString( String name ){
    	String value = (String) request.getSession().getAttribute( name );
    	if( value == null ){
    		// A missing session attribute returns fixed decoded text instead of null.
    		return StringDecoder.decode("");
    	}
    	return value;
    }
    protected String getDecodedParameter( String key ){
    	
    	String value = request.getParameter( key );
    	
    	if( value==null){
    		return null;
    	}
    	
    	// A null parameter returns null before this step; anything else is re-decoded through
    	// toDefaultCharset.
    	value = toDefaultCharset(value);
    	return value;
    }
    
 	/**
 	 * Decodes decimal numeric entities only. Trace: "A&#66;C" copies A, skips "&#", collects 66,
 	 * and at ';' appends (char)66, giving "ABC". A non-digit inside an entity logs the input,
 	 * emits the digits collected so far and that character, and drops the "&#". Trailing digits
 	 * with no ';' are still converted at the end. "&#;" reaches Integer.parseInt with an empty
 	 * string and throws NumberFormatException.
 	 */
 	protected String decodeHtmlEntities( String encVal ){
 		
 		StringBuffer buffer = new StringBuffer( encVal.length() );
 		
 		char[] cAry = encVal.toCharArray();
 		// True while the digits of a numeric entity such as &#65; are being read.
 		boolean ampersand = false;
 		StringBuffer buffer2 = new StringBuffer();
 		
 		for( int i=0; i<cAry.length;i++ ){
 			switch( cAry[ i ] ){
 				case '&':
 					if( i < cAry.length - 1 && cAry[ i + 1 ] == '#' ){
 						ampersand = true;
 						i++;
 					}else{
 						buffer.append( cAry[i] );
 					}
 					break;
 				case ';':
 					if( ampersand==true ){
 						buffer.append( (char)Integer.parseInt( buffer2.toString() ));
 						buffer2.setLength( 0 );
 						ampersand = false;
 					}else{
 						buffer.append( cAry[i] );
 					}
 					break;
 				default:
 					if( ampersand == false ){
 						buffer.append( cAry[ i ] );
 					}else{

 						if(Character.isDigit( cAry[i] ) ){
 							buffer2.append( cAry[i] );
 						}else{
 							LoggingFW.instance.log(30000, this, StringDecoder.decode("")+encVal );
 							ampersand = false;
 							buffer.append( buffer2.toString() );
 							buffer.append( cAry[i] );
 							buffer2.setLength(0);
 						}
 					}
 					break;
 			}
 		}
 		
 		if( buffer2.length() > 0 ){
 			buffer.append( (char)Integer.parseInt( buffer2.toString() ));
 		}
 		
 		return buffer.toString();
 	}
    /**
     * Both header getters trim the value and return emptyTitle when the header is absent.
     */
    protected String getHeaderValue(){
    	
		String value = request.getHeader( StringDecoder.decode(""));
		
		if( value == null ){
			return emptyTitle;
		}	
		return value.trim();
    
    }
    protected String getAlternateHeaderValue(){
    	
		String value = request.getHeader( StringDecoder.decode(""));
		
		if( value == null ){
			return emptyTitle;
		}	
		return value.trim();
    }
    /**
     * createItemList has already stored the list as a request attribute, so the adds here are
     * visible through that attribute even though rv is not returned. The resulting order is the
     * label entry, primary, secondary, then the default entry pointing at targetUrl.
     */
    protected void addItemPair(SiteInfo primary, SiteInfo secondary, String targetUrl) {
		List<SiteInfo> rv = createItemList();
    	
		rv.add( primary );
		rv.add( secondary );
			
        // Add Default Object
		rv.add( new SiteInfo( emptyTitle, targetUrl, emptyTitle ));
    	
    }
    
    protected void printRequest() {
    	
    	String uri = getRequestIp();
    	// Drops the last character of the base URL before printing; the query string prints as
    	// "null" when the request has none.
    	System.out.print( uri.substring( 0, uri.length()-1 ) );
		
		System.out.print( request.getRequestURI() + StringDecoder.decode("") );
		System.out.println( request.getQueryString() );
    }
	protected String getRequestIp() {
		
        return SiteManager.getBaseUrl(request);
	}
	
	/**
	 * The port defaults to 25, and only another port is appended to the server after a separator,
	 * for example 587 gives the server, the separator and 587. Authentication is requested only
	 * when the configured user name is non-empty.
	 */
	public static MailUtil createDefaultMailSettings(){
		
		final String userName = Settings.getInstance().getString( "" );
		final String password = Settings.getInstance().getString( "" );
		
		String server = Settings.getInstance().getValue( "", "" );
		
		int port = Settings.getInstance().getInt( "", 25 );
		
		if( port !=25 ){
			server+=StringDecoder.decode("")+port;
    	}
		String securityProtocol = Settings.getInstance().getValue( "", "" );
		
		boolean useSsl = securityProtocol.equalsIgnoreCase(sslProtocol);
		boolean useTls = securityProtocol.equalsIgnoreCase(tlsProtocol);
		
		boolean isAuthenticationRequest = userName.length()>0 ? true : false;
		return new MailUtil( server, userName, password, isAuthenticationRequest, useTls, useSsl );
	}
	
	/**
	 * defaultFrom is passed as the fallback argument of getValue for the sender address.
	 */
	public static MailUtil createMailSettings( String defaultFrom ){
		MailUtil settings = createDefaultMailSettings();
		settings.setFromAddress( Settings.getInstance().getValue( StringDecoder.decode(""), defaultFrom ) );
		settings.setFromName( Settings.getInstance().getValue( "", "" ) );
		return settings;
	}
	
	/**
	 * Unlike addItem and addItemPair, no default target entry is added after the given items.
	 */
	protected void addItems(List<SiteInfo> siteInfoList ) {
		
		List<SiteInfo> rv = createItemList();
    	rv.addAll(siteInfoList) ;
    	
    }
    protected void addItem( SiteInfo item, String targetUrl ){
    	
    	List<SiteInfo> rv = createItemList();
    	rv.add( item );
    	
        // Add Default Object
    	rv.add( new SiteInfo( emptyTitle, targetUrl, emptyTitle ) );
    	
    }
	
	/**
	 * The same 15-character random token is written to the session and to the request under one
	 * name, replacing any earlier session token; the session copy outlives this request.
	 */
	protected void storeNewToken( String attributeName ){
		
		String token = FileUtils.randomString( 15 );
		
		request.getSession().setAttribute( attributeName, token );
		request.setAttribute( attributeName, token );
	}
	    
    /**
     * Overridable title for the first entry that createItemList puts in every list.
     */
    protected String getLabel(){
    	return StringDecoder.decode("");
    }
    /**
     * Encodes the string to bytes in the container's default body charset and decodes those bytes
     * with defaultCharSet; if either charset is unsupported, the exception is swallowed and the
     * input comes back unchanged.
     */
    protected String toDefaultCharset(String input){
    	String defaultCharSet = "";
    	
    	try{
    		input = new String(input.getBytes(Constants.DEFAULT_BODY_CHARSET),defaultCharSet);
    	}catch( UnsupportedEncodingException uee ){}
    	
    	return input; 
    }
    
	protected List<SiteInfo> newItemList(String targetUrl) {
		List<SiteInfo> itemList = createItemList();
		
		// Add default target
		itemList.add( new SiteInfo( emptyTitle, targetUrl, emptyTitle )); 
		return itemList;
	}
	/**
	 * Each call builds a fresh list and replaces the request attribute, so within one request the
	 * list from the last call is the one that remains visible.
	 */
	protected List<SiteInfo> createItemList(){
		
		List<SiteInfo> rv = new ArrayList<SiteInfo>();
		rv.add( new SiteInfo( getLabel(), emptyTitle, StringDecoder.decode("") ));			
        request.setAttribute(StringDecoder.decode(""), rv);
    	return rv;
    }
	/**
	 * Copies references, not copies, so both handlers then share the same request, response,
	 * connection and router.
	 */
	public void copyStateFrom(BaseHandler handler) {
		
		setResultCode(handler.getResultCode());
		setConnection(handler.getConnection());
		setRequest(handler.request);
		setResponse(handler.response);
		setDispatcher(handler.dispatcher);
	}
	/**
	 * Creates the session object lazily; later calls in the same session return the same instance.
	 */
	protected LineItemList getSessionSettings() {
		LineItemList settings = (LineItemList) request.getSession().getAttribute(StringDecoder.decode(""));
		if (settings != null) {
			return settings;
		}
		LineItemList created = new LineItemList();
		request.getSession().setAttribute(StringDecoder.decode(""), created);
		return created;
	}
	protected void clearSession() {
		getSessionSettings().clear();
    	request.getSession().removeAttribute(StringDecoder.decode(""));
		
	}
	/**
	 * When the fixed setting is true, every parameter passes unchecked. Otherwise null or empty
	 * values are skipped, and the first value that fails isSafeInput is logged with the client
	 * address, name and value, and false is returned at once.
	 */
	public boolean validateParameters( boolean checkXss ){
		
		if( Settings.getInstance().getBoolean( StringDecoder.decode("") ) ){
			return true;
		}
		for( Enumeration enu = request.getParameterNames(); enu.hasMoreElements(); ){
			String name = (String) enu.nextElement();
			String value = request.getParameter( name );
			if( value == null || value.isEmpty() ){
				continue;
			}
			if( !isSafeInput( name, value, checkXss ) ){
				LoggingFW.instance.log( 30000, this, StringDecoder.decode("") + RequestUtils.getClientAddress(request)
						+ StringDecoder.decode("") + name + StringDecoder.decode("") + value );
				return false;
			}
		}
		return true;
	}
	/**
	 * Rejects the value when its lowercase form contains any of seven fixed substrings. The markup
	 * check runs only when requested and the fixed setting is false; it uses the original case and
	 * rejects only when a '<' comes before the first '>' after it, and the fixed end marker comes
	 * after that '>'.
	 */
	public static boolean isSafeInput( String name, String val, boolean shouldCheckXss ){
		
		String lowerVal = val.toLowerCase();
		if( lowerVal.indexOf(StringDecoder.decode("")) >=0 || lowerVal.indexOf(StringDecoder.decode(""))>=0 ){
			return false;
		}
		if( lowerVal.indexOf(StringDecoder.decode("")) >=0 || lowerVal.indexOf(StringDecoder.decode(""))>=0 ){
			return false;
		}
		if( lowerVal.indexOf(StringDecoder.decode(""))>=0 || lowerVal.indexOf(StringDecoder.decode(""))>=0 ){
			return false;
		}
		if( lowerVal.indexOf(StringDecoder.decode(""))>=0 ){
			return false;
		}
		
		if( shouldCheckXss && !Settings.getInstance().getBoolean( StringDecoder.decode("") ) ){
			
			int indexOfScript = val.indexOf( '<');
			int indexOfGreaterThan = val.indexOf( '>');
			int indexOfEndScript = val.indexOf( StringDecoder.decode(""));
			
			if( indexOfScript>=0 && indexOfGreaterThan>indexOfScript && indexOfEndScript>indexOfGreaterThan ){
				return false;
			}
		}
		return true;
	}
	
	protected void appendOptions( String table, StringBuffer options, int excludedId, int valueMode, boolean useFullName ){
		RecordCursor cursor = new RecordCursor( connection );
		try{
			// A result count of zero or less returns before reading, so the do/while below starts
			// on a current record.
			if( cursor.query( SiteQueries.selectSql( table ) + StringDecoder.decode("") ) <= 0 ){
				return;
			}
			do{
				// In a do/while, continue jumps to the cursor.next() condition, so an excluded row
				// is still stepped past.
				if( cursor.current().getId().intValue() == excludedId ){
					continue;
				}
				String label = useFullName ? cursor.current().getFullName() : cursor.current().getName();
				// Modes 1 and 4 put the id or the group id in the option; modes 2 and 3 both use
				// the code with different fixed text; any other mode appends nothing.
				if( valueMode == 1 ){
					options.append( StringDecoder.decode("") + cursor.current().getId() + StringDecoder.decode("") + label + StringDecoder.decode("") );
				}else if( valueMode == 2 ){
					options.append( StringDecoder.decode("") + cursor.current().getCode() + StringDecoder.decode("") + label + StringDecoder.decode("") );
				}else if( valueMode == 3 ){
					options.append( StringDecoder.decode("") + cursor.current().getCode() + StringDecoder.decode("") + label + StringDecoder.decode("") );
				}else if( valueMode == 4 ){
					options.append( StringDecoder.decode("") + cursor.current().getGroupId().intValue() + StringDecoder.decode("") + label + StringDecoder.decode("") );
				}
			}while( cursor.next() );
		}catch( SQLException e ){
			// Only logged; options keeps whatever was appended before the failure.
			LoggingFW.instance.logError( 40000, this, e.getMessage(), e );
		}
	}
	
	/**
	 * Looks the record up by name and variant, then by name with an empty variant when fallback is
	 * allowed; no record, or a null render result, gives an empty string.
	 */
	protected String renderRecord( Connection con, String name, String variant, boolean fallbackToDefault ){
		SiteQueries queries = new SiteQueries();
		Record record = queries.findRecord( con, name, variant );
		if( record == null && fallbackToDefault ){
			record = queries.findRecord( con, name, "" );
		}
		if( record != null ){
			LoggingFW.instance.log( 10000, this, StringDecoder.decode("") + record.getId().toString() );
			String rendered = queries.render( con, record, true, request, null );
			if( rendered == null ){
				return "";
			}
			return rendered;
		}
		return "";
	}
}
