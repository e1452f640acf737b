/*
 * Runs an encryption or decryption pass over a directory tree and tallies the per-file result
 * codes received through the FileResultListener callback. process reads the key from
 * SettingsStore, passes this object as the listener to FileEncryptor.processDirectory, records
 * start and end times, then calls closeLog. When built with logToFile, a log file in the temp
 * directory is opened up front and each non-warning result appends a line to it. closeLog then
 * mails a report built from this object through SecurityEventMailer and deletes the file.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.listener.FileResultListener;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

public class ActionLog implements FileResultListener {

	/**
	 * Assigned before the stream is opened, so it can be non-null even when a failed open left
	 * writer null.
	 */
	private File logFile;
	private OutputStreamWriter writer;
	private FileOutputStream fileStream;
	/**
	 * Fixed at construction; it gates opening the file, per-file writes, and the mail-and-delete
	 * step in closeLog.
	 */
	private boolean logToFile;
	
	/**
	 * Updated by onFileProcessed: code 1 counts as success, -5 as warning, -6 as error, and any
	 * other code as info.
	 */
	private int warningCount;
	private int errorCount;
	private int infoCount;
	private int successCount;
	
	/**
	 * Wall-clock millis set by process; endTime stays 0 when process returns early for a missing
	 * key.
	 */
	private long startTime, endTime;
	
	public ActionLog (boolean logToFile) {
		this.logToFile = logToFile;
		if (logToFile) {
			openLogFile();
		}
	}
	
	public int getWarningCount () {
		return this.warningCount;
	}
	
	public int getErrorCount () {
		return this.errorCount;
	}
	
	public int getInfoCount () {
		return this.infoCount;
	}

	public int getSuccessCount () {
		return this.successCount;
	}

	public long getStartTime () {
		return this.startTime;
	}

	public long getEndTime () {
		return this.endTime;
	}
	
	public File getLogFile () {
		return this.logFile;
	}
	
	/**
	 * <p>
	 * This method spawns and thread and works asynchronously from the calling client.
	 * </p>
	 * @param rootDir
	 * @param enc
	 */
	public void submitAsync (final File rootDir, boolean enc) {
		final boolean encrypt = enc;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				process(rootDir, encrypt);
			}
		};
		// The thread is started and not kept, so callers cannot join it and read results through
		// the getters afterwards.
		Thread t = new Thread (r);
		t.start();
	}

	public void process(File rootDir, boolean encrypt) {

		String actionName = encrypt ? StringDecoder.decode("") : StringDecoder.decode("");
		
		LoggingFW.log(20000, this, actionName + StringDecoder.decode(""));
		this.startTime = System.currentTimeMillis();
		
		SettingsStore ss = SettingsStore.getInstance();
		String pwd = ss.getEncryptionKey();
		// Returns before any processing and before closeLog, so no report is sent for this run.
		if (pwd == null || pwd.isEmpty()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			SecurityEventMailer.getInstance().sendStartupReport();
			return;
		}

		FileEncryptor fe = new FileEncryptor();
		fe.processDirectory(this, rootDir, encrypt, pwd, true);

		this.endTime = System.currentTimeMillis();
		// Elapsed time is endTime minus startTime, e.g. a run from 1000 to 2500 gives 1500 millis
		// for FileUtils.formatTime.
		LoggingFW.log(20000, this, actionName + StringDecoder.decode("") + FileUtils.formatTime(this.endTime - this.startTime));
		
		// Runs last so the object handed to sendReport already holds the final counts and times.
		this.closeLog();
	}
	
	private void openLogFile () {
		try {
			// The current millis sits in the name, so runs started in different milliseconds get
			// distinct files.
			this.logFile = new File(TempFileManager.getInstance().getTempDir(), StringDecoder.decode("") + System.currentTimeMillis() + StringDecoder.decode(""));
			this.fileStream = new FileOutputStream(logFile);
			this.writer = new OutputStreamWriter(this.fileStream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// On failure writer stays null, and onFileProcessed then skips writing lines.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}		
	}
	
	private void closeLog() {
		if (this.writer != null) {
			try {
				// Closing the OutputStreamWriter also closes fileStream beneath it.
				this.writer.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}
		
		// The report is sent and the file deleted even if closing the writer failed.
		if (logToFile) {
			SecurityEventMailer.getInstance().sendReport(this);
			this.getLogFile().delete();
		}
	}
	
	//	------------------------------------------------------------------------
	//	Following are the private helper methods.
	//	------------------------------------------------------------------------
	private String codeLabel (int code) {
		// The default branch covers 0 and any code outside -6 to 1.
		switch (code) {
			case -6:
				return StringDecoder.decode("");
			case -5:
				return StringDecoder.decode("");
			case -4:
				return StringDecoder.decode("");
			case -3:
				return StringDecoder.decode("");
			case -2:
				return StringDecoder.decode("");
			case -1:
				return StringDecoder.decode("");
			case 1:
				return StringDecoder.decode("");
			default:
				return StringDecoder.decode("");
		}
	}
	
	
	/**
	 * <p>
	 * Counts the result code for a processed file and, when logging to a file, writes
	 * a line for it.  Code -5 is only counted, never written.
	 * </p>
	 * @param file
	 * @param code
	 */
	@Override
	public void onFileProcessed (File file, int code) {
		
		LoggingFW.log(20000, this,  StringDecoder.decode("") + code + StringDecoder.decode("") + file.getAbsolutePath());
		
		// Example: code -3 falls to the else branch, raises infoCount, and is written with the
		// codeLabel(-3) prefix.
		if (code == 1) {
			this.successCount++;
		} else if (code == -5) {
			this.warningCount++;
			return;
		} else if (code == -6) {
			this.errorCount++;
		} else {
			this.infoCount++;
		}

		// Skips writing when file logging is off or the file could not be opened.
		if (!logToFile || writer == null) return;
		
		String s = codeLabel(code) + StringDecoder.decode("") + file.getAbsolutePath() + "\r\n";
		try {
			writer.write(s);
		} catch (IOException e) {
			// A failed write is only logged; the count was already raised and processing goes on.
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
		}

	}

}
