/*
 * Maps route names to handler classes and builds the handler for each request. The private
 * constructor loads the routes file, turns each matching child element into an ItemEntry keyed by
 * its label, and hands the map to PageDataService and PluginLoader. createHandler looks up the
 * route, with a fallback label, and instantiates its class. It then fills in worker, request and
 * response and runs the port and parameter checks. Every failure returns a FileNotFound handler
 * prepared the same way, with authorization level 0.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileNotFound;
import com.velronia.sradef.model.ItemEntry;
import com.velronia.sradef.plugin.PageDataService;
import com.velronia.sradef.plugin.PluginLoader;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Maps route names from the routes file to handler classes.
 *
 * Usage:
 *   ServletHelperRegistry.getInstance()
 */
public class ServletHelperRegistry extends XmlConfigDocument {

	public static final String defaultPath = "";
	private static final String legacyKey = "";
	private static ServletHelperRegistry instance = null;

	// Create an empty routes hash table
	private HashMap <String, ItemEntry> routes = new HashMap <String, ItemEntry> (100);
	
	private static final String routesFileName = "";
	
	/**
	 * Reload all of the routes
	 * @return boolean
	 */
	private boolean loadRoutes() {

		// Open the file holding all the routes
		File xml;
		// Without the routes file the map stays empty and neither service is told about any route.
		if ( ! ( xml = new File( StaticConfig.getInstance().getConfigFolder(), routesFileName ) ).exists() ) return false;

		// Load the XML document
		if ( ! readConfigFile( xml ) ) return false;

		// Next, map all of the route elements
		try {

			// Get all configuration
			NodeList nl = document.getDocumentElement().getChildNodes ();
			// Only element children of the root are examined; text and comment nodes between them
			// are skipped.
			for ( int i = 0; i < nl.getLength (); i ++ ) {

				Node attr = nl.item (i);
				if (attr.getNodeType () == Node.ELEMENT_NODE) {
					Element current = (Element) attr;
		     
					if ( attr.getNodeName().equals( StringDecoder.decode("") ) ) {
						ItemEntry oneRoute = new ItemEntry();
						oneRoute.setClassName( current.getAttribute( "" ) );
						oneRoute.setLabel( current.getAttribute( StringDecoder.decode("") ) );
						// This count later becomes the handler's authorization level in
						// createHandler.
						oneRoute.setCountFromText( current.getAttribute( StringDecoder.decode("") ) );
						// A missing or non-numeric rank becomes 0, and portAllowed accepts rank 0
						// on every port.
						oneRoute.setRank( FileUtil2.parseIntOrDefault( current.getAttribute( StringDecoder.decode("") ), 0 ) );
						// Each flag is true only when its attribute equals the expected text,
						// ignoring case; any other value gives false, and so does an absent
						// attribute, which getAttribute returns as an empty string.
						oneRoute.setSelected( current.getAttribute( StringDecoder.decode("") ) != null && current.getAttribute( StringDecoder.decode("") ).equalsIgnoreCase( StringDecoder.decode("") ) );
						oneRoute.setVisible( current.getAttribute( StringDecoder.decode("") ) != null && current.getAttribute( StringDecoder.decode("") ).equalsIgnoreCase( StringDecoder.decode("") ) );
						// A later element with the same label replaces the earlier one.
						routes.put( oneRoute.getLabel(), oneRoute );
					}
				}
		    }
		}
		catch( Exception ex ) {
			// Any failure while walking the document stops the load before the services are told,
			// but entries already put in the map stay.
			LoggingFW.log( 40000, "", ex.getMessage() );
			return false;
		}

		// Pass the loaded routes on
		PageDataService.getInstance().loadMappings( routes );
		PluginLoader.getInstance().loadPlugins( routes );

		return true;
	}
	
	/**
	 * Returns -1 for an unknown name, 1 for a route with the selected flag set, and 0 otherwise.
	 */
	public int checkRoute( String name ) {
		ItemEntry oneRoute;
		if ( (oneRoute = routes.get( name ) ) == null ) return -1;
		if ( oneRoute.isSelected() ) return 1;
		return 0;
	}
	
	/**
	 * Checks if the port of the request is valid for the rank of the
	 * requested route. If this returns true, we go ahead and display the page; a false
	 * value makes the caller return an error page
	 * 
	 * @param oneRoute
	 * @param request
	 * @return boolean
	 */
	private boolean portAllowed( ItemEntry oneRoute, HttpServletRequest request ) {
		String valueList;
		// With no rank-to-port list configured, or a route of rank 0, every port is accepted.
		if ( (valueList = AppConfig.getInstance().getStringValue( StringDecoder.decode("") ) ) == null || valueList.isEmpty() ) return true;
		if ( oneRoute.getRank() == 0 ) return true;

		try {
			// Each token is a rank, '=', and a list of configuration keys whose integer values are
			// ports. Example: a route of rank 2, a token for rank 2 naming keys set to 8080 and
			// 8443, and a request on 8443: remaining drops from 2 to 1 and the route is allowed.
			// On port 80 it drops to 0 and the route is refused.
			Tokenizer toks = new Tokenizer( valueList, StringDecoder.decode("") );
			for ( int i = 0; i < toks.countTokens(); i ++ )  {
				String val = toks.getToken(i);
				int pos;
				// A token without '=' is logged and skipped; the remaining tokens are still
				// checked.
				if ( (pos=val.indexOf( '=' ) ) == -1 ) 
					LoggingFW.log( 40000, this, StringDecoder.decode("") + val + StringDecoder.decode("") );
				else {
					int rank = Integer.parseInt( val.substring( 0, pos ) );
					String v2 = val.substring( pos + 1 );
					String[] ports = v2.split( StringDecoder.decode("") );
					int remaining = ports.length;
					for ( String v3: ports ) {
						int configPort;
						// Keys that do not resolve to a positive port never reduce remaining.
						// Tokens for other ranks never reduce it either, so neither can refuse the
						// route.
						if ( ( configPort = AppConfig.getInstance().getIntValue( v3.trim(), -1 ) ) > 0 ) {
							if ( rank == oneRoute.getRank() ) { // Matches with the requested rank, but a port number that does not match counts against it
								if ( request.getServerPort() != configPort ) remaining --;
							}
						}
					}
					if ( remaining == 0 ) return false; // Every port listed for this rank differs from the port of the request
				}
			}
		}
		catch( Throwable ex ) {
			// A non-numeric rank or any other error is logged and ends the scan, and the route is
			// then allowed.
			LoggingFW.log( 40000, this, StringDecoder.decode("") + ex.getMessage() );
		}

		return true;
	}

	/**
	 * @return ServletHelperRegistry.
	 */
	public static ServletHelperRegistry getInstance() {
		// Created on first use, and creation loads the routes.
		if ( instance == null ) instance = new ServletHelperRegistry();
		return instance;
	}
	
	/**
	 * @param name is the name of the route
	 * @return The Handler based on the configuration file
	 */
	@SuppressWarnings("unchecked")
	public RequestHelper createHandler( AuthWorker dispatch, String name, HttpServletRequest request, HttpServletResponse response ) {
		
		// Get the Handler as specified in the routes file. 
		// Falls back to the default route
		ItemEntry oneRoute = routes.get( name );
		// An unknown name falls back to the route under the default label; FileNotFound comes only
		// when that route is missing too.
		if ( oneRoute == null ) oneRoute = routes.get( StringDecoder.decode("") );
		
		// If the configuration file does not specify that a class should be used for this type of request,
		// return the Error Page Handler
		if ( oneRoute == null ) {

			RequestHelper handler = new FileNotFound(); 
			handler.setAuthorizationLevel( 0 );
			handler.setWorker( dispatch );
			handler.setRequest( request );
			handler.setResponse( response );
			
			// In debug mode, record the remote address of requests for unknown routes
			if ( isDebugMode() ) LoggingFW.log( 30000, this, request.getRemoteAddr() + StringDecoder.decode("") + name );
			
			return handler;
		}

		Object obj = null;
		RequestHelper handler;
		// Every failure from loading the class to preparing the handler falls to the catches
		// below, checked in order. That includes a class that is not a RequestHelper, which raises
		// a ClassCastException caught as Exception. Each catch puts its message in name for
		// logging.
		try {
			// Instantiate the class from configuration file
			if ( oneRoute.getSource() == null )
				obj = Class.forName( oneRoute.getClassName() ).newInstance();
			else {
				// Routes registered with their own source loader are loaded and initialized
				// through it; the others go through Class.forName.
				@SuppressWarnings("rawtypes")
				Class c = oneRoute.getSource().loadClass( oneRoute.getClassName(), true );
				obj = c.newInstance();
			}
		
			// Get the handler and push in the count from the route
			handler = ( RequestHelper ) obj;
			handler.setAuthorizationLevel( oneRoute.getCount() );

			// Common code for all of the routes
			handler.setWorker( dispatch );
			handler.setRequest( request );
			handler.setResponse( response );
			
			// When the incoming request comes over a port that does not match with the 
			// rank number configuration, return an error page
			if ( ! portAllowed( oneRoute, request ) ) {
				 // The route handler built above is discarded; the replacement gets level 0 and
				 // the same worker, request and response.
				 RequestHelper error404Handler = new FileNotFound();
				error404Handler.setAuthorizationLevel( 0 );
				error404Handler.setWorker( dispatch );
				error404Handler.setRequest( request );
				error404Handler.setResponse( response );
				return error404Handler;
			} 
			
			// The request is valid; lets go ahead and handle it based on what the Java code has to handle it
			if ( ! oneRoute.isSelected() ) {
				// Routes without the selected flag must pass the handler's own validation, given
				// the visible flag. Only then is the request replaced by an XssRequestWrapper.
				if ( ! handler.validateRequestParameters( oneRoute.isVisible() ) ) {
					RequestHelper error404Handler = new FileNotFound(); 
					error404Handler.setAuthorizationLevel( 0 );
					error404Handler.setWorker( dispatch );
					error404Handler.setRequest( request );
					error404Handler.setResponse( response );
					
					return error404Handler;
				}
				handler.setRequest( new XssRequestWrapper( request ) );
			}
			else {
				// Hidden routes skip parameter validation
				if( LoggingFW.isDebugEnabled( "" ) ) LoggingFW.log( 10000, "", StringDecoder.decode("") + handler.getClass().getName() );
			}
			return handler;
		}
		catch( ClassNotFoundException ex ) { 
			name = StringDecoder.decode("") + oneRoute.getClassName();
		}
		catch( IllegalAccessException ex ) { 
			name = StringDecoder.decode("") + ex.getMessage(); 
		}
		catch( InstantiationException ex ) {
			name = StringDecoder.decode("") + ex.getMessage();
		}
		catch( Exception ex ) {
			name = StringDecoder.decode("") + ex.getMessage();
		}
		catch( Throwable ex ) {
			name = StringDecoder.decode("") + ex.getClass().getName() + StringDecoder.decode("") + ex.getMessage();
		}

		// Return an error page describing the failure
		LoggingFW.log( 40000, this, name );
		// Every failure ends in the same FileNotFound setup as an unknown route.
		RequestHelper errorRouter = new FileNotFound();
		errorRouter.setAuthorizationLevel( 0 );
		errorRouter.setWorker( dispatch );
		errorRouter.setRequest( request );
		errorRouter.setResponse( response );
		return errorRouter;
	}
	
	/**
	 * @return boolean
	 * @param route
	 */
	public boolean requiresAuth( String route ) {
		
		// Null or unknown routes give false; otherwise the route's visible flag decides.
		if ( route == null ) return false;
		ItemEntry oneRoute;
		if ( (oneRoute = routes.get( route ) ) == null ) return false;
		
		return oneRoute.isVisible();
	}
	
	public boolean isDebugMode() {
		// Read from the system properties on every call, so the mode can change while the
		// application runs.
		return System.getProperty( StringDecoder.decode(""), "" ).equalsIgnoreCase( StringDecoder.decode("") );
	}
	/**
	 * Constructor
	 */
	private ServletHelperRegistry() {
		super();
		loadRoutes();
	}
	
	public void register( ItemEntry attr ) {
		// Replaces any route with the same label and does not call PageDataService or PluginLoader
		// again.
		routes.put( attr.getLabel(), attr );
	}
}
