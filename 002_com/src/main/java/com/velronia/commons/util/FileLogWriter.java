/*
 * Keeps one buffered, appending PrintWriter per file name, opening it on the first writeLine and
 * caching it in a Hashtable. Writes never flush, so lines reach the file only when TaskScheduler
 * calls runScheduledTask or a caller calls flush. Creating the singleton registers it with
 * TaskScheduler.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helps buffer writes into various files. The collection of file writers is
 * flushed by the task scheduler.
 */
public class FileLogWriter implements ScheduledTask {
	
	private Hashtable<String, PrintWriter> writers = new Hashtable<String, PrintWriter>();

	private static FileLogWriter instance = null;

	/**
	 * Synchronized so two threads cannot each open a separate writer for the same name.
	 */
	public synchronized void writeLine( String content, String fileName) throws VelroniaException {
		PrintWriter writer = writers.get( fileName);
		if( writer == null) {
			writer = openWriter( fileName);
		}
		writer.println(  content);
	}
	
	public static FileLogWriter getInstance() {
		if( instance == null) {
			instance = new FileLogWriter();
		}
		return instance;
	}
	
	private FileLogWriter() {
		TaskScheduler.getInstance().addTask(this);
	}

	private PrintWriter openWriter( String fileName) throws VelroniaException {
		try {
			// The true argument to FileWriter appends to an existing file, and autoflush false
			// leaves flushing to runScheduledTask. An IOException is wrapped in VelroniaException
			// with its cause kept.
			PrintWriter writer = new PrintWriter( new BufferedWriter( new FileWriter( fileName, true)), false);
			writers.put( fileName, writer);
			return writer;
		} catch( IOException e) {
			throw new VelroniaException( e.getMessage(), e);
		}		
	}
	
	@Override
	public void runScheduledTask( boolean flush) {
		for( Enumeration<PrintWriter> enumeration = writers.elements(); enumeration.hasMoreElements();) {
			PrintWriter writer = enumeration.nextElement();
			writer.flush();
			if( flush) {
				writer.close();
			}
		}		
	}

	/**
	 * Flushes all writers without closing them.
	 */
	public void flush()
	{
		runScheduledTask( false);
	}
	
	@Override
	public String getScheduledTaskName() {
		return _SC.B("");
	}
	
}
