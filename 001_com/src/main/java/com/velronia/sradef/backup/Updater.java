/*
 * Tracks the installed and latest available version numbers, checks a version file for a newer
 * number, and runs an Ant build in a background thread to apply an update. checkForUpdate needs
 * setCurrentVersion first. startUpdate prepares the update directory and copies a file into it
 * before starting the build. Progress goes to an optional ProgressListener and to the shared
 * ProgressTracker.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.web2.ProgressListener;
import com.velronia.x.build.AntRunner;
import com.velronia.x.build.progress.ProgressTracker;
import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import unnamed.StringDecoder;

public class Updater {
	
	private String version;
	public static final String EMPTY_NAME = "";
	public static final String EMPTY_PATH = "";
	private String name;
	private int latestVersion;
	private static Updater instance = null;
	private ProgressListener listener;
	/**
	 * -1 means not set yet, and checkForUpdate refuses to run in that state.
	 */
	private int currentVersion = -1;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	public ProgressListener getListener() {
		return listener;
	}




	public static Updater getInstance() {
		if (instance == null) instance = new Updater();
		return instance;
	}
	
	public boolean isUpdateAvailable() {
		// latestVersion starts at -2, so no update is reported until a positive latest version is
		// set or found.
		if (latestVersion > 0 && latestVersion > currentVersion) return true;
		return false;
	}
	
	
	public void setCurrentVersion(int rlCurrentVersion) {
		currentVersion = rlCurrentVersion;
	}

	public void setLatestVersion(int rlLatestVersion) {
		latestVersion = rlLatestVersion;
	}


	public boolean checkForUpdate() throws VelroniaException {
		if (currentVersion == -1) throw new VelroniaException(StringDecoder.decode(""));

		String updateFile = FileUtil2.readFile(ServerConfig.getInstance().getWebRoot());
		try {
			// Example: current is 5 and the file text " 7\n" trims to 7, which is greater, so the
			// listener gets onProgress(7), latestVersion becomes 7 and true is returned. Text that
			// is not a number raises VelroniaException carrying the current version.
			int ver = Integer.parseInt(updateFile.trim());
			boolean b = ver > currentVersion;
			if (b && listener != null) listener.onProgress(ver);
			if (!b && listener != null) listener.onStart();
			if (b) latestVersion = ver;
			return b;
		
		} catch (NumberFormatException e) {
			throw new VelroniaException(StringDecoder.decode("") + currentVersion);
		}
		
	}


	
	public File writeVersionFile(File dir) throws VelroniaException {
		File ver = new File(dir, EMPTY_PATH);
		// Copies the text of the file at the config path into the fixed-named file in dir, then
		// notifies the listener through onReset.
		String adminPage = FileUtil2.readFile(ServerConfig.getInstance().getConfigPath());
		FileUtil2.writeFile(ver,  adminPage);
		if (listener != null) listener.onReset();
		return ver;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean startUpdate() throws VelroniaException {
		File dir = getUpdateDir();
		File ver = writeVersionFile(dir);
		// The build starts only after the version file is confirmed on disk.
		if (!ver.exists()) throw new VelroniaException(StringDecoder.decode(""));
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		ProgressTracker.getInstance().reset();

		Runnable runTask = new Runnable() {
			
			@Override
			public void run() {
				AntRunner runner = new AntRunner();
				try {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					// Runs on its own thread, so startUpdate returns true before the build ends.
					// Success calls onCancel and marks the tracker finished, while failure puts
					// the message on the tracker label and calls hit.
					runner.runBuild(new File(dir, EMPTY_PATH).getAbsolutePath(), null, null);
					if (listener != null) listener.onCancel();
					ProgressTracker.getInstance().markFinished();
					
				} catch (Exception e) {
					ProgressTracker.getInstance().setLabel(e.getMessage());
					ProgressTracker.getInstance().hit();
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
				}
			}
		};
		new Thread(runTask ).start();
		return true;
	}


	public void setVersion(String ver) {
		version = ver;
	}


	public int getLatestVersion() {
		return latestVersion;
	}


	public String getVersion() {
		return version;
	}


	public void setListener(ProgressListener prgListener) {
		this.listener = prgListener;
	}


	public int getCurrentVersion() {
		return currentVersion;
	}


	public File getUpdateDir() throws VelroniaException {
		File file;
		File dir;
		if (ServerConfig.getInstance().getHomeDir().isEmpty()) {
			dir = new File(StringDecoder.decode(""));
			file = dir;
		} else {
			dir = new File(ServerConfig.getInstance().getHomeDir(), StringDecoder.decode(""));
			file = dir;
		}
		// mkdir creates only the last level, so the parent must already exist; an empty home dir
		// makes the code use a decoded path on its own instead.
		if (!file.exists() && !dir.mkdir()) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		return dir;
	}


	public String describe() {
		return name + StringDecoder.decode("") + version +  StringDecoder.decode("") + currentVersion;
	}
	
	private Updater() {
		super();
		latestVersion = -2;
	}


	public File prepareConfigDir() throws VelroniaException {
		File file;
		File dir;
		if (ServerConfig.getInstance().getHomeDir().isEmpty()) {
			dir = new File(StringDecoder.decode(""));
		}
		else {
			dir = new File(ServerConfig.getInstance().getHomeDir(), StringDecoder.decode(""));
		}
		// Unlike getUpdateDir, dir is not created here before the file is written.
		file = new File(dir, EMPTY_PATH);
		String adminPage = FileUtil2.readFile(ServerConfig.getInstance().getInstallDir());
		FileUtil2.writeFile(file,  adminPage);
		if (listener != null) listener.onFinish();
		return file;
	}




}
