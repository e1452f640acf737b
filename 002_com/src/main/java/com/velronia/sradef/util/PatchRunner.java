/*
 * Runs a patch cycle as a standalone program. main may redirect stdout and stderr to files, then
 * calls runPatchCycle. That method runs an Ant build file from the patches folder through
 * BuildRunner, retrying up to four times. It then gathers matching patch file names into one
 * string and launches an external process with them. The same object is the Ant BuildListener, so
 * build events echo to System.out, which is the redirected file when redirection happened.
 * runPatchInstaller is a separate static path that launches an installer file from the patches
 * folder when it exists.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.BuildRunner;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

import unnamed.StringDecoder;

/**
 * <p>
 * This program runs the patch process. It is the controller class that executes the steps in the patch process cycle:
 * <ul>
 * <li>Run the build file in the patches folder</li>
 * <li>Launch a separate process with the patch files found</li>
 * </ul>
 * </p>
 */
public class PatchRunner implements BuildListener {
	
	public static boolean verbose = false;

	/**
	 * Set only by redirectStreams. main flushes them only when it chose redirection, because
	 * otherwise they stay null.
	 */
	private static PrintStream errStream;
	private static PrintStream outStream;

	public static boolean silent = false;
	public static String buildLog = "";
	/**
	 * Resolved once when the class loads, then passed as the last argument of the installer
	 * command.
	 */
	public static final String buildId = FileUtil2
			.resolvePath(StringDecoder
					.decode(""));

	/**
	 * Both streams are buffered, so text reaches the files only on flush, which main does before
	 * System.exit. If opening either file fails, the message goes to the original System.out and
	 * neither standard stream is replaced.
	 */
	private static void redirectStreams()  {		
		//
		// Redirect streams to files
		//
		try {
			outStream = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(
							StringDecoder
									.decode(""))));
			errStream = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(
							StringDecoder
									.decode(""))));

			System.setErr(errStream);
			System.setOut(outStream);
		} catch (IOException ioe) {
			System.out
					.println(new StringBuilder(
							StringDecoder
									.decode("")).append(ioe.getMessage()).toString());
		}
	}

	/**
	 * Each BuildListener callback prints a fixed prefix plus the event's message, task name or
	 * target name to System.out.
	 */
	public void messageLogged(BuildEvent event) {
		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				event.getMessage()).toString());
	}

	/**
	 * Returns a system property, falling back to an AppConfig string value when that property is
	 * unset. The result is the first element of the installer command and of the default patch
	 * command.
	 */
	private static String getBuildProperty() {
		return System.getProperty(
				StringDecoder
						.decode(""),
				AppConfig.getInstance().getStringValue(
						StringDecoder
								.decode("")));
	}

	/**
	 * Lists the matching patch files as a single string.
	 */
	private String listPatchFiles() throws VelroniaException {
		File parent = new File(StringDecoder.decode(""));
		// A missing folder aborts the cycle, because runPatchCycle returns false on this
		// exception.
		if (!parent.exists()) {
			throw new VelroniaException(new StringBuilder(
					StringDecoder.decode("")).append(
					System
							.getProperty(StringDecoder
									.decode(""))).toString());
		}

		//
		// Filter patch files
		//
		FilenameFilter filter = new FilenameFilter() {
			// Accepts names ending in either of two suffixes; the parent argument is not
			// consulted.
			public boolean accept(File parent, String name) {
				if (name
						.endsWith(StringDecoder
								.decode(""))
						|| name
								.endsWith(StringDecoder
										.decode(""))) {
					return true;
				}

				return false;
			}
		};

		String list[] = parent.list(filter);

		//
		// Convert to a single line
		//
		StringBuffer buffer = new StringBuffer(512);
		// Each name gets a prefix and a trailing FileUtils.LINE_SEPARATOR, so two matches yield
		// two lines in one string. That string later becomes a single command argument.
		for (int index = 0; index < list.length; index++) {
			buffer.append(
					StringDecoder
							.decode("")).append(list[index])
					.append(FileUtils.LINE_SEPARATOR);
		}

		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				buffer.toString()).toString());
		return buffer.toString();
	}

	public void taskFinished(BuildEvent event) {
		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				event.getTask().getTaskName()).toString());
	}

	public void targetStarted(BuildEvent event) {
		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				event.getTarget().getName()).toString());
	}

	/**
	 * Returns without launching anything when the installer file is absent. Otherwise it starts
	 * the process and returns without waiting for it or reading its output.
	 */
	public static void runPatchInstaller() {

		//
		// Does the installer file exist
		//
		File jarFile = new File(
				StaticConfig.getInstance().getPatchesFolder(),
				StringDecoder
						.decode(""));
		
		//
		// Create command
		//
		String cmd[];
		if (jarFile.exists()) {
			cmd = new String[4];
			cmd[0] = getBuildProperty();
			cmd[1] = StringDecoder.decode("");
			cmd[2] = jarFile.getAbsolutePath();					
			cmd[3] = buildId;
		} else {
			System.out
					.println(StringDecoder
							.decode(""));
			return;
		}
		
		try {
			String dataFolder = StaticConfig.getInstance().getDataFolder();
			System.out
					.println(new StringBuilder(
							StringDecoder
									.decode(""))
							.append(FileUtil2.joinArray(cmd, StringDecoder
									.decode(""))).toString());
			
			System.out
					.println(new StringBuilder(
							StringDecoder
									.decode(""))
							.append(dataFolder).toString());

			if (dataFolder != null && dataFolder.trim().length() > 0) {// Run from the data folder when one is configured
				// Passing a null environment makes the child inherit this process's environment.
				Runtime.getRuntime().exec(cmd, null, new File(dataFolder));
			} else {
				Runtime.getRuntime().exec(cmd, null);
			}
		} catch (IOException ioe) {
			// A failure to start is only printed; no exception leaves this method.
			System.err.println(new StringBuilder(
					StringDecoder.decode("")).append(
					ioe.getMessage()).toString());
		}
	}

	public void targetFinished(BuildEvent event) {
		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				event.getTarget().getName()).toString());
	}

	public void buildFinished(BuildEvent event) {
		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				event.getMessage()).toString());
	}

	public static void main(String[] args) {

		//
		// Check the first argument; otherwise redirect the streams
		//
		boolean exitRequired = true;
		if (args.length > 0
				&& args[0]
						.equals(StringDecoder
								.decode(""))) {
			System.out
					.println(StringDecoder
							.decode(""));
			// Skipping redirection also clears exitRequired, so main never flushes file streams
			// that were not opened.
			exitRequired = false;
		} else {
			redirectStreams();
		}

		//
		// Sleep for a few seconds
		//
		try {
			Thread.sleep(5000);
		} catch (InterruptedException ie) {
		}

		System.err.println(new StringBuilder(
				StringDecoder.decode("")).append(
				FileUtils.formatTimestamp(System.currentTimeMillis())).append(
				StringDecoder
						.decode(""))
				.toString());
		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				FileUtils.formatTimestamp(System.currentTimeMillis())).append(
				StringDecoder
						.decode(""))
				.toString());

		PatchRunner pr = new PatchRunner();

		/**
		 * Execute patch cycle
		 */
		pr.runPatchCycle();

		try {
			// This pause runs whatever the cycle returned, before the final message and exit.
			Thread.sleep(10000);
		} catch (InterruptedException ie) {
		}

		System.out
				.println(StringDecoder
						.decode(""));

		//
		// Flush the redirected streams
		//
		if (exitRequired) {
			errStream.flush();
			outStream.flush();
		}
		// The exit status is 0 even when runPatchCycle returned false.
		System.exit(0);
	}

	private void logError(String err) {
		System.err.println(err);
	}

	public void taskStarted(BuildEvent event) {
		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				event.getTask().getTaskName()).toString());
	}

	public void buildStarted(BuildEvent event) {
		System.out.println(new StringBuilder(
				StringDecoder.decode("")).append(
				event.getMessage()).toString());
	}

	/**
	 * Returns false only when all four build attempts fail or listing patch files throws. A
	 * failure to start the child process is logged and still returns true.
	 */
	public boolean runPatchCycle() {
		boolean exitAfterStart = false;
		System.out
				.println(new StringBuilder(
						StringDecoder.decode(""))
						.append(
								System
										.getProperty(StringDecoder
												.decode("") ))
						.toString());

		//
		// Process the patches folder, retrying a few times
		//
		int countMax = 4;
		boolean patchExists = false;
		int count = 0;

		// Four attempts at most, each failure followed by a 5-second sleep, the last one included,
		// so the worst case waits about 20 seconds. The printed attempt number is count + 1, for
		// example 1 on a first-try success.
		while (count < countMax) {
			boolean present = processPatchesFolder();
			if (present) {
				patchExists = true;
				System.out
						.println(new StringBuilder(
								StringDecoder
										.decode(""))
								.append(count + 1).toString());
				break;
			}
			//
			// Sleep 5 seconds
			//
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
			}
			count++;
		}

		//
		// Continue only if the patches folder was processed
		//
		if (!patchExists) {
			logError(StringDecoder
					.decode(""));
			return false;
		}

		//
		// Spawn a new process
		//
		List params = new ArrayList();
		String patchFiles;

		try {
			patchFiles = listPatchFiles();
		} catch (VelroniaException se) {
			logError(se.getMessage());
			return false;
		}

		// Default command: the build property, tokens from an AppConfig value, a fixed string, the
		// whole patch list as one argument, and a trailing empty argument.
		params.add(getBuildProperty());

		params.addAll(FileUtil2.splitTokens(AppConfig.getInstance().getStringValue(
						StringDecoder
								.decode(""))));

		params.add(StringDecoder.decode(""));
		params.add(patchFiles);
		params.add("");

		// If an alternative command is configured, use it instead and wait for it to finish
		if (AppConfig
				.getInstance()
				.getStringValue(
						StringDecoder
								.decode(""))
				.length() > 3) {
			// The test is length greater than 3, so a value of three characters or fewer keeps the
			// default command. When replaced, the gathered patch list is dropped.
			params.clear();
			params.addAll(FileUtil2
					.splitTokens(AppConfig
							.getInstance()
							.getStringValue(
									StringDecoder
											.decode(""))));
			exitAfterStart = true;
		}
		try {
			String args0[] = new String[0];

			System.out
					.println(new StringBuilder(
							StringDecoder
									.decode(""))
									.append(
											FileUtils.joinList(params,
													StringDecoder
															.decode(""))).toString());
			Process proc = Runtime.getRuntime().exec((String[]) params.toArray(args0), null);

			//
			// Pump streams
			//
			StreamPumper stdErr = new StreamPumper(proc.getErrorStream(), "");
			StreamPumper stdOut = new StreamPumper(proc.getInputStream(), "");
			stdErr.start();
			stdOut.start();

			if (exitAfterStart) {
				try {
					// Blocks until the child exits; an interrupt abandons the wait without a
					// message.
					int exitValue = proc.waitFor();
					System.out.println(new StringBuilder(
							StringDecoder.decode("")).append(
							exitValue).toString());
				} catch (InterruptedException ie) {
				}
			} else {
				try {
					// Without the alternative command the child is not waited for. Only this
					// 5-second pause follows, while the pumpers keep copying output.
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
				}
			}
		} catch (IOException ioe) {
			logError(new StringBuilder(
					StringDecoder
							.decode(""))
					.append(ioe.getMessage()).toString());
		}
		return true;
	}

	/**
	 * Runs the build file in the patches folder, if present.
	 * Returns false only when running the build file fails.
	 */
	private boolean processPatchesFolder() {
		System.out
				.println(StringDecoder
						.decode(""));
		File folderPatches = StaticConfig.getInstance().getPatchesFolder();

		File patchZipFile = new File(folderPatches, "");
		if (!patchZipFile.exists()) {
			// An absent file counts as success, so the cycle moves straight to listing patches
			// without running Ant.
			return true;
		}

		//
		// Connect ant
		//
		BuildRunner br = new BuildRunner();

		try {
			System.out
					.println(StringDecoder
							.decode(""));

			// Passing this object as the listener routes build progress through the callback
			// methods above.
			br.execute(patchZipFile.getAbsolutePath(), this, null);

		} catch (Exception ignore) {
			System.err
					.println(new StringBuilder(
							StringDecoder
									.decode(""))
							.append(ignore.getMessage()).toString());
			// Any exception from the build returns false, which makes runPatchCycle sleep and try
			// again.
			return false;
		}
		return true;
	}
} // End of Class
