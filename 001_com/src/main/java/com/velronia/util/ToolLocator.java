package com.velronia.util;

import com.velronia.commons.util.Tokenizer;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/**
 *
 * Helps an application locate the necessary executable. This takes care of determining the operating system under which the program is running and launches
 * the corresponding executable.
 *
 */
public class ToolLocator {

	private File directory = null;

	private final static String TAG = "";

	private static ToolLocator instance = null;

	public static ToolLocator getInstance() {
		if (instance == null) {
			instance = new ToolLocator();
		}
		return instance;
	}

	private ToolLocator() {
	}

	/**
	 * Returns true if tool is available
	 * 
	 * @return boolean
	 */
	public boolean isAvailable() {
		if (!OperatingSystem.isWindows()) {
			return false;
		}
		if (directory == null) {
			resolveDirectory();
		}
		return directory.exists();
	}

	/**
	 * Executes the tool with the given arguments and returns its exit code
	 * 
	 * @param arguments String
	 * @param ret StringBuffer
	 * @param er StringBuffer
	 * @return int
	 */
	public int execute(String arguments, StringBuffer ret, StringBuffer er, boolean toolRelativeToInstallDir) {
		if (arguments == null || arguments.length() == 0) {
			er.append(StringDecoder.decode(""));
			return 0;
		}

		ProcessRunner pr = new ProcessRunner();

		String prefix = "";
		if (toolRelativeToInstallDir) {
			prefix = StringDecoder.decode("");
		}

		String exec = directory.getAbsolutePath() + prefix + StringDecoder.decode("") + arguments;
		String[] tokens = new Tokenizer(exec, StringDecoder.decode("")).getTokens(true);
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();

		LoggingFW.log(10000, TAG, StringDecoder.decode("") + arguments);
		pr.closeInputAfterStart(); // Do this otherwise process will hang if it tries to read anything from input.
		int result = pr.runWithInput(tokens, stdout, stderr, null);

		LoggingFW.log(10000, TAG, StringDecoder.decode("") + arguments + StringDecoder.decode("") + result);

		ret.append(stdout.toString());
		er.append(stderr.toString());
		return result;
	}

	private void resolveDirectory() {
		Map<String, String> envMap = System.getenv();
		String toolPath = envMap.get(StringDecoder.decode(""));
		if (toolPath == null) {
			directory = new File(StringDecoder.decode(""));
			return;
		}
		toolPath += StringDecoder.decode("");
		directory = new File(toolPath);
	}

}
