package com.velronia.wefmanager.firewall;

import com.velronia.commons.util.FileUtil2;
import com.velronia.util.OperatingSystem;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommandRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * This class provides tools necessary for interacting with the Windows firewall.
 * It opens the ports configured for the application by running scripts.
 */
public class FirewallManager {

	private static FirewallManager instance = null;
    
    public static final int CODE_PORT_OPEN = 4;
    
	private static final String STDOUT_KEY = "ps_stdout";

	private static final String STDERR_KEY = "ps_stderr";

	public static final int CODE_SUCCESS = 0;
	
	public static final int CODE_OK = 200;

	public static final int CODE_ERROR = 104;

	private static final String ADD_RULE_SCRIPT = "sResources/addFWRule.ps1";

	/**
	 * This script is used on systems older than version 6.0 only.
	 */
	private static final String ADD_RULE_XP_SCRIPT = "sResources/addFWRuleXP.ps1";

	/**
	 * The name of the script that is used to enable a Windows firewall port
	 */
	private static final String ENABLE_PORT_SCRIPT = "sResources/enablePort.ps1";

	/**
	 * This script allows us to query the firewall setting of a port.
	 */
	private static final String CHECK_PORT_SCRIPT = "sResources/checkPort.ps1";

	/**
	 * The port checking script for systems older than version 6.0
	 */
	private static final String CHECK_PORT_XP_SCRIPT = "sResources/checkPortXP.ps1";

	public static final int CODE_RULE_ERROR = 2;
	
	/**
	 * The port enabling script for systems older than version 6.0
	 */
	private static final String ENABLE_PORT_XP_SCRIPT = "sResources/enablePortXP.ps1";

	public static final int CODE_DISABLED = 3;

	public static FirewallManager getInstance() {
		if (instance == null) {
			instance = new FirewallManager();
		}
		return instance;
	}

	/**
	 * The name of the script that is used to determine if the Windows firewall
	 * is enabled.
	 */
	private static final String FIREWALL_STATUS_SCRIPT = "sResources/isFirewallEnabled.ps1";

	/**
	 * Returned when the OS is not Windows.
	 */
	 public static final int CODE_NOT_SUPPORTED = -2;


	 public static final int CODE_WARN = 102;
	
	public static final int CODE_BLOCKED = 103;

	/**
	 * The script resource could not be found
	 */
	 public static final int CODE_FILE_MISSING = -3;
	 
	/**
	 * There was an IO error while preparing the script file
	 */
	 public static final int CODE_IO_ERROR = -4;
	 
	 public static final int CODE_NO_LIMIT = 999999;
	 
	 public static final int CODE_INFO = 100;
	 
	public static final int CODE_ENABLED = 1;

	/**
	 * Returned when the script tool is not available.
	 */
	public static final int CODE_NOT_INSTALLED = -1;

	/**
	 * Drops the marker lines from the output of a script and wraps the rest
	 * in an XML document.
	 * 
	 * @param raw The raw output resulting from running a script
	 * @return the parsed output, or null if the input is null
	 */
	private XmlConfig parseOutput(final String raw) {
		if (raw == null)
			return null;
		LineNumberReader reader = null;
		StringBuffer buffer = null;
		String line = null;

		reader = new LineNumberReader(new StringReader(raw));
		buffer = new StringBuffer();

		try {
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(StringDecoder.decode(""))) {
					continue;
				}
				buffer.append(line).append("\r\n");
			}
		} catch (IOException e) {
			/*
			 * This should never happen because of the source of the reader
			 */
		}

		return new XmlConfig(buffer.toString());
	}

	/**
	 * Describes the specified code returned by the firewall status check.
	 * 
	 * @param code the code to be described
	 * @return a description of the specified code
	 */
	public String describeCode(int code) {

		switch (code) {
		case CODE_ENABLED:
			return StringDecoder.decode("");
		case CODE_NOT_SUPPORTED:
			return StringDecoder.decode("");
		case CODE_OK:
			return StringDecoder.decode("");
		case CODE_INFO:
			return StringDecoder.decode("");
		case CODE_NOT_INSTALLED:
			return StringDecoder.decode("");
		}

		return StringDecoder.decode("") + code;
	}

	/**
	 * Describes the specified code returned by the port scripts.
	 * 
	 * @param code the code to be described
	 * @return a description of the specified error
	 */
	public String describeError(int code) {

		switch (code) {
		case CODE_DISABLED:
			return StringDecoder.decode("");
		case CODE_BLOCKED:
			return StringDecoder.decode("");
		case CODE_RULE_ERROR:
			return StringDecoder.decode("");
		case CODE_PORT_OPEN:
			return StringDecoder.decode("");
		case CODE_ERROR:
			return StringDecoder.decode("");
		case CODE_WARN:
			return StringDecoder.decode("");
		}

		return StringDecoder.decode("") + code;
	}



	/**
	 * Checks the firewall state of the specified port.
	 * 
	 * @param port
	 * @return the exit code of the check script, or -1 if the script tool
	 * is not available
	 */
	public int checkPort(final int port) {
		CommandRunner locator = null;
		Hashtable h = null;
		String script = null;
		ScriptResult res = null;

		locator = CommandRunner.getInstance();
		if (!locator.isAvailable()) {
			return CODE_NOT_INSTALLED;
		}

		h = new Hashtable();
		h.put(StringDecoder.decode(""), "" + port);
		script = OperatingSystem.getFloatProperty() < 6.0F ? CHECK_PORT_XP_SCRIPT : CHECK_PORT_SCRIPT; 
			
		res = runScript(script, h);
		return res.getExitCode();
	}

	/**
	 * Determines if the windows firewall is enabled or not
	 * 
	 * @return 1 if it's enabled, otherwise a status code
	 */
	public int isFirewallEnabled() {
		/*
		 * If the tool is running on non-Windows platform, return a code
		 * indicating that this operation is not applicable (not supported)
		 */
		if (!OperatingSystem.isWindows()) {
			return CODE_NOT_SUPPORTED;
		}

		/*
		 * Before we execute the script, make sure the script tool is available
		 */
		CommandRunner loc = null;
		loc = CommandRunner.getInstance();

		if (loc.isAvailable()) {
			ScriptResult res = null;
			res = runScript(FIREWALL_STATUS_SCRIPT, null);
			return res.getExitCode();
		}

		return CODE_NOT_INSTALLED;
	}

	/**
	 * Creates a new firewall rule for the specified port.
	 * 
	 * @param name the name of the rule
	 * @param port the port number
	 * @return true if the rule created successfully
	 */
	public boolean addRule(final String name, final int port) {
		CommandRunner loc = null;
		Hashtable h = null;
		ScriptResult res = null;
		String script = null;

		loc = CommandRunner.getInstance();
		if (!loc.isAvailable()) {
			return false;
		}

		h = new Hashtable();
		h.put(StringDecoder.decode(""), name);
		h.put(StringDecoder.decode(""), "" + port);

		script = OperatingSystem.getFloatProperty() < 6.0F ? ADD_RULE_XP_SCRIPT : ADD_RULE_SCRIPT;
		res = runScript(script, h);
		if (res.getExitCode() == CODE_ENABLED) {
			return true;
		}

		return false;
	}

	/**
	 * Checks the specified port and, depending on the result, either enables
	 * the port or adds a firewall rule for it, logging the outcome.
	 * 
	 * @param rule the name of the rule to be registered
	 * @param port the port number
	 */
	private void logPortResult(String rule, int port) {
		// if port is not configured, do not enable it

		if (port <= 0) {
			return;
		}

		int reSts = checkPort(port);

		if (reSts == CODE_PORT_OPEN) {
			LoggingFW.log(20000, this,
					StringDecoder.decode("") + port
							+ StringDecoder.decode(""));

			int rv = enablePort(port);
			if (rv == CODE_DISABLED) {
				LoggingFW.log(20000, this,
						StringDecoder.decode("") + port);
			} else {
				LoggingFW.log(30000, this,
						StringDecoder.decode("") + rv);
			}

			return;

		} else if (reSts == CODE_RULE_ERROR) {
			LoggingFW.log(20000, this,
					StringDecoder.decode("") + port
							+ StringDecoder.decode(""));

			boolean sts = addRule(rule, port);
			if (sts) {
				LoggingFW.log(20000, this,
						StringDecoder.decode("") + port);
			} else {
				LoggingFW.log(30000, this,
						StringDecoder.decode("") + sts);
			}

			return;

		}

		else if (reSts == CODE_WARN || reSts == CODE_ERROR || reSts == CODE_BLOCKED) {

			LoggingFW.log(20000, this,
					StringDecoder.decode(""));

			return;
		}
	}

	/**
	 * If the firewall is enabled, checks each configured web port and opens
	 * it where needed.
	 */
	public void configureWebPorts() {
		int sts = 0;
		sts = isFirewallEnabled();
		if (sts != 1) { // firewall not enabled or not checkable
			LoggingFW.log(20000, this, describeCode(sts));
			return;
		}

		logPortResult(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("httpPort", -1));
		logPortResult(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("httpPort2", -1));
		logPortResult(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("httpPortSSL", -1));
		logPortResult(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("", -1));
	}
	
	/**
	 * This executes the command to enable the port.
	 * 
	 * @param port to be enabled
	 * @return the return code of the enable operation
	 */
	public int enablePort(final int port) {
		CommandRunner loc = null;
		Hashtable h = null;
		ScriptResult res = null;
		String script = null;
		loc = CommandRunner.getInstance();
		if (!loc.isAvailable()) {
			return CODE_NOT_INSTALLED;
		}

		h = new Hashtable();
		h.put(StringDecoder.decode(""), "" + port);
		script = OperatingSystem.getFloatProperty() < 6.0F ? ENABLE_PORT_XP_SCRIPT : ENABLE_PORT_SCRIPT;
		res = runScript(script, h);
		return res.getExitCode();
	}

	/**
	 * This method will run the input script and parse the response.
	 * 
	 * @param f the resource name of the script
	 * @param params values substituted into the script, may be null
	 * @return the exit code and the parsed output of the script
	 */
	private ScriptResult runScript(final String f, final Hashtable<String, String> params) {
		File script = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""), false, StringDecoder.decode(""));

		// The script is loaded as a resource from the class loader
		URL url = this.getClass().getClassLoader().getResource(f);

		if (url == null) {
			return new ScriptResult(CODE_FILE_MISSING);
		}

		try {
			String text = FileUtil2.readStreamFully(url.openStream());

			if (params != null) { // Script needs to be parametrized before we
								  // write it to a temp file

				text = FileUtil2.replaceVariablesWithDelimiter(text, params,
						StringDecoder.decode(""));
			}

			FileUtil2.writeText(script, text);

		} catch (IOException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + f + StringDecoder.decode("") + e);
			return new ScriptResult(CODE_IO_ERROR);
		}

		/*
		 * Execute the script, recording its standard output and error
		 */
		String cmd = null;
		cmd = script.getAbsolutePath();

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		CommandRunner loc = null;
		loc = CommandRunner.getInstance();
		int rv = loc.runCommand(cmd, stdout, stderr, true);

		/*
		 * Write out the stdout and stderr so that we can view them in the log.
		 */
		if (rv == 0) {
			LoggingFW.log(30000, STDOUT_KEY, stdout.toString());
		} else {
			LoggingFW.log(10000, STDOUT_KEY, stdout.toString());
		}

		LoggingFW.log(10000, STDERR_KEY, stderr.toString());

		String rawString = stdout.toString();
		XmlConfig output = parseOutput(rawString);
		script.delete();
		return new ScriptResult(rv, output);
	}

	/**
	 * Use {@link #getInstance()} to obtain the shared instance.
	 */
	private FirewallManager() {

	}
}
