package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

public class DailyLogger implements VelroniaLogger {
	protected String currentDateStr;
	protected PrintWriter currentWriter;
	protected String suffix;
	protected String prefix;
	protected File folder;

	/**
	 * The logger is passed with the folder to store the logs. It automatically creates
	 * the log files on a daily basis - so in a way it s not a totally daily log, because
	 * it create a new file when the date rolls over
	 */
	public DailyLogger( File folder, String prefix, String suffix ) {
		this.folder	= folder;
		this.prefix	= prefix;

		if ( suffix == null )
			suffix	= StringDecoder.decode("");
		if ( prefix == null )
			prefix	= "";
		this.prefix	= prefix;
		this.suffix	= suffix;

		if ( folder.exists() == false )
			folder.mkdirs();
	}

	/**
	 * Figures out what the current file is, and updates the internal objects
	 */
	protected void updateLoggerFile() {
		String theDateStr	= FileUtil2.currentDateString();
		if ( currentDateStr == null || currentDateStr.equals( theDateStr ) == false ) {
			currentDateStr	= theDateStr;
			openLogFile();
		}
	}

	/**
	 * Closes the current log file and opens the new log file. Called when the
	 * date rolls over
	 */
	private void openLogFile() {
		File f	= getCurrentFile();
		LoggingFW.log( 20000, this, StringDecoder.decode("") + f.getName() );
		try {
			if ( currentWriter != null ) {
				currentWriter.close();
			}
			currentWriter	= new PrintWriter( new OutputStreamWriter( new FileOutputStream   ( f, true), StandardCharsets.UTF_8 ), true );
		} catch (FileNotFoundException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage() );
		}
	}

	/**
	 * Writes the message  to the current log file
	 */
	public synchronized void log(String msg) {
		updateLoggerFile();
		if ( currentWriter != null ) {
			currentWriter.println( msg );
		}
	}

	/**
	 * Returns the current logging file name, based on the date
	 */
	File getCurrentFile() {
		String theDateStr	= FileUtil2.currentDateString();
		return new File( folder, prefix + theDateStr + suffix );
	}

}
