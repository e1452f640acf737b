package com.velronia.commons.util;

import com.velronia.util.ProcessRunner;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * Class that helps in utilizing an external tool. The external tool itself must be installed
 * in a predetermined location, or found through an environment variable or a system property. This class's utility is to convert a file from source to a target file using an
 * external tool. This class does not check if the conversion was successful.
 */

public class ExternalTool {
	public static final String EMPTY = "";
	File toolPath = null;
	/**
	 * Returns true if the required tool is available
	 *
	 * @return
	 */
	public boolean isAvailable() {
		if (toolPath != null && toolPath.exists()) {
			return true;
		}
		return false;
	}

	public ExternalTool() {
		if (Platform.isOsCheckZero()) {
			locateTool();
		}
	}

	/**
	 * Runs the tool with two parameters, the source file, converted file and returns the standard output
	 *
	 * @return
	 * @throws VelroniaException
	 */
	public String runTool(File origFile, File convertedFile) throws VelroniaException {
		if (!isAvailable()) {
			throw new VelroniaException(unnamed.M.B("") );
		}

		if (convertedFile.exists()) {
			convertedFile.delete();
		}

		ProcessRunner processRunner = new ProcessRunner();
		String[] s = new String[] { toolPath.getAbsolutePath(), unnamed.M.B(""), convertedFile.getAbsolutePath(), origFile.getAbsolutePath() };
		StringBuffer out = new StringBuffer();
		StringBuffer err = new StringBuffer();
		int exitCode = processRunner.runCapture(s, out, err, 0);
		if (exitCode == 0) {
			return out.toString();
		}
		// There's have been some problem
		LoggingFW.log(30000, this, unnamed.M.B("") + exitCode + unnamed.M.B("") + out.toString() + unnamed.M.B("") + err.toString());
		if (exitCode > 1) {
			throw new VelroniaException(unnamed.M.B("") + exitCode + unnamed.M.B("") + describeExitCode(exitCode));
		}

		// Exit code is at most 1, there's no problem
		return out.toString();
	}

	/**
	 * Returns the description of the error code.
	 *
	 * @param i
	 * @return
	 */
	public String describeExitCode(int i) {
		if (i == 1) {
			return unnamed.M.B("");
		}
		if (i == 2) {
			return unnamed.M.B("");
		}
		if (i == 3) {
			return unnamed.M.B("");
		}
		if (i == 4) {
			return unnamed.M.B("");
		}
		if (i == 5) {
			return unnamed.M.B("");
		}
		if (i == 6) {
			return unnamed.M.B("");
		}
		if (i == 7) {
			return unnamed.M.B("");
		}
		if (i == 8) {
			return unnamed.M.B("");
		}
		if (i == 9) {
			return unnamed.M.B("");
		}
		if (i == 10) {
			return unnamed.M.B("");
		}
		if (i == 11) {
			return unnamed.M.B("");
		}
		if (i == 255) {
			return unnamed.M.B("");
		}
		return EMPTY;
	}

	/**
	 * Converts the file using the external tool, puts the result in the same directory as the source file and return the reference to the file
	 *
	 * @param f
	 * @param deleteOrig
	 * @return the converted file
	 * @throws VelroniaException
	 */
	public File convertFile(File f, boolean deleteOrig) throws VelroniaException {
		File file = new File(f.getParentFile(), f.getName() + unnamed.M.B(""));
		String s = runTool(f, file);
		if (deleteOrig) {
			f.delete();
		}
		LoggingFW.log(10000, "", s);
		return file;
	}

	/**
	 * Locates the executable for the external tool and then populates the 'toolPath' property of this class
	 *
	 */
	void locateTool() {
		File f = new File(System.getenv(unnamed.M.B("")), unnamed.M.B(""));
		if (!f.exists()) {
			f = new File(System.getenv(unnamed.M.B("")), unnamed.M.B(""));
		}

		if (f.exists()) {
			toolPath = f;
			return;
		}

		String s = System.getProperty(unnamed.M.B(""));
		if (s == null) {
			return;
		}
		if (new File(s).exists()) {
			toolPath = new File(s);
		}
	}
}
