/*
 * Lazily creates one DerbyServerManager. Its private constructor prepares a data directory, sets
 * two system properties and creates the connection pool around the server start. Whether the
 * directory had to be created is kept as freshlyCreated, which DataImporter reads to decide on the
 * journal import. The server URL, built from a port read once at class load, can also be published
 * into HTTP sessions.
 */
package com.velronia.wefmanager.db;

import com.velronia.logging.Logger2;
import com.velronia.pool.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.derby.drda.NetworkServerControl;

import unnamed.StringDecoder;

/**
 * 
 * Starts the Apache Derby Network Server and sets up the connection pool.
 */
public class DerbyServerManager {
	
	private NetworkServerControl server = null;
	/**
	 * Read from a system property, with a decoded default, when the class is initialised; a
	 * non-numeric value throws NumberFormatException and the class fails to initialise.
	 */
	private static final int port = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));	 
	private static final String serverUrl = StringDecoder.decode("") + port + StringDecoder.decode("");
	private static final String defaultUser = "";
	private static final String defaultPassword = "";
	private static DerbyServerManager instance = null;
	/**
	 * True only when initialize had to create the data directory, unless setFreshlyCreated
	 * overrides it.
	 */
	private boolean freshlyCreated = false;
	
	public void setFreshlyCreated(boolean value){
		this.freshlyCreated = value;
	}
	
	private boolean startServer(){

		try {
			// If construction or start fails, the error is logged and execution goes on; a null
			// server then makes ping throw, which returns false below.
			server = new NetworkServerControl();	
			server.start(null);
		} catch (Exception e) {
			Logger2.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e); //$NON-NLS-1$			
		}

		try {
			// Gives the server half a second to come up before ping checks that it answers.
			Thread.sleep(500);			
		} catch (InterruptedException e) {
		}
		 
		try {
			server.ping();
			Logger2.log(20000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return true;
		} catch (Exception e) {
			Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
			return false;
		}
	}
	 
	public static DerbyServerManager getInstance(){
		if (instance == null){
			instance = new DerbyServerManager();
		}
		return instance;
	}
	
	private void initialize(){

        final File dir;
		dir = new File(StringDecoder.decode("")); //$NON-NLS-1$
		// A directory that is absent at first use marks the database as new; an existing one
		// leaves freshlyCreated false.
		if (!dir.exists()) {
			freshlyCreated = true;
			dir.mkdir();			
		}
		
		// Both properties are set before startServer so that they are in place when the server
		// starts.
		System.setProperty(StringDecoder.decode(""), dir.getAbsolutePath()); //$NON-NLS-1$
		System.setProperty(StringDecoder.decode(""), String.valueOf(port)); //$NON-NLS-1$		
		
		try{
			startServer();
			
			// Loads and instantiates a driver class by name before the pool is built; a failure in
			// either step is logged at 40000 and not rethrown.
			Class.forName("").newInstance(); //$NON-NLS-1$
			ConnectionPool.create(serverUrl, StringDecoder.decode(""), StringDecoder.decode(""), "", 3, 1, StringDecoder.decode("")); //$NON-NLS-1$
	
		} catch (Exception e){
			Logger2.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e); //$NON-NLS-1$
		}		
	}

	public void testConnection() {
		try {
			DriverManager.getConnection(""); //$NON-NLS-1$
		} catch (SQLException e) {
			Logger2.log(20000, this, e.getMessage());
		}		
	}
	
	public boolean isFreshlyCreated(){
		return this.freshlyCreated;
	}
	
	private DerbyServerManager(){
		this.initialize();
	}
	
	public void publishSessionAttributes(HttpServletRequest req) {
		// getSession creates a session if the request has none, so each call leaves the four
		// attributes, the server URL among them, on a session.
		req.getSession().setAttribute(StringDecoder.decode(""), ""); //$NON-NLS-1$
		req.getSession().setAttribute(StringDecoder.decode(""), serverUrl); //$NON-NLS-1$
		req.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
		req.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));		 //$NON-NLS-1$
	}
 }
