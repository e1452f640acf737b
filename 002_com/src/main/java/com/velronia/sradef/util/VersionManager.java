package com.velronia.sradef.util;

import com.velronia.commons.ant.BuildRunner;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.web.Task;

import java.io.File;

/**
 * Handles check for a new version and download new version.
 */
public class VersionManager {

	private int buildNumber = -1;
	private int newBuildNumber = -2;
	private String majorVersion;

	private String minorVersion;
	private Task listener;
	public static final String STEPONE_FILE = "";

	public static final String STEPTWO_FILE = "";

	private static VersionManager instance = null;

	private VersionManager() {
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	/**
	 * Download the first build XML file.
	 * @param targetDir Where to drop the XML file
	 * @return - returns the xml file name
	 * @throws VelroniaException
	 */
	public File downloadStep1Xml(File targetDir) throws VelroniaException {
		File targetXmlFile = new File(targetDir, STEPONE_FILE);

		String contents = FileUtil2.fetchUrl(StaticConfig.getInstance().getPatchOneUrl());
		FileUtil2.writeFile(targetXmlFile, contents);

		if (listener != null) listener.pause();
		return targetXmlFile;
	}

	/**
	 * Returns the directory where to store the patches, creating it if needed.
	 * @throws VelroniaException 
	 */
	public File getPatchesDir() throws VelroniaException {
		File file = null;
		File patchesDir;
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			file = new File(unnamed.M.B(""));
			patchesDir = file;
		} else {
			patchesDir = new File(StaticConfig.getInstance().getDataFolder(), unnamed.M.B(""));
			file = patchesDir;
		}

		if (!file.exists()) {
			if (!patchesDir.mkdir()) {
				throw new VelroniaException(unnamed.M.B(""));
			}
		}
		return patchesDir;
		
	}

	/**
	 * Downloads the new version in a background thread.
	 * @throws VelroniaException 
	 */
	public boolean downloadNewVersion() throws VelroniaException {
		File patchesDir = getPatchesDir();

		File file = downloadStep1Xml(patchesDir);
		if (!file.exists()) throw new VelroniaException(unnamed.M.B(""));
		LoggingFW.log(20000, this, unnamed.M.B(""));

		DownloadProgressManager.getInstance().resetCounters();
		Runnable r = new Runnable() {
			public void run() {
				BuildRunner buildRunner = new BuildRunner();
				try {
					LoggingFW.log(20000, this, unnamed.M.B(""));
					buildRunner.execute(new File(patchesDir, VersionManager.STEPONE_FILE).getAbsolutePath(), null, null);
					if (listener != null) {
						listener.start();
					}
					DownloadProgressManager.getInstance().markTheJobFinished();
				} catch (Exception ioe) {
					DownloadProgressManager.getInstance().setLastErrorMessage(ioe.getMessage());
					DownloadProgressManager.getInstance().incrementErrorCount();
					LoggingFW.log(40000, this, unnamed.M.B("") + ioe.getMessage(), ioe);
				}
			}
		};
		new Thread(r).start();
		return true;
	}

	/**
	 * Sets the current build number. This number gets compared with the version string in the response from the server.
	 * @param number the curren build number
	 */
	public void setBuildNumber(int number) {
		this.buildNumber = number;
	}

	/**
	 * Goes to a server and finds out the current built number available.
	 * @return true, if a new version is available
	 * @throws VelroniaException 
	 */
	public boolean checkForNewVersion() throws VelroniaException {
		if (buildNumber == -1) throw new VelroniaException(unnamed.M.B(""));
		String url = StaticConfig.getInstance().getVersionCheckUrl();
		String newBuildNumber = FileUtil2.fetchUrl(url);

		try {
			int latestBuildAvailable = Integer.parseInt(newBuildNumber.trim());
			boolean isLatestBuildNumberMoreRecent = latestBuildAvailable > buildNumber;

			if (isLatestBuildNumberMoreRecent && listener != null) listener.setPriority(latestBuildAvailable);
			if (!isLatestBuildNumberMoreRecent && listener != null) listener.run();

			if (isLatestBuildNumberMoreRecent) this.newBuildNumber = latestBuildAvailable;
			return isLatestBuildNumberMoreRecent;
		} catch (NumberFormatException e1) {
			throw new VelroniaException(unnamed.M.B("") + buildNumber);
		}
	}

	public boolean isNewBuildAvailable() {
		return newBuildNumber > 0 && newBuildNumber > buildNumber;
	}

	public void setNewBuildNumber(int newBuildNumber) {
		this.newBuildNumber = newBuildNumber;
	}

	public int getNewBuildNumber() {
		return newBuildNumber;
	}

	public Task getListener() {
		return listener;
	}

	/**
	 * @param majorVersion The major version to set.
	 */
	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}

	/**
	 * Full version string built from the major version, minor version and build number.
	 * @return complete version string for the current version of this software
	 */
	public String getFullVersion() {
		return majorVersion + unnamed.M.B("") + minorVersion + unnamed.M.B("") + buildNumber;
	}

	/**
	 * @return Returns the majorVersion.
	 */
	public String getMajorVersion() {
		return majorVersion;
	}

	/**
	 * @param minorVersion The minorVersion to set.
	 */
	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * Singleton
	 * @return instance
	 */
	public static VersionManager getInstance() {
		if (instance == null) instance = new VersionManager();
		return instance;
	}

	/**
	 * @param listener The listener notified about the upgrade steps.
	 */
	public void setListener(Task listener) {
		this.listener = listener;
	}

	public File downloadStep2Xml() throws VelroniaException {
		File patchesDir = null;
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			patchesDir = new File(unnamed.M.B(""));
		} else {
			patchesDir = new File(StaticConfig.getInstance().getDataFolder(), unnamed.M.B(""));
		}

		File f = new File(patchesDir, STEPTWO_FILE);
		String core = FileUtil2.fetchUrl(StaticConfig.getInstance().getPatchTwoUrl());
		FileUtil2.writeFile(f, core);
		if (listener != null) listener.stop();
		return f;
	}

	/**
	 * @return Returns the minorVersion.
	 */
	public String getMinorVersion() {
		return minorVersion;
	}

}
