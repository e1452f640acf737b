package com.velronia.wefmanager.firewall;

import com.velronia.commons.util.xml.XmlConfig;

import unnamed.StringDecoder;

/**
 * Encapsulates the results of running a script.
 */
public class ScriptResult {

	/**
	 * The return code of the script.
	 */
	private int exitCode;

	/**
	 * The XML output produced by the script. May be null.
	 */
	private XmlConfig output = null;

	/**
	 * Create a new instance that wraps the specified error code
	 * 
	 * @param exitCode
	 */
	public ScriptResult(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * Gets the return code of the script
	 * 
	 * @return the return code of the script
	 */
	public int getExitCode() {
		return exitCode;
	}

	/**
	 * Set the exit code
	 * 
	 * @param exitCode the exit code of the script that was run.
	 */
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * Creates a new instance that encapsulates the script return code and data.
	 * 
	 * @param exitCode the return code of the script
	 * @param output the output produced by the script
	 */
	public ScriptResult(int exitCode, XmlConfig output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/**
	 * Gets the XML output produced by the script. This may return null.
	 * 
	 * @return the XML document that contains the data returned by the script.
	 * May return null if there is no data
	 */
	public XmlConfig getOutput() {
		return output;
	}

	/**
	 * Set the script output
	 * 
	 * @param config the XML document result produced by the script.
	 */
	public void setOutput(XmlConfig config) {
		output = config;
	}

	/**
	 * Returns the data produced by the script (for debugging purposes)
	 * 
	 * @return the data produced by the script
	 */
	@Override
	public String toString() {
		if (output == null) {
			return StringDecoder.decode("");
		}
		return output.printDocument();
	}

}
