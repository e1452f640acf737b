package com.velronia.commons.util;

import com.velronia.util.ProcessRunner;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

public class CommandRunner {

	private static CommandRunner instance = null;

	private File baseDir = null;

	private final static String EMPTY = "";
	
	public int runCommand(String command, StringBuffer stdOut, StringBuffer stdErr, boolean createShell) {

		// A null or empty command appends a message to stdErr and returns 0 without starting any
		// process.
		if( command == null || command.length() == 0) {
			stdErr.append(_SC.B(""));
			return 0;
		}

		ProcessRunner runner = new ProcessRunner();

		String shellEntry = createShell ? _SC.B("") : EMPTY;

		String commandLine = baseDir.getAbsolutePath() + shellEntry + _SC.B("") + command;
		Tokenizer tokenizer = new Tokenizer( commandLine, EMPTY);
		String[] tokens = tokenizer.getTokens(true);

		ByteArrayOutputStream stdOutData = new ByteArrayOutputStream();
		ByteArrayOutputStream stdErrData = new ByteArrayOutputStream();
		LoggingFW.log( 10000, EMPTY, _SC.B("") + command);
		runner.reset();
		int resultCode = runner.runWithInput(tokens, stdOutData, stdErrData, null);
		LoggingFW.log( 10000, EMPTY, _SC.B("") + command + _SC.B("") + resultCode);
		// ByteArrayOutputStream.toString() decodes the captured bytes with the platform default
		// charset.
		stdOut.append(stdOutData.toString());
		stdErr.append(stdErrData.toString());		

		return resultCode;
	}
	
	private CommandRunner() { }

	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static CommandRunner getInstance() {
		if( instance == null) {
			instance = new CommandRunner();
		}
		return instance;
	}

	/**
	 * @return true if the command folder exists on a supported platform
	 */
	public boolean isAvailable() {
	  // The platform check comes first, so on a failing platform baseDir is never resolved.
	  if( !Platform.isOsCheckZero()) {
	    return false;
	  }
		// The directory is resolved once and cached, so later calls test the same path even if the
		// environment changes.
		if( baseDir == null) {
			resolveBaseDir();
		}
		return baseDir.exists();
	}

	private void resolveBaseDir() {

		Map<String, String> env = System.getenv();
		String userDir = env.get(_SC.B(""));

		// When the environment variable is unset, a fixed fallback path is used instead.
		if (userDir == null) {
			baseDir = new File(_SC.B(""));
			return;
		}

		String commandFolder = userDir + _SC.B("");

		baseDir = new File(commandFolder);

	}
}
