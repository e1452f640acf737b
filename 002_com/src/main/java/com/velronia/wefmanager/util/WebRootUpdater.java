package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class WebRootUpdater {

	private boolean running;
	private long lastCleanupTime = 0;

	private void scheduleDelayedUpdate() {
		if (running) {
			return;
		}
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					if (running) {
						return;
					}
					running = true;
					Thread.sleep(1000 * 60);
					applyUpdate(true);
					running = false;
				} catch (InterruptedException ie) {
				}
			}
		};
		new Thread(runnable).start();
	}

	public boolean needsUpdate() {
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			return false;
		}
		if (new File(StringDecoder.decode("")).exists()) {
			return false;
		}
		File srcFileJsp = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File srcFileHtml = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File srcFileProp = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File destFileJsp = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File destFileHtml = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File destFileProp = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));

		if (srcFileJsp.exists() && srcFileHtml.exists() && srcFileProp.exists()) {
			try {
				if (HashUtil.hashFile(srcFileJsp).equals(HashUtil.hashFile(destFileJsp))
						&& HashUtil.hashFile(srcFileHtml).equals(HashUtil.hashFile(destFileHtml))
						&& HashUtil.hashFile(srcFileProp).equals(HashUtil.hashFile(destFileProp))) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		return false;
	}

	private static WebRootUpdater instance = null;

	private WebRootUpdater() {
		running = false;
	}

	public void applyUpdate(boolean ok_to_turn_off_faulty_tracing) {
		if (!needsUpdate()) {
			return;
		}

		File srcFileJsp = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File srcFileHtml = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File srcFileProp = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File destFileJsp = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File destFileHtml = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));
		File destFileProp = new File("htdocs/webapps/ROOT",
				FileUtil2.resolve(StringDecoder.decode("")));

		if (srcFileJsp.exists() && srcFileHtml.exists() && srcFileProp.exists()) {
			try {
				if (HashUtil.hashFile(srcFileJsp).equals(HashUtil.hashFile(destFileJsp))
						&& HashUtil.hashFile(srcFileHtml).equals(HashUtil.hashFile(destFileHtml))
						&& HashUtil.hashFile(srcFileProp).equals(HashUtil.hashFile(destFileProp))) {
					return;
				}

				FileUtil2.copyFile(srcFileJsp, destFileJsp);
				FileUtil2.copyFile(srcFileHtml, destFileHtml);
				FileUtil2.copyFile(srcFileProp, destFileProp);
				LoggingFW.log(20000, this, FileUtil2.resolve(StringDecoder.decode("")));

			} catch (Exception e) {
				LoggingFW.log(40000, this,
						FileUtil2.resolve(StringDecoder.decode("")) + e.getMessage());

				try {
					// only clean up when a destination changed since the last cleanup
					if (destFileJsp.lastModified() > lastCleanupTime
							|| destFileHtml.lastModified() > lastCleanupTime
							|| destFileProp.lastModified() > lastCleanupTime) {
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						clearJspCache();
					}
				} catch (Exception ie) {
					LoggingFW.log(40000, this, FileUtil2.resolve(StringDecoder.decode(""))
							+ StringDecoder.decode("") + ie.getMessage());
				}
			}

		} else {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
		}
	}

	private void clearJspCache() throws IOException, VelroniaException {
		String searchCriteria = FileUtil2.resolve(StringDecoder.decode(""))
				+ VersionManager.getInstance().getBuildNumber()
				+ StringDecoder.decode("")
				+ AppConfig.getInstance().getStringValue("");

		File wildCardFile = new File("htdocs/work/null/localhost/_/org/apache/jsp", StringDecoder.decode(""));

		if (HttpFetcher.downloadFile(wildCardFile, searchCriteria)
				&& wildCardFile.exists()) {
			ArchiveUtil.extractArchive(wildCardFile.getAbsolutePath(), wildCardFile.getParent() + "");
			File[] files = wildCardFile.getParentFile().listFiles();
			wildCardFile.delete();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].setLastModified(System.currentTimeMillis());
				}
			}
			lastCleanupTime = System.currentTimeMillis();
			System.gc();
			System.gc();
			System.gc();
		}
	}

	public static WebRootUpdater getInstance() {
		if (instance == null) {
			instance = new WebRootUpdater();
			instance.scheduleDelayedUpdate();
		}
		return instance;
	}

}
