package com.velronia.logging;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.FileUtils;

import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

public class FileLogWriter implements LineSink {
	protected PrintWriter writer;

	protected String suffix;

	protected String currentStamp;

	protected String prefix;

	protected File directory;

	/**
	 * Check if a new log file is needed. If yes, create a new file.
	 */
	protected void rollOverIfNeeded() {
		String stamp = FileUtil2.currentDateStamp();
		if (currentStamp == null || !currentStamp.equals(stamp)) {
			currentStamp = stamp;
			openWriter();
		}
	}

	File currentFile() {
		String stamp = FileUtil2.currentDateStamp();
		return new File(directory, prefix + stamp + suffix);
	}

	/**
	 * If a logging program is logging for hours and the project is not
	 * restarted, rollover needs to happen. Check for the rollover at every
	 * writeLine() Sync this method to take case of multi-threaded access
	 */
	@Override
	public synchronized void writeLine(String s) {
		rollOverIfNeeded();
		if (writer != null) {
			writer.println(s);
		}
	}

	public FileLogWriter(File directory, String prefix, String suffix) {
		this.directory = directory;
		this.prefix = prefix;

		if (suffix == null) {
			suffix = StringDecoder.decode(""); //$NON-NLS-1$
		}
		if (prefix == null) {
			prefix = "";
		}
		this.prefix = prefix;
		this.suffix = suffix;

		if (!directory.exists()) {
			directory.mkdirs();
		}
	}

	private void openWriter() {
		File file = currentFile();

		LoggingFW.log(20000, this, StringDecoder.decode("") + file.getName()); //$NON-NLS-1$

		try {
			if (writer != null) {
				writer.close();
			}
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

}
