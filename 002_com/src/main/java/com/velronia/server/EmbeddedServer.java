/*
 * Embeds a Tomcat container and wires it up. start builds the Tomcat instance and chooses ports,
 * then adds up to three connectors through addConnector2, which probes each port and delegates to
 * createConnector. It then registers one web application context, applies security constraints,
 * error pages, an optional filter, access logging and valves, publishes the context and this
 * server through ServerContextHolder, and starts Tomcat. isPortInUse does all port probing, and
 * findFreePort and getPreferredPort reuse it. Many settings are read from JVM system properties,
 * and start writes the chosen ports back into system properties.
 */
package com.velronia.server;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.zip.ZipConfig;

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
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

import unnamed.StringDecoder;

public class EmbeddedServer
{
	/**
	 * Supplies the preferred port, the URL mappings used as certificate entries, the filter, the
	 * keystore folder, the extra port and the valve class name that start and addConnector2 read.
	 */
	private ServerConfig config;
	/**
	 * While null, new File(appDir, name) resolves the name against the working directory.
	 */
	private String appDir = null;
	/**
	 * Created only by start, so stop and await2 must not be called before start.
	 */
	private ContextCreatingTomcat tomcat = null;

	/**
	 * Creates a Tomcat connector
	 */
	@SuppressWarnings("deprecation")
	private Connector createConnector(String addr, int port, boolean isSecure,
										File keystoreFile, UrlMapping defaultMapping,
										List<UrlMapping> otherMappings) {
		// Builds one connector from system properties and, for a secure connector, from the
		// mappings: the first mapping configures the connector itself, and the later ones become
		// extra SSL host configs. The connector is returned unattached, and addConnector2 adds it
		// to the service.
		InetAddress ip = null;
		Connector connector = new Connector(StringDecoder.decode(""));
		try {
			// If the local host cannot be resolved, ip stays null and the bind-address property
			// below is never set, so the connector keeps its default binding.
			ip = InetAddress.getLocalHost();
		} catch (UnknownHostException ignore) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ignore.getMessage());
		}

		if(ip!=null) {
			// Only a literal IP address is applied as the bind address; a host name or null leaves
			// the default binding in place.
			if(addr != null && FileUtil2.isIpAddress(addr)) {
				connector.setProperty(StringDecoder.decode(""), addr);
			} else {
				addr = ip.toString();
			}
		}
		connector.setPort(port);
		// 10 * 1024 * 1024 = 10,485,760 bytes is the largest POST body the connector accepts.
		connector.setMaxPostSize(10*1024*1024);
		connector.setSecure(isSecure);
		connector.setEnableLookups(false);
		connector.setProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if(System.getProperty(StringDecoder.decode("")) != null) {
			// The property is read again with a decoded default, and 200 is passed to
			// parseIntOrDefault as the fallback number.
			int maxConnections = FileUtil2.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 200);
			connector.setProperty(StringDecoder.decode(""), ""+maxConnections);
		}
		// This branch dereferences defaultMapping and keystoreFile, so callers pass isSecure as
		// true only together with a mapping and an existing keystore file, as addConnector2 does.
		if(isSecure) {
			String provider   =  System.getProperty("", ZipConfig.isNonStandardRuntime() ? StringDecoder.decode("") : StringDecoder.decode(""));
			String file      =  defaultMapping.getPath();
			String ksPass = defaultMapping.getMessage();
			String algorithm = "TLS";

			connector.setProperty(StringDecoder.decode(""), algorithm);
			// The provider property is set only when the value differs from a decoded sentinel.
			if(!provider.equals(StringDecoder.decode("")) ) {
			  connector.setProperty(StringDecoder.decode(""), provider);
			}
			connector.setProperty(StringDecoder.decode(""), keystoreFile.getAbsolutePath());
			connector.setProperty(StringDecoder.decode(""), file);
			connector.setProperty(StringDecoder.decode(""), ksPass);
			connector.setProperty(StringDecoder.decode(""), "");
			connector.setProperty(StringDecoder.decode(""),  StringDecoder.decode(""));
			LoggingFW.log(20000, this, StringDecoder.decode("")+provider);

			// An existing system property wins over this connector's keystore, so in one JVM the
			// first secure connector that sets it fixes the value for later ones.
			if(System.getProperty(StringDecoder.decode(""))==null && keystoreFile != null) {
				System.setProperty(StringDecoder.decode(""), keystoreFile.getPath());
				LoggingFW.log(20000, this, StringDecoder.decode("")+keystoreFile.getPath());
			}
			else {
				LoggingFW.log(10000, this, StringDecoder.decode("")+System.getProperty(StringDecoder.decode("")));
			}

			// The same first-wins rule applies: the mapping's path value is stored only if the
			// property is still unset.
			if(System.getProperty(StringDecoder.decode("")) ==null ) {
				System.setProperty(StringDecoder.decode(""), file);
			}
			else {
				// The existing value is a password and is not written to the log
				LoggingFW.log(10000, this, StringDecoder.decode(""));
			}

			// The message value is also written once, only while the property is unset.
			if(System.getProperty(StringDecoder.decode("")) ==null ) {
				System.setProperty(StringDecoder.decode(""), ksPass);
				LoggingFW.log(20000, this, StringDecoder.decode("")+ksPass);
			}
			else {
				LoggingFW.log(10000, this, StringDecoder.decode("")+System.getProperty(StringDecoder.decode("")));
			}

			// Use the mapping's description, if any
			String description = defaultMapping.getDescription();
			if(description == null) {
				description = "";
			}
			// A null or empty description is replaced by a decoded default before the sentinel
			// check below.
			if(description.length() == 0) {
				description = StringDecoder.decode("");
				description = StringDecoder.decode("");
				description = StringDecoder.decode("");
			}
			// The property is left unset when the description equals the decoded sentinel,
			// ignoring case.
			if(!description.equalsIgnoreCase(StringDecoder.decode(""))) {
				connector.setProperty(StringDecoder.decode(""), description);
			}

			// Allow the end user to override this setting
			description = System.getProperty(StringDecoder.decode(""), "");
			// A non-empty system property replaces whatever the mapping supplied for the same
			// connector property.
			if(description.length() > 0) {
				connector.setProperty(StringDecoder.decode(""), description);
			}

			connector.setScheme(StringDecoder.decode(""));
			
			// For additional certificates
			if(otherMappings != null) {
				// The loop starts at index 1 because entry 0 already configured the connector
				// above. With three mappings, entries 1 and 2 each become an RSA SSLHostConfig
				// using label as keystore file, path as password and message as keystore type;
				// unlike entry 0, the label is not resolved against the context path.
				for(int i=1; i<otherMappings.size(); i++) {
					UrlMapping m = otherMappings.get(i);
					SSLHostConfig sslHost = new SSLHostConfig();
					SSLHostConfigCertificate cert = new SSLHostConfigCertificate(sslHost, SSLHostConfigCertificate.Type.RSA);
					cert.setCertificateKeystoreFile(m.getLabel());
					cert.setCertificateKeystorePassword(m.getPath());
					cert.setCertificateKeystoreType(m.getMessage());
					// Without a title the SSL host config keeps Tomcat's default host name.
					if(m.getTitle() != null) {
						sslHost.setHostName(m.getTitle());
					}
					sslHost.addCertificate(cert);
					connector.addSslHostConfig(sslHost);
				}
			}
			
		}

		// These two optional properties are applied to plain and secure connectors alike.
		if(System.getProperty(StringDecoder.decode("")) != null) {
		  connector.setProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
		}
		if(System.getProperty(StringDecoder.decode("")) != null) {
		  connector.setProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
		}
		return connector;
	}

  /** Overrides the default root directory for the web application */
  public void setAppDir(String dir) { this.appDir = dir; }

  public void stop()
  throws VelroniaException
  {
    // Stop is followed by destroy, so the same Tomcat instance cannot be started again; start
    // builds a new one. Lifecycle failures are rethrown as VelroniaException.
    try {
      tomcat.stop();
      tomcat.destroy();
    } catch (LifecycleException ex) {
      throw new VelroniaException(ex.getMessage(), ex);
    }
  }

  public EmbeddedServer(ServerConfig serverConfig)
  {
    config = serverConfig;
  }

  /**
   * Try to connect to the port, if you can, then we know, the port is currently in use
   *
   * @param addr The local address to check
   * @param port The port to check
   * @return true if the port is currently in use, false otherwise
   */
  private boolean isPortInUse(String addr, int port)
  {
    // A successful connect within 500 ms means something is listening. Any IOException, including
    // refusal, timeout or an unresolvable address, is reported as "not in use", so an unreachable
    // host looks free.
    try {
      Socket socket = new Socket();
      InetSocketAddress socketAddress = null;
      // A null or blank address is probed on the local host's address.
      if(addr==null || addr.trim().length()==0) {
        socketAddress = new InetSocketAddress(InetAddress.getLocalHost(), port);
      }
      else {
        socketAddress = new InetSocketAddress(addr, port);
      }
      socket.connect(socketAddress, 500);
      socket.close();
      return true;
    } catch (IOException ignoreIt) {
      return false;
    }
  }

  /**
   * An auxiliary method used to find a 'free' port
   * that can be used by the embedded server.
   *
   * @return -1 if a free port is not found
   */
  protected int findFreePort()
  {
    // Draws random candidates between 1024 and 40000 and returns the first one no listener answers
    // on. After 200 occupied draws it gives up with -1. A port reported free can still be taken
    // before Tomcat binds it.
    int iStart = 1024;
    int iEnd   = 40000;
    int tries = 0, freePort = -1;
    while(tries < 200) {
      freePort = FileUtils.randomInt(iStart, iEnd);
      if(isPortInUse(null, freePort)) {
        tries++;
      }
      else {
        return freePort;
      }
    }
    return -1;
  }

  /**
   * Loads the Tomcat servlet container, points it to the specified directory,
   * and starts it on a port that will be automatically selected, if its 'current' value
   * is not set yet, or if the port specified by the current value can not be bound to.
   *
   * @param set8080      Set HTTP port
   * @param set8180      Set the secondary (alternative) HTTP port
   * @param set8543      Set the secure port
   * @param localAddress IP address to which to bind
   */
  public void start(String localAddress, int set8080, int set8180, int set8543)
  throws VelroniaException
  {
	  // Each call creates a fresh Tomcat, replacing any earlier instance held in the field.
	  tomcat = new ContextCreatingTomcat();
	  String baseDir = System.getProperty(StringDecoder.decode(""));
	  // The base directory is applied only if the path exists; otherwise the problem is logged and
	  // Tomcat keeps its own default.
	  if(baseDir != null){
		  File f = new File(baseDir);
		  if(f.exists()){
			  tomcat.setBaseDir(baseDir);
		  } else {
			  LoggingFW.log(40000, this, StringDecoder.decode("")+baseDir);
		  }
	  }
	  
	  // getPreferredPort probes ports each time it is called; a positive result becomes the
	  // default connector's port.
	  if(getPreferredPort() > 0){
		  tomcat.setPort(getPreferredPort());
		  tomcat.getConnector().setProperty(StringDecoder.decode(""), "");
	  }
	  // A random free port is chosen only when none of the three ports was given, and it is
	  // published as a system property even when it is -1.
	  if(set8080 <= 0 && set8180 <= 0 && set8543 <= 0) {
		  set8080 = findFreePort();
		  if(set8080 == -1){
			  LoggingFW.log(40000, this, StringDecoder.decode(""));
		  }
		  else {
			  LoggingFW.log(20000, this, StringDecoder.decode("")+set8080);
		  }
		  System.setProperty(StringDecoder.decode(""), ""+set8080);
	  }

	  // Bit 1 marks the HTTP port, 2 the alternate port and 4 the secure port, each set when the
	  // port was not given or its connector was not added. For example, HTTP 8080 added with the
	  // other two ports 0 gives 2|4 = 6, and start continues.
	  int startErrorCode = 0;

	  // The test is > 1, so port 1 and a -1 from findFreePort both count as not given.
	  if(set8080 > 1){
		  if(!addConnector2(localAddress, set8080, false) ) {
			  startErrorCode |= 0x0001;
		  }
		  else{
			  if(set8080 == 80){
				  System.setProperty("", StringDecoder.decode(""));
			  }
			  System.setProperty(StringDecoder.decode(""), ""+set8080);
		  }
	  }
	  else {
		  startErrorCode |= 0x001;
	  }

	  if(set8180 > 0) {
		  if(!addConnector2(localAddress, set8180, false)) {
			  startErrorCode |= 0x0002;
		  }
		  else{
			  if(set8080 == 80){
				  System.setProperty("", StringDecoder.decode(""));
			  }
			  System.setProperty(StringDecoder.decode(""), ""+set8180);
		  }
	  }
	  else {
		  startErrorCode |= 0x002;
	  }

	  if(set8543 > 0){
		  if(!addConnector2(localAddress, set8543, true)){
			  startErrorCode |= 0x0004;
		  }
		  else{
			  System.setProperty(StringDecoder.decode(""), ""+set8543);
		  }
	  }
	  else {
		  startErrorCode |= 0x0004;
	  }

	  // 7 means all three bits are set: no connector from the three ports was added, so start
	  // fails.
	  if(startErrorCode == 7) {
		  LoggingFW.log(30000, this, StringDecoder.decode(""));
		  throw new VelroniaException(StringDecoder.decode(""));
	  }

	  // File to the deployment descriptor
	  File f = new File(appDir, StringDecoder.decode(""));
	  try {
		  // File to the servlet XML
		  File webXml = new File(appDir, StringDecoder.decode(""));
		  tomcat.setWebXmlPath(webXml.getAbsolutePath());

		  Context ctx = null;
		  try {
			  // The empty context path registers the application as the root context. On failure
			  // the error is logged and start returns without starting Tomcat and without
			  // throwing.
			  ctx = tomcat.addWebapp("", f.getAbsolutePath());
		  } catch(Exception e){
			  LoggingFW.log(40000, this, StringDecoder.decode("")+f.getAbsolutePath()+StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage());
			  return;
		  }

		  // When the holder supplies a class loader, it becomes the web application's parent class
		  // loader.
		  if(ClassLoaderHolder.getInstance().getClassLoader() != null) {
			  ctx.setParentClassLoader(ClassLoaderHolder.getInstance().getClassLoader());
			  LoggingFW.log(20000, this, StringDecoder.decode(""));
		  }

		  // Optionally turn off HttpOnly session cookies
    String tmp = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if(tmp.equals(StringDecoder.decode(""))) {
			ctx.setUseHttpOnly(false);
		}

		// Establish default session timeout
		int iTimeout = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if(iTimeout > 0) {
			ctx.setSessionTimeout(iTimeout);
			LoggingFW.log(20000, this, StringDecoder.decode("")+ctx.getSessionTimeout()+StringDecoder.decode(""));
		}

		// Establish web application property that the end user can overwrite.
		boolean useWebResources = System.getProperty(StringDecoder.decode(""), "").equals("");
		boolean publicWebResources = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
		if(publicWebResources){
			useWebResources = false;
		}

		// Base-line security: close all access
		if(useWebResources){
			Collection<HttpMethodConstraintElement> col = new ArrayList<HttpMethodConstraintElement>();
			col.add(new HttpMethodConstraintElement(StringDecoder.decode(""),  new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
			col.add(new HttpMethodConstraintElement(StringDecoder.decode(""),   new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
			col.add(new HttpMethodConstraintElement("",  new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
			ServletSecurityElement sse = new ServletSecurityElement(col);
			for(SecurityConstraint con: SecurityConstraint.createConstraints(sse, "")){
				ctx.addConstraint(con);
			}
		}

		// Explicitly grant access to the web resources
		if(publicWebResources){
			Collection<HttpMethodConstraintElement> col = new ArrayList<HttpMethodConstraintElement>();
			col.add(new HttpMethodConstraintElement("",  new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
			col.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
			col.add(new HttpMethodConstraintElement("",  new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
			col.add(new HttpMethodConstraintElement("",  new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
			col.add(new HttpMethodConstraintElement("",    new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
			col.add(new HttpMethodConstraintElement("",    new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
			col.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
			ServletSecurityElement sse = new ServletSecurityElement(col);
			for(SecurityConstraint con: SecurityConstraint.createConstraints(sse, "")){
				ctx.addConstraint(con);
			}
		}

		// Provide default error pages in case something goes wrong. The 404 page can be customized.
		ErrorPage ep = new ErrorPage();
		ep.setErrorCode(404);
		ep.setLocation(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		ctx.addErrorPage(ep);

		ErrorPage ep3 = new ErrorPage();
		ep3.setErrorCode(500);
		ep3.setLocation(StringDecoder.decode(""));
		ctx.addErrorPage(ep3);

		ErrorPage ep2 = new ErrorPage();
		ep2.setErrorCode(403);
		ep2.setLocation(StringDecoder.decode(""));
		ctx.addErrorPage(ep2);

		// Optionally disable scanning of JARs
		JarScanner jarScanner = ctx.getJarScanner();
		tmp = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		// Scanning is turned off only for a StandardJarScanner; any other scanner type is left
		// untouched.
		if(tmp.equalsIgnoreCase(StringDecoder.decode(""))){
			if(jarScanner instanceof StandardJarScanner){
				StandardJarScanner sjs = (StandardJarScanner)jarScanner;
				sjs.setScanAllDirectories(false);
				sjs.setScanAllFiles(false);
				sjs.setScanBootstrapClassPath(false);
				sjs.setScanClassPath(false);
			}
		}
		// Optionally install the filter supplied by the configuration
		if(ctx instanceof StandardContext && System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))) {
		  StandardContext standardContext = (StandardContext)ctx;
		  Filter filter = config.getFilter();

		  FilterDef filterDef = new FilterDef();
		  System.out.println(StringDecoder.decode(""));
		  // The filter instance comes from config, and the mapping below refers to it by the
		  // decoded filter name, so both names must stay identical for requests to reach the
		  // filter.
		  if(filter != null) {
		    filterDef.setFilter(filter);
		    filterDef.setDescription(StringDecoder.decode(""));
		    filterDef.setDisplayName(StringDecoder.decode(""));
		    filterDef.setFilterName(StringDecoder.decode(""));

		    // Provide the filter's class name
		    filterDef.setFilterClass(filter.getClass().getName());

		    // Pass an init parameter to the filter
		    filterDef.addInitParameter(StringDecoder.decode(""), StringDecoder.decode(""));

		    standardContext.addFilterDef(filterDef);

		    // Add the filter mapping
		    FilterMap filterMap = new FilterMap();
		    filterMap.setFilterName(StringDecoder.decode(""));
		    filterMap.addURLPattern(StringDecoder.decode(""));
		    System.out.println(StringDecoder.decode(""));
		    standardContext.addFilterMap(filterMap);
		  }
		  else {
		    System.out.println(StringDecoder.decode(""));
		  }
		}

		// The request character encoding defaults to an empty string when the property is unset.
		ctx.setName(StringDecoder.decode(""));
		ctx.setRequestCharacterEncoding(System.getProperty(StringDecoder.decode(""), ""));
		
		// The context and this server are published before tomcat.start, so holders can see a
		// context that has not started yet.
		ServerContextHolder.getInstance().setContext(ctx);
		ServerContextHolder.getInstance().setServer(this);

		// config.getTimeout supplies the port for an extra plain connector.
		if(config.isSecure()) {
			addPortConnector(config.getTimeout());
		}

		// Configuration property to enable the logging of access.
		String enableLogging    = System.getProperty(StringDecoder.decode(""), "");

		AccessLogValve alv = null;
		// The log directory is created if missing. The valve sits on the engine pipeline, so it
		// records requests for every host.
		if(enableLogging.equals(StringDecoder.decode(""))) {
			String logDirectory = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			File ff = new File(logDirectory);
			if(!ff.exists()){
				ff.mkdirs();
			}
			alv = new AccessLogValve();
			alv.setDirectory(ff.getAbsolutePath());
			alv.setPattern(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			alv.setRenameOnRotate(true);
			alv.setSuffix(StringDecoder.decode(""));
			alv.setPrefix(StringDecoder.decode(""));
			tomcat.getEngine().getPipeline().addValve(alv);
		}

		// Add the configured Valve, if there is one.
		if(config.getBaseDir() != null && config.getBaseDir().length() > 0){
  		try {
  		  Class<?> cl = Class.forName(config.getBaseDir());
	      Valve vv = (Valve)cl.newInstance();
        tomcat.getEngine().getPipeline().addValve(vv);
  		} catch(Exception e) {
  		  LoggingFW.log(40000, this, e.getMessage(), e);
  		}
		}
		
		// Use the custom error report valve.
		Host h = tomcat.getHost();
		if(h!=null){
  		if(h instanceof StandardHost){
  			StandardHost sh = (StandardHost)h;
  			sh.setErrorReportValveClass(ErrorReportLoggingValve.class.getName());
  		}
		}
		tomcat.start();
		// The property below is written whenever a secure port was requested, whether or not its
		// connector was added.
		if(set8543 <= 0) {
			return;
		}
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	  }
	  catch(LifecycleException le) {
		  throw new VelroniaException(le.getMessage(), le);
	  }
  }

  /**
   * Instructs the thread calling this method to wait for Tomcat to be shut down
   */
  public void await2()
  {
    // Blocks the caller until the Tomcat server is shut down; start must have run first.
    tomcat.getServer().await();
  }

  // Only creates the connector if the port is available
  private boolean addConnector2(String addr, int port, boolean isSecure)
  {
    // Check if the port is available
    if(isPortInUse(addr, port)) {
      LoggingFW.log(40000, this, StringDecoder.decode("")+port+StringDecoder.decode(""));
      return false;
    }

    List<UrlMapping> list = config.getUrlMappings();
    if(list != null && list.size()!=0 && isSecure) {
      // The keystore file is the first mapping's label resolved against the context path.
      File kf = new File(config.getContextPath(), list.get(0).getLabel());
      if(kf.exists()) {
        Connector connector = createConnector(addr, port, isSecure, kf, list.get(0), list);
        tomcat.getService().addConnector(connector);
      }
      else {
        LoggingFW.log(40000, this, StringDecoder.decode("")+kf+StringDecoder.decode(""));
      }
    }
    else {
      // Without mappings the connector is plain even if isSecure was requested; that fallback is
      // logged as a warning.
      Connector connector = createConnector(addr, port, false, null, null, null);
      tomcat.getService().addConnector(connector);
      if(isSecure) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
        }
    }
    return true;
  }

  /**
   * Adds a plain connector listening on the given port
   * @param port The port for the connector
   */
  private void addPortConnector(int port)
  {
    Connector connector = null;
    try {
      // Uses the decoded protocol name; the port comes from the caller, not from the port probes.
      connector = new Connector(StringDecoder.decode(""));
    } catch(Exception ignore) {
      LoggingFW.log(40000, this, ignore.getMessage());
    }
    connector.setPort(port);
    tomcat.getService().addConnector(connector);
  }
  
  /** Returns 0 if no preferred port is available. Otherwise, returns the preferred port for this server. */
  protected int getPreferredPort(){
	  // A negative configured port yields 0. Otherwise up to 20 consecutive ports are probed from
	  // the configured one: with 8080 and 8081 busy, 8082 is returned, and if 8080 to 8099 are all
	  // busy the result is 0. A configured 0 also yields 0, because a connect to port 0 fails.
	  int port = config.getPort();
	  if(port < 0) {
		  return 0;
	  }
	  int attempts = 20;
	  for(int i=0; i<attempts; i++){
		  if(!isPortInUse(null, port)) {
			  return port;
		  }
		  LoggingFW.log(30000, this, StringDecoder.decode("")+port+StringDecoder.decode("")+(port+1));
		  port++;
	  }
	  return 0;
  }
}
