/*
 * Starts an embedded Tomcat server and runs the application's startup and shutdown work around it.
 * main copies bundled files, loads settings, starts singletons, runs the configured startup tasks,
 * starts the server with retries, creates the database tables and registers a JVM shutdown hook.
 * runService is a shorter path that runs only the startup tasks and the server start. The server
 * settings are built once by getConfig and reused on every start attempt, while the server object
 * is rebuilt on each attempt. The shutdown hook runs the shutdown tasks, then probes, then stops
 * the server.
 */
package com.velronia.sradef;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.commons.util.HardcodedProperties;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.watchdog.HangMonitor;
import com.velronia.server.EmbeddedTomcatLauncher;
import com.velronia.server.ServerSettings;
import com.velronia.server.WebAppInfo;
import com.velronia.sradef.auth.AuthInitializer;
import com.velronia.sradef.backup.BackupLauncher;
import com.velronia.sradef.backup.CertStore;
import com.velronia.sradef.backup.SchemaInstaller;
import com.velronia.sradef.backup.ShutdownManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.csrf.CsrfFilter;
import com.velronia.sradef.model.BackupDestination;
import com.velronia.sradef.records.RecordStore;
import com.velronia.sradef.servlet.ServiceDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

/**
 * Starts the embedded web server and runs the startup and shutdown tasks.
 */
public class Launcher
	{
	/**
	 * Shared instance, created lazily by getInstance or replaced by runService; there is no
	 * synchronization around it.
	 */
	private static Launcher instance = null;

	/**
	 * Replaced with a new launcher on every startServer call, so stopServer and restart act on the
	 * most recent attempt.
	 */
	private EmbeddedTomcatLauncher server;

	/**
	 * Created lazily by getConfig unless setConfig supplies one first.
	 */
	private ServerSettings config;

	private static final String EMPTY_TEXT = "";

	/**
	 * Registers the backup destination configured through system properties,
	 * if enabled.
	 */
	private void registerBackupDestination()
		{
		try 
			{
			// Any property value other than the expected one, compared ignoring case, leaves no
			// destination registered.
			if ( !System.getProperty( unnamed.D.k(""), unnamed.D.k("")).equalsIgnoreCase(unnamed.D.k("")))
				{
				return;
				}
			String bkupDir = System.getProperty(unnamed.D.k(""), FileUtil2.resolvePath(unnamed.D.k("")));
			// The retained backup count falls back to 2 when the property cannot be parsed.
			int count = FileUtil2.parseIntOrDefault(System.getProperty(unnamed.D.k(""), unnamed.D.k("")), 2);
			// Register
			BackupDestination fe = new BackupDestination();
			fe.setText(bkupDir);
			fe.setCount(count);
			fe.setDescription(EMPTY_TEXT);
			ServiceDispatcher.getInstance().register(fe);
			}
		catch (Throwable e1)
			{
			// Catches Throwable so that a failed registration is only logged and does not abort
			// runStartupTasks, which calls this last.
			LoggingFW.log(40000, this, new StringBuilder().append(unnamed.D.k("")).append(e1.getClass().getName()).append(unnamed.D.k("")).append(e1.getMessage()).toString());
			}
		}
	
	/**
	 * Starts the application
	 */
	public static void main(String[] args)
		{
		// Runs before the settings are loaded, so it depends only on system properties.
		Launcher.copyServiceFiles();
		
		initializeEnvironment();
		Launcher sdf = Launcher.getInstance();

		LoggingFW.log(20000, "", unnamed.D.k(""));
		
		// Called for its side effect of creating the record store early; the returned instance is
		// discarded.
		RecordStore.getInstance(); 
		LoggingFW.log(20000, "", new StringBuilder().append(unnamed.D.k("")).append(new File(unnamed.D.k("")).getAbsoluteFile().getParent()).toString());
		
		copyDirectoryContents();
		
		// The dispatcher must exist before the startup tasks, because registerBackupDestination
		// registers with it.
		ServiceDispatcher.getInstance();

		sdf.runStartupTasks();
		sdf.startWithRetries();

		// A table creation failure is logged and startup continues.
		SchemaInstaller installer = new SchemaInstaller();
		try
			{
			installer.createAllTables();
			}
		catch (VelroniaException e)
			{
			LoggingFW.logException(40000, sdf, new StringBuilder().append(unnamed.D.k("")).append(e.getMessage()).toString(), e);
			}
		// Registered only after the server start and schema steps, so an exit before this point
		// does not run the shutdown tasks.
		sdf.registerShutdownHook();
		
		if ( ServerConfig.getInstance().isAuthRequired())
			{
			LoggingFW.log(20000, sdf, unnamed.D.k(""));
			AuthInitializer.initialize();
			}
		else
			{
			LoggingFW.log(20000, sdf, unnamed.D.k(""));
			}
			
		System.out.println(unnamed.D.k(""));
		}

	/**
	 * Adds a JVM shutdown hook. The JVM runs it on its own thread when the process exits normally
	 * or is signalled.
	 */
	private void registerShutdownHook()
		{
		// Clean up code... shutdown the webserver

		final Runnable r = new Runnable()
			{
			@Override
			public void run()
				{
				try
					{
					// Execute "tasks", which are "runnable objects"
					List<Runnable> tasks = ServerConfig.getInstance().getShutdownTasks();
					// An exception in any task skips the remaining tasks, the probes and the
					// server stop, but logging is still closed below.
					for (int i = 0; i < tasks.size(); i++)
						{
						Runnable rr = tasks.get(i);
						rr.run();
						}

					HangMonitor.getInstance().runProbes(true);
					
					stopServer();
					}
				catch (Exception e)
					{
					System.out.println(new StringBuilder().append(unnamed.D.k("")).append(e.getMessage()).toString());
					}
				// Closed after everything that logs, then any backup failure is handled last.
				LoggingFW.close();
				if ( BackupLauncher.failed)
					{
					BackupLauncher.handleFailure();
					}				
				}
			};
		LoggingFW.log(10000, this, unnamed.D.k(""));
		Thread rt = new Thread(r);
		Runtime.getRuntime().addShutdownHook(rt);
		LoggingFW.log(10000, this, unnamed.D.k(""));
		}

	/**
	 * Sets the configuration
	 * 
	 * @param config
	 */
	public void setConfig(ServerSettings config)
		{
		this.config = config;
		}

	/** 	
	 * Starts the Web Server
	 * @return TRUE if successful start
	 */
	public boolean startWithRetries()
		{
		// Makes up to 5 attempts. The pause is 5000 ms, despite the variable's name, and it also
		// follows the last failure, so five failures take about 25 seconds plus the start attempts
		// themselves.
		int numRetries = 5;
		int sleepSeconds = 5 * 1000;
		for (int i = 0; i < numRetries; i++)
			{
			if ( startServer() == true)
				{
				return true;
				}
			LoggingFW.log(30000, this, unnamed.D.k(""));
			try
				{
				Thread.sleep(sleepSeconds);
				}
			catch (InterruptedException e)
				{
				}
			}
		LoggingFW.log(40000, this, new StringBuilder().append(unnamed.D.k("")).append(Settings.getInstance().getString("")).toString());
		return false;
		}

	/** Stops the Server */
	public void stopServer()
		{
		// Does nothing when no start was ever attempted. Stop errors are logged and not thrown, so
		// the shutdown hook can go on.
		if ( server != null)
			{
			try
				{
				server.stop();
				}
			catch (Throwable e)
				{
				 LoggingFW.log(40000, this, new StringBuilder().append(unnamed.D.k("")).append(e.getMessage()).toString());
				}
			}
		}

	/**
	 * Copies the bundled directory into the configured home directory
	 */
	private static void copyDirectoryContents()
		{
		String homeDir = ServerConfig.getInstance().getHomeDir();
		// An empty home directory disables the copy entirely.
		if ( !homeDir.isEmpty())
			{
			File f = new File( homeDir);
			if ( !f.exists()) f.mkdirs();
			// Checked again because mkdirs can fail; a directory that still does not exist is
			// logged as a warning.
			if ( f.exists())
				{
				File src = new File("");
				if ( src.isDirectory() && src.exists())
					{
					File dest = new File( homeDir, "");
					if ( !dest.exists()) dest.mkdirs();
					try
						{
						// A non-zero result is written to the log together with the destination
						// path.
						int fl = FileUtil2.copyDirectory(src, dest, null, false);
						if ( fl != 0) LoggingFW.log(20000, "", new StringBuilder().append(fl).append(unnamed.D.k("")).append(dest.getAbsolutePath()).toString());
						}
					catch (IOException e)
						{
						LoggingFW.log(40000, "", new StringBuilder().append(unnamed.D.k("")).append(dest.getAbsolutePath()).append(unnamed.D.k("")).append(e.getMessage()).toString());
						}
					}
				}
			else
				{
				LoggingFW.log(30000, "", new StringBuilder().append(unnamed.D.k("")).append(homeDir).toString());
				// Can't proceed. No directory even after forced creation
				return; 
				}			
			}	
		}
	
	/**
	 * Makes server restart. Returns "true" if the server started successfully.
	 * 
	 * @param milliSeconds
	 *          - pause between stopping and starting the server
	 */
	public boolean restart(long milliSeconds)
		{
		try
			{
			// A stop failure returns early without the pause or a new start.
			server.stop();
			LoggingFW.log(20000, this, unnamed.D.k(""));
			try
				{
				Thread.sleep(milliSeconds);
				}
			catch (InterruptedException e)
				{
				}
			}
		catch (VelroniaException e1)
			{
			LoggingFW.logException(40000, this, e1.getMessage(), e1);
			return true;
			}
		// Runs the full retry cycle, so a restart can take up to about 25 seconds after the pause.
		return startWithRetries();
		}

	/** Calls {@link #restart(long)} with 10 seconds pause time */
	public boolean restart()
		{
		return restart(10000L);
		}

	/**
	 * Starts the process used from Service. Creates only singleton instance.
	 */
	public static void runService(String[] args)
		{
		// Uses the constructor that skips ShutdownManager. getInstance later returns this
		// instance, and no shutdown hook or table creation happens on this path.
		instance = new Launcher(true);
		ServiceDispatcher.getInstance();
		instance.runStartupTasks();
		// The process exits with status 1 only when every start attempt failed and the property
		// holds the expected value; otherwise it keeps running.
		if ( !instance.startWithRetries())
			{
			if ( System.getProperty( unnamed.D.k(""), unnamed.D.k("")).equals(unnamed.D.k(""))) 
				{
				LoggingFW.log(50000, "", unnamed.D.k(""));
				System.exit(1);
				}
			}
		}

	/**
	 * Loads the settings and registers their reload listener.
	 */
	protected static void initializeEnvironment()
		{
		// Loads the settings now and registers a listener so later changes are reloaded.
		HardcodedProperties ss = new HardcodedProperties();
		ss.reloadSettings();
		ss.registerReloadListener();
		}

	/**
	 * Copies the bundled files from the start directory when the required system
	 * properties are set
	 */
	private static void copyServiceFiles()
		{
		// Both properties must be set; otherwise nothing is copied.
		if ( System.getProperty(unnamed.D.k("")) != null && System.getProperty(unnamed.D.k("")) != null)
			{
			File startDir = new File( System.getProperty(unnamed.D.k("")));
			File serviceSourceDir = new File( startDir, unnamed.D.k(""));
			File indexHtmlSource = new File( startDir, unnamed.D.k(""));
			File jarDir = new File( startDir, unnamed.D.k("")); 
			File indexHtmlDest = new File( unnamed.D.k(""));
			
			if ( !indexHtmlSource.exists() && !FileInfoReporter.createOperations().copy(indexHtmlSource, serviceSourceDir))
				{
				System.out.println(new StringBuilder().append(unnamed.D.k("")).append(indexHtmlSource).toString());
				}
			// Creates the destination directory before the jar directory is copied into it.
			if ( !indexHtmlDest.exists())
				{
				indexHtmlDest.mkdirs();
				}
			if ( !jarDir.exists() && !FileInfoReporter.createOperations().copy(jarDir, indexHtmlDest))
				{
				System.out.println(new StringBuilder().append(unnamed.D.k("")).append(jarDir).toString());
				}
			}
		}
	
	/**
	 * Starts WebServer
	 */
	private boolean startServer()
		{
		int port = Settings.getInstance().getInt("", 0);
		int portSSL = Settings.getInstance().getInt("", 0);
		int redirPort = Settings.getInstance().getInt("", 0);
		// The system property is consulted only when none of the three ports is positive. For
		// example, with all three at 0 and the property set to 8080, port becomes 8080 and the
		// later no-port check is skipped.
		if ( port <= 0 && portSSL <= 0 && redirPort <= 0)	// No port configured
			{
			if ( System.getProperty( unnamed.D.k("")) != null)
				{
				port = FileUtil2.parseIntOrDefault(System.getProperty( unnamed.D.k("")), 0);
				}
			}
		
		String strPort = unnamed.D.k("");
		// With both ports positive the log shows both; otherwise it shows whichever one is
		// positive.
		if (port > 0 && portSSL > 0) { strPort = port + unnamed.D.k("") + portSSL;}
		else if ( portSSL > 0) strPort = new StringBuilder().append(portSSL).toString();
		else if ( port > 0) strPort = new StringBuilder().append(port).toString();
		LoggingFW.log(20000, this, new StringBuilder().append(unnamed.D.k("")).append(strPort).toString());
		// Each attempt builds a new launcher but reuses the cached settings from getConfig.
		server = new EmbeddedTomcatLauncher(getConfig());

		String root = ServerConfig.getInstance().getLibraryPath(true);
		LoggingFW.log(10000, this, new StringBuilder().append(unnamed.D.k("")).append(root).toString());
		server.setBaseDir( root);

		try
			{
			// A configured bind address that is not local is discarded
			String cfg = Settings.getInstance().getValue("", EMPTY_TEXT);
			// A non-blank address that is not local is replaced by the empty text and a warning is
			// logged.
			if ( cfg != null && cfg.trim().length() > 0 && !NetworkUtils.isLocalHost(cfg))
				{
				cfg = EMPTY_TEXT;
				LoggingFW.log(30000, this, EMPTY_TEXT);
				}
			// Uses the port values as updated above, so a port taken from the system property
			// prevents this reset of the bind address.
			if ( port <= 0 && portSSL <= 0 && redirPort <= 0)	// No port configured
				{
				String mode = System.getProperty( unnamed.D.k(""), unnamed.D.k(""));
				if ( mode.equals(unnamed.D.k(""))) cfg = EMPTY_TEXT;
				}
			server.start(cfg, port, portSSL, redirPort);
			}
		catch (VelroniaException e)
			{
			// Returning false lets startWithRetries pause and try again; the exception is not
			// logged here.
			return false;
			}
		
		return true;
		}

	/** Creates the default server settings */
	private ServerSettings createServerConfig()
		{
		// Every getter reads Settings or system properties on each call, so changed values are
		// seen on the next server start.
		return new ServerSettings()
			{
			@Override
			public boolean isEnabled()
				{
				return Settings.getInstance().getBoolean(unnamed.D.k(""));
				}

			@Override
			public int getMaxThreads()
				{
				// Returns 0 unless the flag is set; when it is set, 6061 is passed as the default.
				if ( Settings.getInstance().getBoolean(unnamed.D.k(""))) 
					{
					return Settings.getInstance().getInt(unnamed.D.k(""), 6061);
					}
				return 0;
				}
			
			@Override
			public int getPort()
				{
				return Settings.getInstance().getInt(unnamed.D.k(""), 43222);
				}

			@Override
			public String getDocBase()
				{
				// The library path and the suffix are joined without a separator and made
				// absolute.
				return new File(new StringBuilder().append(ServerConfig.getInstance().getLibraryPath(true)).append(unnamed.D.k("")).toString()).getAbsolutePath();
				}

			@Override
			public Filter getFilter()
				{
				return new CsrfFilter();
				}

			@Override
			public List<WebAppInfo> getApps()
				{
				// Builds a new list on each call, containing one application described by system
				// properties, followed by whatever CertStore adds.
				List<WebAppInfo> list = new ArrayList<WebAppInfo>();
				list.add(new WebAppInfo()
					{

					@Override
					public String getDescription()
						{
						return System.getProperty( unnamed.D.k(""), "");
						}

					@Override
					public String getVersion()
						{
						return System.getProperty( unnamed.D.k(""), "");
						}

					@Override
					public String getUrl()
						{
						return null;
						}

					@Override
					public String getPath()
						{
						return System.getProperty( unnamed.D.k(""), unnamed.D.k(""));
						}

					@Override
					public String getDisplayName()
						{
						return System.getProperty( unnamed.D.k(""), unnamed.D.k(""));
						}
					});
				CertStore cs = CertStore.getInstance();
				cs.addApps(list);
				return list;
				}

			@Override
			public String getBaseDir()
				{
				// Returns the log file value from ServerConfig as the base directory.
				return ServerConfig.getInstance().getLogFile();
				}
			};
		}

	/**
	 * Returns the server settings. Creates them if required
	 */
	private ServerSettings getConfig()
		{
		// Not synchronized; concurrent first calls could each build their own settings.
		if ( config == null)
			{
			config = createServerConfig();
			}
		return config;
		}

	/** Launcher constructor */
	public Launcher()
		{
		// Called only for its side effect of creating the ShutdownManager singleton.
		ShutdownManager.getInstance(); // Nothing else
		}

	/**
	 * Used by runService and skips the ShutdownManager initialization.
	 */
	public Launcher(boolean isService)
		{
		}

	/**
	 * Returns instance of Launcher
	 */
	public static Launcher getInstance()
		{
		if ( instance == null)
			{
			instance = new Launcher();
			}
		return instance;
		}

	/** Executes all the startup tasks of the application. */
	private void runStartupTasks()
		{
		// Execute "tasks", which are "runnable objects"
		List<Runnable> tasks = ServerConfig.getInstance().getStartupTasks();
		// Tasks run in list order on the calling thread; an exception from a task propagates,
		// skipping later tasks and the backup registration.
		for (int i = 0; i < tasks.size(); i++)
			{
			Runnable rr = tasks.get(i);
			rr.run();
			}
		registerBackupDestination();
		}		

	}
