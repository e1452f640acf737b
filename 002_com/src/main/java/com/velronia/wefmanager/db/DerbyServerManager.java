/*
 * Starts an embedded Derby network server and the client connection pool once per process and
 * records whether the database directory was new. getInstance builds the single instance on its
 * first call, and the constructor then creates the directory if absent, sets system properties,
 * starts the server, loads a driver class and creates the pool. The port is read from a system
 * property with a default when the class loads. setSessionAttributes copies connection details,
 * including the port text, into an HTTP session.
 */
package com.velronia.wefmanager.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.derby.drda.NetworkServerControl;

import unnamed.StringDecoder;

public class DerbyServerManager {
	private static final String emptyValue = "";
	private static DerbyServerManager instance = null;
	private NetworkServerControl server;
	private boolean newInstall = false;
	private static final String blankText = "";
	private static final String portText;
	/**
	 * Parsed during class initialization, so a non-numeric property value makes the class fail to
	 * load.
	 */
	private static final int serverPort = Integer.parseInt(System.getProperty (StringDecoder.decode(""), StringDecoder.decode("")));

	static {
		// This block runs after serverPort's initializer because it comes later in the source, so
		// the port is already set.
		portText = new StringBuilder(StringDecoder.decode("")).append(serverPort).append(StringDecoder.decode("")).toString();
	}

	public static DerbyServerManager getInstance () {
		if (instance == null) 
			instance = new DerbyServerManager();
		return instance;
	}		
	
	/**
	 * Starts the server, waits half a second, then pings it. The method returns true only if the
	 * ping succeeds, and start and ping failures are logged rather than thrown.
	 */
	private boolean startServer () {
		try {
			server = new NetworkServerControl ();
			server.start (null);
		} catch (Exception ex) {
			LoggingFW.log (40000, this, StringDecoder.decode("")+ex.getMessage(), ex);
		}
		
		// Test if server is accepting connections
		try {
			Thread.sleep(500);
        } catch (InterruptedException ignore) {}
		try {
            server.ping ();
            LoggingFW.log (20000, this, StringDecoder.decode(""));
            return true;
        } catch (Exception e)  {
             LoggingFW.log (40000, this, StringDecoder.decode("")+e.getMessage());
        }
		return false;
	}
	
	public void setSessionAttributes (HttpServletRequest request) {
		request.getSession().setAttribute (StringDecoder.decode(""), "");
		request.getSession().setAttribute (StringDecoder.decode(""), portText);
		request.getSession().setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
		request.getSession().setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
	}
		
	private DerbyServerManager () {
		initialize ();
	}
	
	public void checkConnection () {
 	   try {
       	 DriverManager.getConnection (emptyValue);
        } catch (SQLException e)  {
            	  LoggingFW.log (20000, this, e.getMessage());       	  
        }		
	}
	// Returns true if the Derby directory did not exist at startup.
	public boolean getNewInstall () {
		return newInstall;
	}

	// Create Derby Server and Client Connection Pool
	private void initialize () {
		// Whether this directory already existed decides newInstall, so the check must come before
		// anything creates it.
		File file = new File (StringDecoder.decode(""));
		if (file.exists() == false) {
			newInstall = true;
			file.mkdir();
		}
		// Both properties are set before startServer so the server sees them when it starts.
		System.setProperty(StringDecoder.decode(""), file.getAbsolutePath());		
		System.setProperty(StringDecoder.decode(""),""+serverPort);
			
		try {
			startServer();
			Class.forName(blankText).newInstance();
			ConnectionPool.createPool(portText, StringDecoder.decode(""), StringDecoder.decode(""), "", 3, 1, StringDecoder.decode("")); 
		} catch (Exception e) {
			LoggingFW.log (40000, this, StringDecoder.decode("")+e.getMessage(), e);
		}		
	}

	// Sets newInstall
	public void setNewInstall (boolean newInstall) {
		this.newInstall = newInstall;
	}

}
