/*
 * Opens a URL in a web browser. openUrl first tries java.awt.Desktop. When that cannot browse, it
 * falls back to platform commands through runCommandWithUrl: up to three commands on Windows, then
 * one on macOS and one on Linux, stopping at the first that counts as started. runCommand judges
 * success by whether the process is still running just after it starts. openWithEnvBrowser is a
 * separate Linux-only route that runs an executable path built from an environment variable.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class BrowserLauncher {
	private static final String empty = "";

	public boolean openUrl(final String url) {
		// When Desktop browsing is supported, an I/O or URI syntax error returns false right away
		// and the command fallbacks are not tried.
		if (Desktop.isDesktopSupported() == true && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			} catch (IOException ie) {
				Logger2.log(40000, this, StringDecoder.decode("") + ie.getMessage() + StringDecoder.decode("") + url);
				return false;
			} catch (URISyntaxException ie) {
				Logger2.log(40000, this, StringDecoder.decode("") + ie.getMessage() + StringDecoder.decode("") + url);
				return false;
			}
		}

		// Could not launch the browse with Java, so let's figure out what to do next
		Logger2.log(10000, empty, StringDecoder.decode(""));
		if (Platform.isWindows()) {
			String exRep = System.getProperty(StringDecoder.decode(""));
			// This property check only logs a warning with the URL. It does not change which
			// commands are tried.
			if (exRep != null && exRep.equals(empty))
				Logger2.log(30000, this, StringDecoder.decode("") +
						url);

			// The commands are tried in order, and short-circuiting stops at the first one
			// runCommand reports as started.
			if (runCommandWithUrl(StringDecoder.decode(""), url))
				return true;
			else if (runCommandWithUrl(StringDecoder.decode(""), url))
				return true;
			else if (runCommandWithUrl(StringDecoder.decode(""), url))
				return true;
		}

		if (Platform.isMac() && runCommandWithUrl(StringDecoder.decode(""), url))
			return true;

		if (Platform.isLinux() && runCommandWithUrl(StringDecoder.decode(""), url))
			return true;

		Logger2.log(10000, empty, StringDecoder.decode(""));
		return false;
	}

	private boolean runCommand(String brw, List<String> cmd) {
		ProcessBuilder pB = new ProcessBuilder(cmd);
		Process proc = null;
		try {
			proc = pB.start();
			// exitValue is called straight after start. If the process has already exited, with
			// any exit code, the result is false. If it is still running, exitValue throws
			// IllegalThreadStateException, which returns true below.
			int exitValue = proc.exitValue();
			Logger2.log(10000, empty, StringDecoder.decode("") + exitValue);
			return false;
		} catch (IOException ie) {
			Logger2.log(10000, empty, StringDecoder.decode("") + brw + StringDecoder.decode("") + ie.getClass().getName() + StringDecoder.decode("") + ie.getMessage());
			return false;
		} catch (IllegalThreadStateException ie) {
			Logger2.log(10000, empty, StringDecoder.decode(""));
			return true;
		}
	}

	public boolean openWithEnvBrowser(final String url) {
		if (!Platform.isLinux())
			return false;

		// The property is read with a default value, so os is not null and equals can be called
		// safely.
		String os = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (!os.equals(StringDecoder.decode("")))
			return false;

		try {
			String brw = System.getenv(StringDecoder.decode(""));
			if (brw == null)
				return false;

			// The executable path is the environment value plus a fixed suffix, and it must exist
			// before anything is launched.
			File executable = new File(brw + StringDecoder.decode(""));
			if (executable.exists() == false)
				return false;

			List<String> cmd = new ArrayList<String>();
			cmd.add(executable.getAbsolutePath());
			cmd.add(StringDecoder.decode(""));
			cmd.add(url);

			Logger2.log(10000, empty, StringDecoder.decode("") + url);
			return runCommand(StringDecoder.decode(""), cmd);
		} catch (Throwable tb) {
			Logger2.log(20000, this, StringDecoder.decode("") + tb.getMessage());
			return false;
		}
	}

	/**
	 * The command list is exactly two entries, the browser command and the URL.
	 */
	private boolean runCommandWithUrl(String brw, String url) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(brw);
		cmd.add(url);
		Logger2.log(10000, empty, StringDecoder.decode("") + brw + StringDecoder.decode("") + url);
		boolean b = runCommand(brw, cmd);
		return b;
	}
}
