/*
 * Runs registered end-of-day tasks whenever the calendar date changes, and also on demand.
 * getInstance lazily creates the single instance, and its constructor starts a watcher thread.
 * That thread reads FileUtils.getCurrentDate, sleeps, then runs the task list if the date read
 * afterwards differs. addTask appends to the list, and triggerEndOfDay runs it at once on the
 * caller's thread.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class EndOfDayScheduler
 {
	
	private List<EndOfDayTask> tasks = new ArrayList<EndOfDayTask>();
	private static EndOfDayScheduler instance = null;

	private void runEndOfDayTasks()
	 {
		//
		// Run tasks
		//
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(tasks.size()).toString());
		for(int index=0; index<tasks.size();index++)
		 {
			// A Throwable from one task is logged at level 40000 and the loop moves on, so later
			// tasks still run.
			try
			 {
				EndOfDayTask task = tasks.get(index);
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(task.getEodTaskName()).toString());
				task.runEndOfDayTask();
			 }
			catch(Throwable th)
			 {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(th.getMessage()).toString(), th);
			 }
		 }
	 }
	
	private EndOfDayScheduler()
	 {
		startWatcher();		
	 }
	
	private void startWatcher()
	 {
		Runnable r = new Runnable()
		 {
			public void run()
			 {
				while (true) 
				 {
					String day = FileUtils.getCurrentDate();
					
					//
					// Sleep
					//
					try
					 {
						// 600000 ms is ten minutes. The date is read before sleeping, so a change
						// of day is noticed once the sleep ends.
						Thread.sleep(600000);
					 }
					catch(InterruptedException ie)
					 {
						break;
					 }
					
					//
					// Date changed
					//
					if(!day.equals(FileUtils.getCurrentDate())) 
					 {
						runEndOfDayTasks();
					 }
				 }
			 }
		 };
		new Thread(r).start();
	 }
		
		
	public void triggerEndOfDay()
	 {
		runEndOfDayTasks();
	 }
	
	public void addTask(EndOfDayTask task)
	 {
		tasks.add(task);
	 }


	public static EndOfDayScheduler getInstance() 
	 {
		if(instance == null) 
		 {
			instance = new EndOfDayScheduler();
		 }
		
		return instance;
	 }
	
	
 }
