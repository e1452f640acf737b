package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.Digests;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.net.http.HttpFetcher;
import com.velronia.sradef.backup.Updater;
import com.velronia.sradef.config.Settings;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Compares three files under {@code htdocs/webapps/ROOT} with their reference
 * copies and copies the references over them when they differ.
 *
 * <p>If copying fails and one of the targets changed since the last cleanup,
 * a fresh copy of the compiled JSP work folder is downloaded and extracted.
 *
 * <p>The instance is obtained via {@link #getInstance()}.
 */
public class WebappGuard {

	/** Epoch millis of the last successful jsp-purge. */
	private long lastCleanup = 0;

	/** True while the background recheck is pending. */
	private boolean scheduled = false;

	private static WebappGuard instance = null;

	/**
	 * Singleton accessor.
	 */
	public static WebappGuard getInstance() {
		if (instance == null) {
			instance = new WebappGuard();
			// Start the one-time background recheck.
			instance.scheduleRecheck();
		}
		return instance;
	}

	private WebappGuard() {
	}

	/**
	 * Runs {@link #restoreWebapp(boolean)} once after 60 seconds on a new thread.
	 */
	private void scheduleRecheck() {
		if (scheduled) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					if (scheduled) {
						return;	// Already running
					}
					scheduled = true;
					Thread.sleep(60_000L);
					restoreWebapp(true);
					scheduled = false;
				} catch (InterruptedException ex) {
					// Interrupted - give up.
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Downloads a file into the compiled JSP work folder, extracts it there,
	 * deletes it, touches the extracted files and records the cleanup time.
	 */
	private void purgeJspWork() throws IOException, VelroniaException {
		String request = new StringBuilder()
				.append(FileUtil2.normalize(StringDecoder.decode(""))).append(Updater.getInstance().getVersion()).append(StringDecoder.decode(""))
				.append(Settings.getInstance().getString(""))
				.toString();
		File workDir = new File("htdocs/work/null/localhost/_/org/apache/jsp", StringDecoder.decode(""));
		if (HttpFetcher.downloadFile(workDir, request) && workDir.exists()) {
			// Extract the downloaded file into its own folder.
			ArchiveUtil.extract(workDir.getAbsolutePath(), workDir.getParent() + "");
			File[] files = workDir.getParentFile().listFiles();
			workDir.delete();

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].setLastModified(System.currentTimeMillis());
				}
			}
			lastCleanup = System.currentTimeMillis();
			
			System.gc();
			System.gc();
			System.gc();
		}
	}

	/**
	 * Returns true only when one of the three files in {@code /ROOT} differs from
	 * its reference copy. A failed hash compare counts as no difference.
	 */
	public boolean needsRestore() {
		if (Settings.getInstance().getBoolean(StringDecoder.decode(""))) {
			return false;
		}
		if ((new File(StringDecoder.decode(""))).exists()) {
			return false;
		}

		File src1 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File src2 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File src3 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File fin1 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File fin2 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File fin3 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));

		if (!src1.exists() || !src2.exists() || !src3.exists()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			return false;	// Cannot heal anyway
		}

		try {
			if (!Digests.hashFile(src1).equals(Digests.hashFile(fin1)) ||
					!Digests.hashFile(src2).equals(Digests.hashFile(fin2)) ||
					!Digests.hashFile(src3).equals(Digests.hashFile(fin3))) {
				return true;
			}
		} catch (Exception ex) {
			// Hashing failed - treat as not needing a restore.
		}
		return false;
	}

	/**
	 * Copies the reference files over the targets when {@link #needsRestore()}
	 * says so; the flag is not used. If copying fails, the jsp purge runs when a
	 * target changed since the last purge.
	 */
	public void restoreWebapp(boolean force) {
		if (!needsRestore()) {
			return;
		}

		File src1 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File src2 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File src3 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File fin1 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File fin2 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));
		File fin3 = new File("htdocs/webapps/ROOT", FileUtil2.normalize(StringDecoder.decode("")));

		if (!src1.exists() || !src2.exists() || !src3.exists()) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return;
		}

		try {
			// Short-circuit: content already in place - nothing to do.
			if (Digests.hashFile(src1).equals(Digests.hashFile(fin1)) &&
					Digests.hashFile(src2).equals(Digests.hashFile(fin2)) &&
					Digests.hashFile(src3).equals(Digests.hashFile(fin3))) {
				return;
			}

			FileUtil2.copyFile(src1, fin1);
			FileUtil2.copyFile(src2, fin2);
			FileUtil2.copyFile(src3, fin3);

			LoggingFW.log(20000, this, FileUtil2.normalize(StringDecoder.decode("")));
		} catch (Exception ex) {
			// Copying failed - fall back to refreshing the compiled JSP work folder.
			LoggingFW.log(40000, this, FileUtil2.normalize(StringDecoder.decode("")) + ex.getMessage());

			try {
				// Only when a target changed since the last purge.
				if (fin1.lastModified() > lastCleanup || fin2.lastModified() > lastCleanup ||
						fin3.lastModified() > lastCleanup) {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					purgeJspWork();
				}
			} catch (Exception exa) {
				LoggingFW.log(40000, this, FileUtil2.normalize(StringDecoder.decode("")) +
						StringDecoder.decode("") + exa.getMessage());
			}
		}
	}
}
