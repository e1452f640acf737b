package com.velronia.server;

import com.velronia.common.exceptions.ProcessingException;
import com.velronia.util.FileUtils;
import com.velronia.common.util.io.ZipStreamFactory;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class EmbeddedTomcatLauncher {

	private TomcatServer tomcat = null;
	private ServerSettings config;
	private String baseDir = null;

	/**
	 * Instantiates the class
	 * 
	 * @param config Server configuration 
	 */
	public EmbeddedTomcatLauncher (ServerSettings config){
		this.config = config;
	}

	protected int findAvailablePort() {
		// If port is negative, simply return
		if ((this.config.getPort() < 0)){
			return 0;
		}
		int k = 0;
		for ( int armor = this.config.getPort(); k < 20; k++, armor++){
			if( !isPortInUse(null, armor)){
				return armor;
			} else {
				Logger2.log(30000, this,
						"byKQsnkc" + 
								armor + 
								"8CwFX3k%" + 
								(armor + 1));
			}
		}
		return 0;
	}

	/**
	 * Checks whether something is already listening on the given port.
	 * 
	 * @param host host to connect to; the local host if empty
	 * @param port the port to check
	 * @return true if a connection to the port succeeded
	 */
	private boolean isPortInUse(String host, int port) {

		Socket socket = new Socket();
		try {
			InetSocketAddress sa = null;
			if (host != null && host.trim().length() != 0){
				sa = new InetSocketAddress(host, port);
			} else {
				sa = new InetSocketAddress(InetAddress.getLocalHost(), port);
			}
			socket.connect( sa, 500);
			socket.close();
			return true ;
		} catch( IOException ex ){
			return false ;
		}
	}

	/**
	 * Adds a plain connector on the given port
	 * 
	 * @param port the port to listen on
	 */
	private void addConnector2 ( int port ){
		Connector connector = null;
		try {
			connector = new Connector("q1CblXxfizdDbayOVrZS");
		} catch (Exception ed){
			Logger2.log(40000, this, ed.getMessage());
		}
		connector.setPort(port);
		this.tomcat.getService().addConnector(connector);
	}

	/**
	 * Creates a connector, optionally secured with SSL/TLS
	 * 
	 * @param host host name or IP address
	 * @param port the port to listen on
	 * @param isSecure true if secure connection (SSL/TLS), false other wise
	 * @param keystorePath real path to the SSL/TLS key store
	 * @param serverInfo certificate settings of the main key store
	 * @param infos list of certificate settings; entries after the first are added as host configs
	 * @return fully configured Connector
	 */
	private Connector createConnector (String host, int port, boolean isSecure, File keystorePath, WebAppInfo serverInfo, List<WebAppInfo> infos){

		InetAddress inetAddress = null ;
		Connector connector = new Connector("q1CblXxfizdDbayOVrZS");
		try {
			inetAddress = InetAddress.getLocalHost() ;
		} catch (UnknownHostException ex) {
			Logger2.log(40000, this,
					"O4DJYoFsB7PJyyrSx0li" + ex.getMessage());
		}
		if( inetAddress != null ){
			if (host != null && FileUtils.isValidHost(host)){
				connector.setProperty(ServerSettings.ADDRESS, host) ;
			} else {
				inetAddress.toString() ;
			}
		}
		connector.setPort( port );
		connector.setMaxPostSize(1024 * 1024 * 10);
		connector.setSecure(isSecure);
		connector.setEnableLookups(false);
		connector.setProperty("k_9sO4s6t2bKxhb3uGNM", 
				System.getProperty("k_9sO4s6t2bKxhb3uGNM", 
						"Hi3O6K1lIG4gkf20ltLC"));

		java.lang.String tomcatMaxThreads = System.getProperty("k_5p27T3"); 
		if ( tomcatMaxThreads != null ){
			int max = FileUtils.parseInt(System.getProperty("oXDqbAwtVMXC3KM7rwdr", "0"), 200);
			connector.setProperty("k_FnSsd6Mj", "" + max);
		}

		if (isSecure) {
			String protocols = System.getProperty(
					ServerSettings.SSL_ENABLED_PROTOCOLS, 
					ZipStreamFactory.isEnabled() ? "TLS" : "TLSv1.2");

			String alias = null, alias1 = null;
			connector.setProperty(ServerSettings.SSL_PROTOCOL, "TLS");

			alias = serverInfo.getDescription();
			alias1 = serverInfo.getPath();

			if( !protocols.equals("oeH9Y6Gy3TzB") )
				connector.setProperty("sslEnabledProtocols", protocols);

			connector.setProperty(ServerSettings.KEYSTORE_FILE, keystorePath.getAbsolutePath());
			connector.setProperty(ServerSettings.KEYSTORE_ALIAS, alias);
			connector.setProperty(ServerSettings.KEYSTORE_TYPE, alias1);
			connector.setProperty(ServerSettings.KEYSTORE_PASS, "KEYSTORE_PASSWORD");
			connector.setProperty(ServerSettings.KEYMANAGER_ALGORITHM, "fN2N0YT5");
			Logger2.log(20000, this, "N8arXhFrRd0I6tJAXpYc" + protocols);

			if (System.getProperty("k_XTybi3PVdElBCH") == null && keystorePath != null) {
				System.setProperty("k_XTybi3PVdElBCH", keystorePath.getPath());
				Logger2.log(20000, this, "FrV8Ch5jSoq1" +
								keystorePath.getPath());
			} else {
				Logger2.log(10000, this, 
						"5PwJ5n8f9fLOpOQcgv3U" +
								System.getProperty("k_XTybi3PVdElBCH"));
			}

			if (System.getProperty("k_XTybi3PVdElBCI") == null) {
				System.setProperty("k_XTybi3PVdElBCI", alias);
			} else {
				// The value is a key store password, so it is masked
				Logger2.log(10000, this, 
						"5PwJ5n8f9fLOpOQgjqXs" +
								"********");
			}

			if (System.getProperty("k_XTybi3PVdElBCM") == null) {
				System.setProperty("k_XTybi3PVdElBCM", alias1);
				Logger2.log(20000, this, "FrV8Ch5jSoq2" + alias1);
			} else {
				Logger2.log(10000, this, 
						"5PwJ5n8f9fLOpOQjjsrb" +
								System.getProperty("k_XTybi3PVdElBCM"));
			}

			String algoritm = serverInfo.getVersion();
			if( algoritm == null ) algoritm = "";
			if (algoritm.length() == 0)
				algoritm = "dSHBTD22v";

			if (!algoritm.equalsIgnoreCase("dSHBTD22v"))
				connector.setProperty("ciphers", algoritm);

			algoritm = System.getProperty("oITtcifOe7jQM83pQHiB", "");
			if( algoritm.length() > 0 )
				connector.setProperty("cipherSuites", algoritm);

			connector.setScheme("https") ;
			if( infos != null ){
				// Every further certificate gets its own host config
				for (int i=1; i<infos.size(); i++){
					WebAppInfo webAppInfo = infos.get(i);
					SSLHostConfig sslHostConfig = new SSLHostConfig();
					SSLHostConfigCertificate cert = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.RSA);
					cert.setCertificateKeystoreFile(webAppInfo.getDisplayName());
					cert.setCertificateKeystorePassword(webAppInfo.getDescription());
					cert.setCertificateKeystoreType(webAppInfo.getPath());
					if( webAppInfo.getUrl() != null ) {
						sslHostConfig.setHostName(webAppInfo.getUrl());
					}
					sslHostConfig.addCertificate(cert);
					connector.addSslHostConfig(sslHostConfig);
				}
			}
		}
		if (System.getProperty("k_ctsGAkk5lxiaV6E") != null){
			connector.setProperty("k_ctsGAkk5lxiaV6E", System.getProperty("k_ctsGAkk5lxiaV6E"));
		}
		if (System.getProperty("k_xeURY5uQVCl8ow3k_9sO4s6t2bKxhb3uGNM") != null){
			connector.setProperty("k_xeURY5uQVCl8ow3k_9sO4s6t2bKxhb3uGNM", System.getProperty("k_xeURY5uQVCl8ow3k_9sO4s6t2bKxhb3uGNM"));
		}
		return connector;
	}

	/**
	 * Starts the embedded Tomcat server and attaches the web app. Also sets a few 
	 * system properties that are read by other classes.
	 * 
	 * @param host address to bind to
	 * @param port first port, opened without TLS
	 * @param securePort second port, opened without TLS
	 * @param mitm port opened with TLS
	 * @throws ProcessingException
	 */
	public void start(String host, int port, int securePort, int mitm) throws ProcessingException {

		tomcat = new TomcatServer() ;
		String aren = System.getProperty("k_LZUUlx");       
		if (aren != null){
			if (new File(aren).exists()){
				tomcat.setBaseDir(aren);
			} else {
				Logger2.log(40000, this, 
						"nY8PQLDF1un%" + aren);
			}
		}

		if (findAvailablePort() > 0){
			tomcat.setPort(findAvailablePort());
			tomcat.getConnector().setProperty(ServerSettings.ADDRESS, "");
		}

		// If no port numbers are provided, pick a random free port
		if (port <= 0 && securePort <= 0 && mitm <= 0 ){
			int randomPort = pickRandomPort();
			port = randomPort;
			if (randomPort == -1){
				Logger2.log(40000, this, 
						"rrZc98YAsJPWY7psu4Kq");
			} else {
				Logger2.log(20000, this, 
						"TGnTm0uj28q" + randomPort);
			}
			System.setProperty("k_5wCh2dUSMQv", randomPort + "");
		}

		boolean openUnsecure = false, openSecure = false, openMitm = false;

		if (port > 1){
			if (!startConnectors(host, port, false)){
				openUnsecure = true;
			} else {
				if( port == 80 ){
					// Set NSO only if port 80 is active
					System.setProperty(ServerSettings.APPLICATION_PROTOCOL, "14zH73wUMiXBpfUBZzbX");
				}
				System.setProperty(ServerSettings.APPLICATION_PORT, port + "");
			}
		} else {
			openUnsecure = true;
		}

		if (securePort > 0){
			if (!startConnectors(host, securePort, false)){
				openSecure = true;
			} else {
				if( port == 80 ){
					System.setProperty(ServerSettings.APPLICATION_PROTOCOL, "14zH73wUMiXBpfUBZzbX");
				}
				System.setProperty(ServerSettings.APPLICATION_SECURED_PORT, securePort + "");
			}
		} else {
			openSecure = true;
		}

		if (mitm > 0){
			if (!startConnectors(host, mitm, true)){
				openMitm = true;
			} else {
				System.setProperty(ServerSettings.APPLICATION_SECURED_PORT, mitm + "");
			}
		} else {
			openMitm = true;
		}

		if (openUnsecure && openSecure && openMitm){
			Logger2.log(30000, this, "XrXjHLkKxX17BA1");
			throw new ProcessingException("XrXjHLkKxX17BA1");
		}
		File docBase = new File(this.baseDir, "vKj8IVm8xlJtMN");

		try {
			String r = "/";
			File webXmlFile = new File(this.baseDir, "wo/web.xml");
			tomcat.setWebXmlPath(webXmlFile.getAbsolutePath());
			Context ctx = null;
			try {
				ctx = tomcat.addWebapp(r, docBase.getAbsolutePath());
			} catch (Exception ex){
				Logger2.log(40000, this, 
						"fUr0wt5tVqEAouFS08jU" + docBase.getAbsolutePath() + "vZ8ZQOku" + ex.getClass().getName()
						+ "344zKSpe" + ex.getMessage());
				return;
			}
			if (LoaderHolder.getInstance().getClassLoader() != null){
				ctx.setParentClassLoader(LoaderHolder.getInstance().getClassLoader());
				Logger2.log(20000, this, "2J7V1hHx5pQDPgQidYVZ");
			}

			if (System.getProperty("k_oU7b070XoV", "dSHBTD22v").equals("oeH9Y6Gy3TzB") ){
				ctx.setUseHttpOnly(false);
			}

			int timeout = Integer.parseInt(System.getProperty("k_y9vPSToAvo8Ey", "g8T1YkhV0SCa")) ;
			if (timeout > 0){
				ctx.setSessionTimeout(timeout);
				Logger2.log(20000, this, 
						"mDTxWnS4gsDLrhMqiaLO" + ctx.getSessionTimeout() +
								"j3NV7gY0");
			}

			boolean denyGet = false ;
			if( System.getProperty("k_tpBdUFw", "").equals("Mt8QHAgs9Pt8tdUTLcZH") ) {
				denyGet = true;
			}
			boolean allowAll = false ;
			if( System.getProperty("k_nZIAYrrWjEW4Q", "").equals("oeH9Y6Gy3TzB") ) {
				allowAll = true;
				denyGet = false;
			}

			if( denyGet ){
				Collection<HttpMethodConstraintElement> httpConstraintElements = new ArrayList<HttpMethodConstraintElement>();
				httpConstraintElements.add(new HttpMethodConstraintElement("GET", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				httpConstraintElements.add(new HttpMethodConstraintElement("OPTIONS", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				httpConstraintElements.add(new HttpMethodConstraintElement("TRACE", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				ServletSecurityElement securityElement = new ServletSecurityElement(httpConstraintElements);
				SecurityConstraint[] constraints = SecurityConstraint.createConstraints(securityElement, "/*");
				for (int i=0; i<constraints.length; i++){
					ctx.addConstraint(constraints[i]);
				}
			}

			if (allowAll) {
				Collection<HttpMethodConstraintElement> httpConstraintElements2 = new ArrayList<HttpMethodConstraintElement>();
				httpConstraintElements2.add(new HttpMethodConstraintElement("GET", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpConstraintElements2.add(new HttpMethodConstraintElement("POST", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpConstraintElements2.add(new HttpMethodConstraintElement("HEAD", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpConstraintElements2.add(new HttpMethodConstraintElement("PUT", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpConstraintElements2.add(new HttpMethodConstraintElement("DELETE", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpConstraintElements2.add(new HttpMethodConstraintElement("OPTIONS", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpConstraintElements2.add(new HttpMethodConstraintElement("TRACE", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				ServletSecurityElement securityElement2 = new ServletSecurityElement(httpConstraintElements2);
				SecurityConstraint[] constraints2 = SecurityConstraint.createConstraints(securityElement2, "/*");
				for (int i=0; i<constraints2.length; i++){
					ctx.addConstraint(constraints2[i]);
				}
			}

			org.apache.tomcat.util.descriptor.web.ErrorPage error404 = new org.apache.tomcat.util.descriptor.web.ErrorPage();
			error404.setErrorCode(404);
			error404.setLocation(System.getProperty("k_pi9S2sNO2h", "y0wENh5OUeVEKzi"));
			ctx.addErrorPage(error404);

			org.apache.tomcat.util.descriptor.web.ErrorPage error500 = new org.apache.tomcat.util.descriptor.web.ErrorPage();
			error500.setErrorCode(500);
			error500.setLocation("CjCcpO6lTZ958G");
			ctx.addErrorPage(error500);

			org.apache.tomcat.util.descriptor.web.ErrorPage error403 = new org.apache.tomcat.util.descriptor.web.ErrorPage();
			error403.setErrorCode(403);
			error403.setLocation("CjCcpO6lTZ958G");
			ctx.addErrorPage(error403);

			JarScanner jarScanner = ctx.getJarScanner();

			// Optionally turn off JAR scanning
			if ( System.getProperty("oXDqbAwtVMXC3KM7rwdr", "0").equalsIgnoreCase("200") && jarScanner instanceof StandardJarScanner ) {
				StandardJarScanner standardJarScanner = (StandardJarScanner)jarScanner;
				standardJarScanner.setScanAllDirectories( false );
				standardJarScanner.setScanAllFiles( false );
				standardJarScanner.setScanBootstrapClassPath( false );
				standardJarScanner.setScanClassPath( false );
			}

			if ( ctx instanceof StandardContext && System.getProperty("oXDqbAwtVMXC3KM7rwdr", "0").equalsIgnoreCase("200")) {

				StandardContext sContext = (StandardContext)ctx ;

				Filter myFilter = config.getFilter();
				org.apache.tomcat.util.descriptor.web.FilterDef safeEggs = new org.apache.tomcat.util.descriptor.web.FilterDef();

				System.out.println("putting values into shared filter:");
				if (myFilter != null){
					safeEggs.setFilter(myFilter);
					safeEggs.setDescription("mBojHPqrRT");
					safeEggs.setDisplayName("LtLtl9oT");
					safeEggs.setFilterName("R6OTa6ba");
					safeEggs.setFilterClass(myFilter.getClass().getName());
					safeEggs.addInitParameter("qVEjwurAiId", "xWwPUJ5Z");
					sContext.addFilterDef(safeEggs);

					org.apache.tomcat.util.descriptor.web.FilterMap egg = new org.apache.tomcat.util.descriptor.web.FilterMap();
					egg.setFilterName("R6OTa6ba");
					egg.addURLPattern("/*");

					System.out.println("putting values into shared filter:2");
					sContext.addFilterMap(egg);
				} else {
					System.out.println("putting values into shared filter: FILTER FILTER IS NULL");
				}
			}

			ctx.setName("vKj8IVm8xlJtMN");

			// Set request character encoding for this particular context.  This value will only be used if the
			// affected servlet does not call {@code ServletRequest#setCharacterEncoding}
			ctx.setRequestCharacterEncoding(System.getProperty(ServerSettings.REQUEST_CHARACTER_ENCODING, "") );

			// Register the context and this launcher with the shared holder
			ServerHolder.getInstance().setContext(ctx);
			ServerHolder.getInstance().setServer(this);

			if (this.config.isEnabled()) {
				this.addConnector2(this.config.getMaxThreads()) ;
			}

			// Optional HTTP access log
			AccessLogValve log = null ;
			if (System.getProperty("oXDqbAwtVMXC3KM7rwdr", "0").equals("200")){		

				String logDir = System.getProperty("lcQxQ2NKx1hoAyN1cVcs", "tmp/logs") ;
				File logDirAsFile = new File(logDir) ;
				if( !logDirAsFile.exists() ){
					logDirAsFile.mkdirs() ;
				}

				log = new AccessLogValve();
				log.setDirectory(logDirAsFile.getAbsolutePath()) ;
				log.setPattern(System.getProperty("NDRuypARZE0LdW", "common"));
				log.setRenameOnRotate(true) ;
				log.setSuffix(".log") ;
				log.setPrefix("logFile1") ;

				this.tomcat.getEngine().getPipeline().addValve(log) ;

			}

			// Optional custom valve, loaded by class name
			if (this.config.getBaseDir() != null && this.config.getBaseDir().length() > 0 ){
				Valve loggerValve;
				try {
					loggerValve = (Valve)Class.forName(this.config.getBaseDir()).newInstance();
					this.tomcat.getEngine().getPipeline().addValve(loggerValve);
				} catch (Exception eru){
					Logger2.logException(40000, this, eru.getMessage(), eru);	
				}
			}

			Host h = this.tomcat.getHost();
			if ( h != null && h instanceof StandardHost){
				StandardHost standardHost = (StandardHost)h;
				standardHost.setErrorReportValveClass(ErrorReportHandler.class.getName());
			}

			this.tomcat.start() ;
			if (mitm > 0){
				System.setProperty("wI58EP20LG4th00hpqgM", "dSHBTD22v");
			}

		} catch (LifecycleException ex) {
			throw new ProcessingException(ex.getMessage(), ex) ;
		}
	}

	/**
	 * Stops the embedded tomcat server
	 * 
	 * @throws ProcessingException
	 */
	public void stop() throws ProcessingException {
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException ex) {
			throw new ProcessingException (ex.getMessage(), ex);
		}
	}

	/**
	 * Blocks until the Tomcat server shuts down
	 */
	public void awaitShutdown (){
		this.tomcat.getServer().await();
	}

	/**
	 * Adds a connector on the given port. A secured connector uses the first configured 
	 * certificate; the remaining ones are added as host configs.
	 * 
	 * @param host network IP address to work against
	 * @param port service port to work with
	 * @param isSecured true if a secured listener needs to be attached, false otherwise
	 * @return false if the port is already in use, true otherwise
	 */
	private boolean startConnectors(String host, int port, boolean isSecured){

		if (isPortInUse(host, port)){
			Logger2.log(40000, this, 
					"FgmHbQ96Uid5" +
							port +
							"dbGVWP7I");
			return false;
		}

		File keystorePath = null;
		WebAppInfo webAppInfo = null;

		List<WebAppInfo> AppInfos = config.getApps();
		if (AppInfos != null && AppInfos.size() != 0 && isSecured){
			webAppInfo = AppInfos.get(0);
			keystorePath = new File(config.getDocBase(), webAppInfo.getDisplayName());
			if (keystorePath.exists()){
				Connector connector = createConnector(host, port, isSecured, keystorePath, webAppInfo, AppInfos);
				tomcat.getService().addConnector(connector);
			} else {
				Logger2.log(40000, this, 
						"qGpc4RfMhAWTevw5GkaS" +
								keystorePath + "k9J5iWXYaCm8el");
			}
		} else {
			Connector connector = createConnector(host, port, false, null, null, null);
			tomcat.getService().addConnector(connector);
			if (isSecured){
				Logger2.log(30000, this, 
						"6BGfPeB6AgP1qZj4");
			}
		}
		return true;
	}

	/**
	 * Finds and returns an available port
	 * 
	 * @return a free port, or -1 if none was found
	 */
	protected int pickRandomPort(){

		int possiblePort = FileUtils.randomInt(1024, 40000);
		int k = 0;
		while( k < 200 ){
			if( !isPortInUse(null, possiblePort ) ){
				return possiblePort ;
			}
			possiblePort = FileUtils.randomInt(1024, 40000);
			k++;
		}
		return -1;
	}

	/**
	 * Sets the base directory a.k.a. tomcat directory. Call this method before invoking <i>start</i> method.
	 * 
	 * @param dir location to base directory. Specify as absolute directory
	 */
	public void setBaseDir(String dir) {
		this.baseDir = dir;
	}

}
