/*
 * Holds the application's startup settings as a lazily created singleton. The first getInstance
 * call runs the private constructor, which finds the settings file under getConfigFolder and
 * copies each value from the parsed XML into a field. Most getters return those fields directly.
 * Several others replace blank or zero values with defaults on first read and store the default
 * back. Startup and shutdown task class names are kept as DescribedBase entries and become
 * Runnable objects only when getAllStartupObjects or getAllCleanupObjects is called. Folder
 * lookups combine the settings with JVM system properties and an environment variable.
 */
package com.velronia.sradef.config;

import com.velronia.sradef.model.DescribedBase;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Inherits readConfigFile and the getEmbeddedNodeValue readers that loadConfig calls to fill the
 * fields.
 */
public class StaticConfig extends XmlConfigDocument {
	private static final String EMPTY_VALUE = "";
	
	private String contextPath;
	
	private String host;
	private String backupDir;

	private String dataDir;
	private String keystorePath;
	private String adminEmail;
	
	private boolean debug;
	
	private boolean remote;
	
	private String installDir;
	private String logFile;
	
	private String logDir;
	
	private String pluginDir;
	
	private String baseUrl;
	
	private int port;
	
	private int maxConnections;
	
	private String templateDir;
	
	private boolean secure;
	
	private String tempDir;
	
	private String displayName;
	private String version;
	private String configPath;
	private String webRoot;
	/**
	 * Filled by loadConfig in document order; each entry holds a class name in its description and
	 * an optional flag.
	 */
	private List<DescribedBase> startupTasks = new ArrayList<DescribedBase>(10);
	private List<DescribedBase> shutdownTasks;
	
	/**
	 * Only getInstance assigns this, and only once, so later edits to the settings file are not
	 * seen while the JVM keeps running.
	 */
	private static StaticConfig instance = null;
	
	private String connectionUrl;
	private String imagesFolder;
	private String dynamicPath;
	private boolean dynamicPages;
	private String patchesRootUrl;
	private String versionCheckUrl;

	private boolean authRequired;
	private boolean started;
	private boolean clustered;
	
	public static final int DEFAULT_THREADS = 1;
	public static final int DEFAULT_CONNECTIONS = 2;
	
	public boolean isStarted() {
		return started;
	}
	public String getValveClassName() {
		// A positive port is inserted between the context path and the value of getDbName. Zero or
		// a negative port leaves it out, so port 0 gives only the context path, the db name and
		// the trailing part.
		if(port>0){
			return getContextPath() + StringDecoder.decode("") + port +""+ getDbName() + StringDecoder.decode("");
		}else{
			return getContextPath() + "" + getDbName() + StringDecoder.decode("");
		}
	}
	public String getInstallDir() {
		return installDir;
	}
	public boolean isInitializeDbAtStartup() {
		// Returns the debug flag parsed from the settings, which setDebug can also overwrite at
		// run time.
		return debug;
	}
	
	public String getRequestOrigin(HttpServletRequest request) {
		// When the system property equals the compared constant, the origin is empty and no
		// request data is read.
		String sSafeMode = System.getProperty(StringDecoder.decode(""),"");
		if (sSafeMode.equals(StringDecoder.decode(""))) {
			return "";
		}
		
		// The scheme part depends only on request.isSecure. The host part is taken verbatim from a
		// request header, so a missing header appears as the text null.
		String sProtocol = request.isSecure() ? StringDecoder.decode("") : StringDecoder.decode("");
		String sHostPort = sProtocol + StringDecoder.decode("") + request.getHeader(StringDecoder.decode("")) + "";
		return StringDecoder.decode("")+ sHostPort +StringDecoder.decode("");
	}
	public boolean isClustered() {
		return clustered;
	}
	private StaticConfig() {
		// Created before loadConfig runs because loadConfig appends to it. startupTasks is set at
		// its declaration, which also runs before this body.
		shutdownTasks = new ArrayList<DescribedBase>(10);
		// Its boolean result is dropped. A missing, unreadable or partly invalid file leaves the
		// unread fields at their Java defaults (null, 0, false).
		loadConfig();
	}

	public String getDbShutdownUrl() {
		// Null or blank values are replaced by EMPTY_VALUE, and that value is written back to the
		// field.
		if (displayName == null || displayName.trim().length() == 0) {
			displayName = EMPTY_VALUE;
		}
		return displayName;
	}
	public String getWebRoot() {
		return webRoot;
	}
	public int getDbType() {
		// Zero, from a setting of 0 or from a failed load, becomes DEFAULT_CONNECTIONS and is
		// stored. Negative values are returned unchanged.
		if (maxConnections == 0) {
			maxConnections = DEFAULT_CONNECTIONS;
		}
		return maxConnections;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public boolean isSecure() {
		return secure;
	}
	public boolean isHostBased() {
		return authRequired;
	}
	
	private boolean loadConfig() {
		// Returns false without logging when the file is missing; only errors raised while
		// extracting values are logged.
		String sPathToSettings = getConfigFolder() + "";
		
		File f = new File(sPathToSettings);
		if (!f.exists()) {
			return false;
		}
		
		if (!readConfigFile(sPathToSettings)) {
			return false;
		}

		// All reads share one try block. An exception in any read or task loop stops the rest,
		// keeps the fields set so far, logs the message and returns false.
		try {
			tempDir = getEmbeddedNodeValue(StringDecoder.decode(""));
			adminEmail = getEmbeddedNodeValue(StringDecoder.decode(""), "");	// Not required
			remote = !getEmbeddedNodeValue(StringDecoder.decode("")).equals("");

			backupDir = getEmbeddedNodeValue(StringDecoder.decode(""));
			pluginDir = getEmbeddedNodeValue(StringDecoder.decode(""));
			dataDir = getEmbeddedNodeValue(StringDecoder.decode(""));
			// 4401 is used when getEmbeddedNodeValueInt falls back to its default. getDbPort
			// applies the same fallback when the field is zero.
			port = getEmbeddedNodeValueInt(StringDecoder.decode(""), 4401);
			logDir = getEmbeddedNodeValue(StringDecoder.decode(""));
			displayName = getEmbeddedNodeValue(StringDecoder.decode(""));
			contextPath = getEmbeddedNodeValue(StringDecoder.decode(""));
			keystorePath = getEmbeddedNodeValue(StringDecoder.decode(""));
			
			maxConnections = getEmbeddedNodeValueInt(StringDecoder.decode(""), DEFAULT_CONNECTIONS);
			// Flags like this one are true only on an exact, case-sensitive match with the decoded
			// constant; any other text, including a different case, gives false.
			secure = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			host = getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode(""));
			webRoot = getEmbeddedNodeValue(StringDecoder.decode(""));
			configPath = getEmbeddedNodeValue(StringDecoder.decode(""));
			installDir = getEmbeddedNodeValue(StringDecoder.decode(""));
			version = getEmbeddedNodeValue(StringDecoder.decode(""));
			authRequired = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			started = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			clustered = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			debug = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			logFile = getEmbeddedNodeValue(StringDecoder.decode(""));
			baseUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			connectionUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			imagesFolder = getEmbeddedNodeValue(StringDecoder.decode(""));
			dynamicPath = getEmbeddedNodeValue(StringDecoder.decode(""));
			dynamicPages = getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			patchesRootUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
			versionCheckUrl = getEmbeddedNodeValue(StringDecoder.decode(""));
		
			// If the lookup yields null, getChildNodes throws a NullPointerException. The catch
			// below turns that into a logged false result, after the scalar fields are already
			// set.
			Node startupE = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
			NodeList startupTaskE = startupE.getChildNodes();
	
			for (int loop=0; loop < startupTaskE.getLength(); loop++) {
				Node n = startupTaskE.item(loop);
				// Text and comment nodes between the elements are skipped, so only element
				// children become tasks.
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element)n;
				DescribedBase b = new DescribedBase();
				b.setDescription(e.getAttribute(""));
				// This compare ignores case, unlike the top-level flags above; without the
				// attribute the task is not flagged.
				if (e.hasAttribute(StringDecoder.decode(""))) {	// Optional attribute
					b.setFlagged(e.getAttribute(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
				} else {
					b.setFlagged(false);
				}
				startupTasks.add(b);
			}
			
			Node shutdownE = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
			NodeList shutdownTaskE = shutdownE.getChildNodes();
	
			for (int loop=0; loop < shutdownTaskE.getLength(); loop++) {
				Node n = shutdownTaskE.item(loop);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element)n;
				DescribedBase b = new DescribedBase();
				b.setDescription(e.getAttribute(""));
				// Shutdown tasks never read the flag attribute and are always unflagged.
				b.setFlagged(false);
				shutdownTasks.add(b);
			}
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}

		return true;
	}
	
	public List<Runnable> getAllStartupObjects() {
		// Creates new instances on every call, so each caller gets fresh Runnable objects.
		return instantiateTasks(startupTasks, StringDecoder.decode(""));
	}

	public String buildJvmArgs(boolean useLibPath) {
		// The result always ends with File.separator. The web root comes from getWebRootDir with
		// the same useLibPath flag.
		return getWebRootDir(useLibPath) + File.separator 
		+ StringDecoder.decode("") + File.separator
		+ StringDecoder.decode("") + File.separator
		+ StringDecoder.decode("") + File.separator;
	}
	
	public File getPatchesFolder() {
		// A system property chooses between an empty base and getDataFolder. An empty base gives a
		// file at a fixed path; otherwise the file is a child of the data folder.
		String sSafeMode = System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode("")) ? "" : getDataFolder();
		if (sSafeMode.isEmpty()) {
			return new File(StringDecoder.decode(""));
		} else {
			return new File(sSafeMode, StringDecoder.decode(""));
		}
	}
	
	public String getControllerPath() {
		return adminEmail;
	}
	
	public String getDataFolder() {
		// The environment variable supplies the default and a system property can override it. If
		// both are absent, the result is empty.
		String sLibPath = System.getenv(StringDecoder.decode(""));
		if (sLibPath == null) {
			sLibPath = "";
		}
		sLibPath = System.getProperty(StringDecoder.decode(""), sLibPath);
		if (sLibPath.isEmpty()) {
			return sLibPath;
		}
		// A separator is added only when the value ends with neither checked suffix; a value
		// already ending in one is returned as is.
		if (!sLibPath.endsWith("") && !sLibPath.endsWith(StringDecoder.decode(""))) {
			return sLibPath + File.separator;
		} else {
			return sLibPath;
		}
	}
	public String getConfigPath() {
		return configPath;
	}
	public String getHost() {
		return host;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isRdbmsEnabled() {
		return remote;
	}

	private List<Runnable> instantiateTasks(List<DescribedBase> tasks, String configType) {
		// The output keeps the configured order. Failed or non-Runnable entries are dropped, so
		// the list can be shorter than tasks.
		List<Runnable> startupTaskList = new ArrayList<Runnable>(tasks.size());
		for (int index=0; index < tasks.size(); index++) {
			DescribedBase b = tasks.get(index);
			Object o = null;
			try {
				// Needs an accessible no-argument constructor. Reflection failures other than a
				// missing class land in the generic catch and are logged with their message.
				o = Class.forName(b.getDescription()).newInstance();
				if (o instanceof Runnable) {
					startupTaskList.add((Runnable) o);
				} else {
					LoggingFW.log(40000, this, configType +StringDecoder.decode("")+ b.getDescription() +StringDecoder.decode(""));
				}
			} catch (ClassNotFoundException e) {
				LoggingFW.log(40000, this, configType +StringDecoder.decode("")+ b.getDescription());
			} catch (Exception e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+ configType +StringDecoder.decode("")+ b.getDescription() +StringDecoder.decode("")+ e.getMessage());
			}
		}
		return startupTaskList;
	}
	
	public String getDbDriver() {
		if (pluginDir == null || pluginDir.trim().length() == 0) {
			pluginDir = EMPTY_VALUE;
		}
		return pluginDir;
	}
	
	/**
	 * Returns the home directory followed by the file separator.
	 */
	public String getConfigFolder() {
		// Depends only on getDataFolder and not on loaded settings, so the constructor can use it
		// before any field is set.
		return getDataFolder() + "" + File.separator;
	}
	public String getContextPath() {
		if (contextPath == null || contextPath.trim().length() == 0) {
			contextPath = EMPTY_VALUE;
		}
		return contextPath;
	}
	public String getBackupDir() {
		if (backupDir == null || backupDir.trim().length() == 0) {
			backupDir = EMPTY_VALUE;
		}
		return backupDir;
	}
	public String getDbName() {
		if (logDir == null || logDir.trim().length() == 0) {
			logDir = EMPTY_VALUE;
		}
		return logDir;
	}
	
	public static StaticConfig getInstance() {
		// The first caller pays for reading and parsing the settings file; later calls return the
		// same object.
		if (instance == null) {
			instance = new StaticConfig();
		}
		return instance;
	}

	public String getConfigDir() {
		if (configPath == null) {
			return EMPTY_VALUE;
		}
		// Example: configPath a/b/c.xml has its last slash at index 3, giving a/b/. A slash only
		// at index 0, or no slash, gives EMPTY_VALUE. Only forward slashes are recognized.
		int lastSlash = configPath.lastIndexOf('/');
		if (lastSlash > 0) {
			return configPath.substring(0, lastSlash+1);
		} else {
			return EMPTY_VALUE;
		}
	}
	
	public String getLogFileName() {
		return logFile;
	}
	
	public boolean hasLicenseFile() {
		// Checks the file system on every call; nothing is cached.
		return new File(StringDecoder.decode("")).exists();
	}
	
	public String getOperationFilterClass() {
		return version;
	}
	
	public String getDbPassword() {
		// Unlike the getters that store EMPTY_VALUE, a blank value here returns a decoded fallback
		// and leaves the field unchanged.
		if (dataDir == null || dataDir.trim().length() == 0) {
			return StringDecoder.decode("");
		}
		return dataDir;
	}
	
	public String getDbUser() {
		// Same pattern as getDbPassword: the fallback is returned but not stored.
		if (keystorePath == null || keystorePath.trim().length() == 0) {
			return StringDecoder.decode("");
		}
		return keystorePath;
	}
		
	public String getWebRootDir(boolean useLibPath) {
		if (useLibPath) {
			// With a non-empty data folder, the result is a system property that defaults to the
			// data folder plus a suffix. With an empty base, the default instead comes from
			// another system property plus a suffix.
			String sSafeMode = System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode("")) ? "" : getDataFolder();
			if (sSafeMode != null && sSafeMode.length() > 0) {
				return System.getProperty(StringDecoder.decode(""), sSafeMode + StringDecoder.decode(""));
			} else {
				return System.getProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode(""))+ StringDecoder.decode(""));
			}
		} else {
			// Without useLibPath a fixed decoded path is returned and no property is consulted.
			return StringDecoder.decode("");
		}
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}
	
	public String getTempDir() {
		return tempDir;
	}
	
	public List<Runnable> getAllCleanupObjects() {
		return instantiateTasks(shutdownTasks, StringDecoder.decode(""));
	}
	
	public int getDbPort() {
		// Same 4401 fallback as loadConfig; the default is stored so later reads return it
		// directly.
		if (port == 0) {
			port = 4401;
		}
		return port;
	}

	public String getFullConnectionUrl() {
		return connectionUrl;
	}

	public String getImagesFolder(boolean localPath) {
		// The images folder setting is appended without a separator, so it must start where the
		// web root path ends.
		return getWebRootDir(localPath) + imagesFolder;
	}

	public String getDynamicPath() {
		return dynamicPath;
	}

	public boolean isDynamicPages() {
		return dynamicPages;
	}

	public String getPatchesRootUrl() {
		return patchesRootUrl;
	}

	public String getPatchOneUrl() {
		// Both patch URLs are the root URL with a fixed suffix appended, so they follow any change
		// to patchesRootUrl.
		return patchesRootUrl + StringDecoder.decode("");
	}

	public String getPatchTwoUrl() {
		return patchesRootUrl + StringDecoder.decode("");
	}

	public String getVersionCheckUrl() {
		return versionCheckUrl;
	}
}
