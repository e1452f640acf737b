package com.velronia.sradef.config;

import com.velronia.sradef.backup.Updater;
import com.velronia.sradef.model.DescribedBase;
import com.velronia.common.config.AbstractConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class ServerConfig extends AbstractConfig {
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
	private List<DescribedBase> startupTasks = new ArrayList<DescribedBase>(10);
	private List<DescribedBase> shutdownTasks;
	
	private static ServerConfig instance = null;
	
	private boolean authRequired;
	private boolean started;
	private boolean clustered;
	
	public static final int DEFAULT_THREADS = 1;
	public static final int DEFAULT_CONNECTIONS = 2;
	
	public boolean isStarted() {
		return started;
	}
	public String getLogFile() {
		if(port>0){
			return getContextPath() + StringDecoder.decode("") + port +""+ getLogDir() + StringDecoder.decode("");
		}else{
			return getContextPath() + "" + getLogDir() + StringDecoder.decode("");
		}
	}
	public String getInstallDir() {
		return installDir;
	}
	public boolean isDebug() {
		return debug;
	}
	
	public String getRequestOrigin(HttpServletRequest request) {
		String sSafeMode = System.getProperty(StringDecoder.decode(""),"");
		if (sSafeMode.equals(StringDecoder.decode(""))) {
			return "";
		}
		
		String sProtocol = request.isSecure() ? StringDecoder.decode("") : StringDecoder.decode("");
		String sHostPort = sProtocol + StringDecoder.decode("") + request.getHeader(StringDecoder.decode("")) + "";
		return StringDecoder.decode("")+ sHostPort +StringDecoder.decode("");
	}
	public boolean isClustered() {
		return clustered;
	}
	private ServerConfig() {
		shutdownTasks = new ArrayList<DescribedBase>(10);
		loadConfig();
	}

	public String getDisplayName() {
		if (displayName == null || displayName.trim().length() == 0) {
			displayName = EMPTY_VALUE;
		}
		return displayName;
	}
	public String getWebRoot() {
		return webRoot;
	}
	public int getMaxConnections() {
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
	public boolean isAuthRequired() {
		return authRequired;
	}
	
	private boolean loadConfig() {
		String sPathToSettings = getHomeDirPath() + "";
		
		File f = new File(sPathToSettings);
		if (!f.exists()) {
			return false;
		}
		
		if (!loadDocument(sPathToSettings)) {
			return false;
		}

		try {
			tempDir = getValue(StringDecoder.decode(""));
			adminEmail = getValue(StringDecoder.decode(""), "");	// Not required
			remote = !getValue(StringDecoder.decode("")).equals("");

			backupDir = getValue(StringDecoder.decode(""));
			pluginDir = getValue(StringDecoder.decode(""));
			dataDir = getValue(StringDecoder.decode(""));
			port = getIntValue(StringDecoder.decode(""), 4401);
			logDir = getValue(StringDecoder.decode(""));
			displayName = getValue(StringDecoder.decode(""));
			contextPath = getValue(StringDecoder.decode(""));
			keystorePath = getValue(StringDecoder.decode(""));
			
			maxConnections = getIntValue(StringDecoder.decode(""), DEFAULT_CONNECTIONS);
			secure = getValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			host = getValue(StringDecoder.decode(""), StringDecoder.decode(""));
			webRoot = getValue(StringDecoder.decode(""));
			configPath = getValue(StringDecoder.decode(""));
			installDir = getValue(StringDecoder.decode(""));
			version = getValue(StringDecoder.decode(""));
			authRequired = getValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			started = getValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			clustered = getValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			debug = getValue(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			logFile = getValue(StringDecoder.decode(""));
			baseUrl = getValue(StringDecoder.decode(""));
		
			Node startupE = getNode(StringDecoder.decode(""), 3);
			NodeList startupTaskE = startupE.getChildNodes();
	
			for (int loop=0; loop < startupTaskE.getLength(); loop++) {
				Node n = startupTaskE.item(loop);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element)n;
				DescribedBase b = new DescribedBase();
				b.setDescription(e.getAttribute(""));
				if (e.hasAttribute(StringDecoder.decode(""))) {	// Optional attribute
					b.setFlagged(e.getAttribute(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
				} else {
					b.setFlagged(false);
				}
				startupTasks.add(b);
			}
			
			Node shutdownE = getNode(StringDecoder.decode(""), 3);
			NodeList shutdownTaskE = shutdownE.getChildNodes();
	
			for (int loop=0; loop < shutdownTaskE.getLength(); loop++) {
				Node n = shutdownTaskE.item(loop);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element)n;
				DescribedBase b = new DescribedBase();
				b.setDescription(e.getAttribute(""));
				b.setFlagged(false);
				shutdownTasks.add(b);
			}
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}

		return true;
	}
	
	public List<Runnable> getStartupTasks() {
		return instantiateTasks(startupTasks, StringDecoder.decode(""));
	}

	public String buildJvmArgs(boolean useLibPath) {
		return getLibraryPath(useLibPath) + FileUtils.FILE_SEPARATOR 
		+ StringDecoder.decode("") + FileUtils.FILE_SEPARATOR
		+ StringDecoder.decode("") + FileUtils.FILE_SEPARATOR
		+ StringDecoder.decode("") + FileUtils.FILE_SEPARATOR;
	}
	
	public String getInstanceId() {
		return tempDir + StringDecoder.decode("")+ Updater.getInstance().getId();
	}
	
	public File getSettingsFile() {
		String sSafeMode = System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode("")) ? "" : getHomeDir();
		if (sSafeMode.isEmpty()) {
			return new File(StringDecoder.decode(""));
		} else {
			return new File(sSafeMode, StringDecoder.decode(""));
		}
	}
	
	public String getAdminEmail() {
		return adminEmail;
	}
	
	public String getHomeDir() {
		String sLibPath = System.getenv(StringDecoder.decode(""));
		if (sLibPath == null) {
			sLibPath = "";
		}
		sLibPath = System.getProperty(StringDecoder.decode(""), sLibPath);
		if (sLibPath.isEmpty()) {
			return sLibPath;
		}
		if (!sLibPath.endsWith("") && !sLibPath.endsWith(StringDecoder.decode(""))) {
			return sLibPath + FileUtils.FILE_SEPARATOR;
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

	public boolean isRemote() {
		return remote;
	}

	private List<Runnable> instantiateTasks(List<DescribedBase> tasks, String configType) {
		List<Runnable> startupTaskList = new ArrayList<Runnable>(tasks.size());
		for (int index=0; index < tasks.size(); index++) {
			DescribedBase b = tasks.get(index);
			Object o = null;
			try {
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
	
	public String getPluginDir() {
		if (pluginDir == null || pluginDir.trim().length() == 0) {
			pluginDir = EMPTY_VALUE;
		}
		return pluginDir;
	}
	
	/**
	 * Returns the home directory followed by the file separator.
	 */
	public String getHomeDirPath() {
		return getHomeDir() + "" + FileUtils.FILE_SEPARATOR;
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
	public String getLogDir() {
		if (logDir == null || logDir.trim().length() == 0) {
			logDir = EMPTY_VALUE;
		}
		return logDir;
	}
	
	public static ServerConfig getInstance() {
		if (instance == null) {
			instance = new ServerConfig();
		}
		return instance;
	}

	public String getConfigDir() {
		if (configPath == null) {
			return EMPTY_VALUE;
		}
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
		return new File(StringDecoder.decode("")).exists();
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getDataDir() {
		if (dataDir == null || dataDir.trim().length() == 0) {
			return StringDecoder.decode("");
		}
		return dataDir;
	}
	
	public String getKeystorePath() {
		if (keystorePath == null || keystorePath.trim().length() == 0) {
			return StringDecoder.decode("");
		}
		return keystorePath;
	}
		
	public String getLibraryPath(boolean useLibPath) {
		if (useLibPath) {
			String sSafeMode = System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode("")) ? "" : getHomeDir();
			if (sSafeMode != null && sSafeMode.length() > 0) {
				return System.getProperty(StringDecoder.decode(""), sSafeMode + StringDecoder.decode(""));
			} else {
				return System.getProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode(""))+ StringDecoder.decode(""));
			}
		} else {
			return StringDecoder.decode("");
		}
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}
	
	public String getTempDir() {
		return tempDir;
	}
	
	public List<Runnable> getShutdownTasks() {
		return instantiateTasks(shutdownTasks, StringDecoder.decode(""));
	}
	
	public int getPort() {
		if (port == 0) {
			port = 4401;
		}
		return port;
	}
}
