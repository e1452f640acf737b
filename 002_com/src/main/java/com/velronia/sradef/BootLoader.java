/*
 * Starts the server process: main loads system properties, starts the database manager, copies
 * default data files, runs the configured startup runnables, starts the embedded web server with
 * retries, initializes dynamic pages, registers a shutdown hook and then, when configured as host
 * based, starts host management. One shared instance holds the server configuration and the
 * running server, so start, stop and restart all act on the same EmbeddedServer field. justTc is a
 * shorter entry point that only runs startup objects and starts the server, exiting with status 1
 * when starting fails and a system property matches. Server settings are read from AppConfig,
 * StaticConfig and system properties each time the server is started.
 */
package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.HardcodedProperties;
import com.velronia.commons.util.fileio.FileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.csrf.CsrfFilter;
import com.velronia.sradef.db.DerbyServerManager;
import com.velronia.sradef.host.HostManager;
import com.velronia.sradef.service.ServiceEntry;
import com.velronia.sradef.servlet.helper.ServletHelperRegistry;
import com.velronia.sradef.util.DynamicPagesSetup;
import com.velronia.sradef.util.PatchRunner;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.SslCertStore;
import com.velronia.server.EmbeddedServer;
import com.velronia.server.ServerConfig;
import com.velronia.server.UrlMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

public class BootLoader {

	private static final String LOG_SOURCE = "";
	/**
	 * Shared instance set by getInstance or directly by justTc; which constructor created it
	 * decides whether ShutdownManager was initialized.
	 */
	private static BootLoader instance = null;
	/**
	 * Either injected through setTCConfig before the first start or built on first use by
	 * getTCConfig.
	 */
	private ServerConfig tcConfig;
	private EmbeddedServer tomcatServer;

	public void setTCConfig(ServerConfig config) {
		tcConfig = config;
	}

	/**
	 * Builds the anonymous configuration only once, so a config injected through setTCConfig
	 * before the first start wins, and every later start reuses the same object.
	 */
	private ServerConfig getTCConfig() {
		if (tcConfig == null)
			tcConfig = createTomcatConfig();

		return tcConfig;
	}
	
	/**
	 * Runs each startup object in list order on the calling thread; every entry must be a
	 * Runnable, otherwise the cast throws and the remaining entries and the folder service
	 * registration are skipped.
	 */
	private void runStartupObjects() {
		List<?> startupObjects = StaticConfig.getInstance().getAllStartupObjects();
		for (int i = 0; i < startupObjects.size(); i++)
			((Runnable) startupObjects.get(i)).run();

		registerFolderService();
	}

	public static void justTc(String[] args) {
		// The boolean constructor skips ShutdownManager initialization, and this path registers no
		// shutdown hook.
		instance = new BootLoader(true);
		ServletHelperRegistry.getInstance();

		instance.runStartupObjects();
		// Exits only when all start attempts failed and the property, read with its default,
		// equals the compared value; otherwise a failed start simply returns.
		if ( instance.startTomcat() == false && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) == true) {
			LoggingFW.log(50000, LOG_SOURCE, StringDecoder.decode(""));
			System.exit(1);
		}
	}

	public static void main(String[] a) {
		// Order matters here: files and properties are prepared before the instance and the
		// database manager exist, the database is up before startup objects and the web server
		// run, and the shutdown hook is added only after the server start has been attempted.
		setupDevelopmentFiles();

		loadSystemProperties();
		BootLoader loader = getInstance();

		LoggingFW.log(20000, LOG_SOURCE, StringDecoder.decode(""));
		DerbyServerManager.getInstance();
		LoggingFW.log(20000, LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(new File(StringDecoder.decode("")).getAbsoluteFile().getParent()).toString());
		copyDefaultDataFiles();

		ServletHelperRegistry.getInstance();

		loader.runStartupObjects();
		loader.startTomcat();

		DynamicPagesSetup ci = new DynamicPagesSetup();
		try {
			ci.initialize();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, loader, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
		}

		loader.registerShutdownHook();

		if (StaticConfig.getInstance().isHostBased() == true) {
			LoggingFW.log(20000, loader, StringDecoder.decode(""));

			HostManager.start();
		}
		else {
			LoggingFW.log(20000, loader, StringDecoder.decode(""));
		}
		System.out.println(StringDecoder.decode(""));
	}

	private static void copyDefaultDataFiles() {
		// An empty folder setting skips all copying.
		String folder = StaticConfig.getInstance().getDataFolder();
		File dataFolder;
		if (folder.isEmpty() == false) {
			dataFolder = new File(folder);
			if (dataFolder.exists() == false)
				dataFolder.mkdirs();

			// Checked again because mkdirs can fail; in that case only a warning with the
			// configured path is logged.
			if (dataFolder.exists()) {
				File defaultFolder = new File("");
				if (defaultFolder.isDirectory() == true && defaultFolder.exists() == true) {
					File targetFolder = new File(folder, "");
					if (targetFolder.exists() == false)
						targetFolder.mkdirs();

					try {
						// Only a nonzero count is logged; an IOException is logged and not
						// rethrown, so startup goes on.
						int numCopied = FileUtil2.copyDirectory(defaultFolder, targetFolder, null, false);
						if (numCopied != 0)
							LoggingFW.log(20000, LOG_SOURCE, new StringBuilder(String.valueOf(numCopied)).append(StringDecoder.decode("")).append(targetFolder.getAbsolutePath()).toString());
					} catch (IOException e) {
						LoggingFW.log(40000, LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(targetFolder.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
					}
				}
			} else {
				LoggingFW.log(30000, LOG_SOURCE, new StringBuilder(StringDecoder.decode("")).append(folder).toString());
			}
		}
	}

	protected static void loadSystemProperties() {
		HardcodedProperties hardcodedProps = new HardcodedProperties();
		hardcodedProps.load();
		hardcodedProps.apply();
	}

	/**
	 * Runs only when both properties are set; each missing file is copied into place and a failed
	 * copy only prints a message, so startup continues.
	 */
	private static void setupDevelopmentFiles() {
		if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")) != null) {
			File basePath = new File(System.getProperty(StringDecoder.decode("")));

			File srcPropertyFile = new File(basePath, StringDecoder.decode(""));
			File srcWebXmlFile = new File(basePath, StringDecoder.decode(""));

			File webXmlFile = new File(basePath, StringDecoder.decode(""));
			File classesFolder = new File(StringDecoder.decode(""));

			if (srcWebXmlFile.exists() == false) {
				boolean created = FileManager.getInstance().copyFile(srcWebXmlFile, srcPropertyFile);
				if (created == false)
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(srcWebXmlFile).toString());
			}

			if (classesFolder.exists() == false)
				classesFolder.mkdirs();

			if (webXmlFile.exists() == false) {
				boolean created = FileManager.getInstance().copyFile(webXmlFile, classesFolder);
				if (created == false)
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(webXmlFile).toString());
			}
		}
	}

	/**
	 * Registers a ServiceEntry only when the property, compared ignoring case, matches; any
	 * Throwable is caught and logged so startup continues.
	 */
	private void registerFolderService() {
		try {
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) == false)
				return;

			String h2FolderName = System.getProperty(StringDecoder.decode(""), FileUtil2.resolvePath(StringDecoder.decode("")));
			String port = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			// 2 is the fallback handed to parseIntOrDefault for the port text.
			int p = FileUtil2.parseIntOrDefault(port, 2);

			ServiceEntry permission = new ServiceEntry();
			permission.setFolderName(h2FolderName);
			permission.setPort(p);
			permission.setSource("");
			ServletHelperRegistry.getInstance().register(permission);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Makes up to five attempts and sleeps 5 seconds after every failure, the last included, so a
	 * full failure takes about 25 seconds before the error is logged and false returned. An
	 * interrupt during the sleep is ignored and the next attempt runs.
	 */
	public boolean startTomcat() {
		for (int i = 0; i < 5; i++) {
			if (tryStartTomcat() == true)
				return true;

			LoggingFW.log(30000, this, StringDecoder.decode(""));
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
		LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue("")).toString());
		return false;
	}

	private boolean tryStartTomcat() {
		int port = AppConfig.getInstance().getIntValue("", 0);
		int port2 = AppConfig.getInstance().getIntValue("", 0);
		int port3 = AppConfig.getInstance().getIntValue("", 0);
		// A system property supplies the first port only when none of the three configured ports
		// is positive; text that does not parse gives 0.
		if (port <= 0 && port2 <= 0 && port3 <= 0 && System.getProperty(StringDecoder.decode("")) != null) {
			String p = System.getProperty(StringDecoder.decode(""));
			port = FileUtil2.parseIntOrDefault(p, 0);
		}

		// Port information can come from the configuration file or from a system property.
		String portStr = StringDecoder.decode("");
		// Builds the port text for the log only: with port 8080 and port2 8443 both values are
		// joined by the decoded separator, with only one positive that one is used, and port3
		// never appears.
		if (port > 0 && port2 > 0)
			portStr = port + StringDecoder.decode("") + port2;
		else if (port2 > 0)
			portStr = new StringBuilder().append(port2).toString();
		else if (port > 0)
			portStr = new StringBuilder().append(port).toString();

		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(portStr).toString());

		// Each attempt builds a new EmbeddedServer and replaces the field, so stop and restart act
		// on the latest one.
		tomcatServer = new EmbeddedServer(getTCConfig());
		String appDir = StaticConfig.getInstance().getWebRootDir(true);
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(appDir).toString());
		tomcatServer.setAppDir(appDir);

		try {
			String bindIP = AppConfig.getInstance().getStringValue("", "");
			// A nonblank bind address that is not a local host address is replaced with an empty
			// string and a warning is logged.
			if (bindIP != null && bindIP.trim().length() > 0) {
				if (Exemptions.isLocalHost(bindIP) == false) {
					bindIP = "";
					LoggingFW.log(30000, this, "");
				}
			}

			// The bind address is used when any port is positive or the property differs from the
			// compared value; otherwise the server starts with an empty bind string.
			if (port > 0 || port2 > 0 || port3 > 0 || !System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")))
				tomcatServer.start(bindIP, port, port2, port3);
			else
				tomcatServer.start("", port, port2, port3);

			return true;

		} catch (VelroniaException e) {}

		// Reached only after start threw a VelroniaException; startTomcat then logs and retries.
		return false;
	}

	/**
	 * Every getter reads AppConfig, StaticConfig or system properties on each call, so values
	 * changed between restarts take effect on the next start.
	 */
	private ServerConfig createTomcatConfig() {
		return new ServerConfig() {
			@Override
			public int getPort() {
				// 43222 is passed to getIntValue as the default port.
				return AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 43222);
			}

			@Override
			public String getBaseDir() {
				return StaticConfig.getInstance().getValveClassName();
			};

			@Override
			public String getContextPath() {
				return new File(StaticConfig.getInstance().getWebRootDir(true ) + StringDecoder.decode("")).getAbsolutePath();
			}

			@Override
			public List<UrlMapping> getUrlMappings() {
				// Each call returns a new list: one mapping built from system properties, followed
				// by whatever SslCertStore adds.
				List<UrlMapping> urlMappings = new ArrayList<>();
				urlMappings.add(new UrlMapping() {

					@Override public String getTitle() {
						return null;
					}

					@Override public String getPath() {
						return System.getProperty(StringDecoder.decode(""), "");
					}

					@Override public String getMessage() {
						return System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
					}

					@Override public String getLabel() {
						return System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
					}

					@Override public String getDescription() {
						return System.getProperty(StringDecoder.decode(""), "");
					}
				});

				SslCertStore.getInstance().copyCertificatesTo(urlMappings);
				return urlMappings;
			}

			@Override
			public boolean isSecure() {
				return AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
			}

			@Override
			public int getTimeout() {
				// Timeout is 0 unless the flag is set; then it is read with 6061 passed as the
				// default.
				if ( AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) == true)
					return AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 6061);

				return 0;
			}

			@Override
			public Filter getFilter() { return new CsrfFilter(); } ;

		};
	}

	public void stopTomcat() {
		// The null check covers a stop before any start; every Throwable from stop is logged
		// rather than thrown, so the shutdown hook can finish.
		if (tomcatServer != null) {
			try {
				tomcatServer.stop();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
	}

	public static BootLoader getInstance() {
		if (instance == null)
			instance = new BootLoader();

		return instance;
	}

	public boolean restartTomcat() {
		// Waits 10000 ms, that is 10 seconds, between stop and start.
		return restartTomcat(10000);
	}

	/**
	 * Stops the current server, waits the given time, then runs the full five-attempt loop and
	 * returns its result.
	 */
	public boolean restartTomcat(long waitBeforeStartingMillis) {
		try {
			tomcatServer.stop();
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			try {
				Thread.sleep(waitBeforeStartingMillis);
			} catch (InterruptedException e) {}
			return startTomcat();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return true;
	}

	public BootLoader() {
		// Called for its side effect of creating the ShutdownManager instance.
		ShutdownManager.getInstance();
	}

	public BootLoader(boolean isJustTC) {
	}

	// ///////////////////////////////////////////////////////////
	//
	// Private Methods
	//
	// ///////////////////////////////////////////////////////////

	private void registerShutdownHook() {
		// Runs cleanup objects in order, then scheduled tasks with true, then stops the server; an
		// Exception in any step skips the rest and is printed. Logging is terminated after these
		// steps so they can still log, and the patch installer runs last only when
		// PatchRunner.silent is set.
		Runnable otrp = new Runnable() {
			public void run() {
				try {
					List<?> cleanupObjects = StaticConfig.getInstance().getAllCleanupObjects();
					for (int i = 0; i < cleanupObjects.size(); i++)
						((Runnable) cleanupObjects.get(i)).run();

					TaskScheduler.getInstance().runTasks(true);

					stopTomcat();

				} catch (Exception e) {
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}

				LoggingFW.terminate();
				if (PatchRunner.silent) PatchRunner.runPatchInstaller();
			}
		};

		LoggingFW.log(10000, this, StringDecoder.decode(""));
		Thread shutdownThread = new Thread(otrp);
		// The hook thread runs when the JVM shuts down, including after System.exit.
		Runtime.getRuntime().addShutdownHook(shutdownThread);
		LoggingFW.log(10000, this, StringDecoder.decode(""));
	}
}
