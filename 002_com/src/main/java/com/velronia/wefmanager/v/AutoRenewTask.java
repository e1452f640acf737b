/*
 * Lazily created singleton that registers itself with the task scheduler when constructed. On each
 * scheduled run, once nextCheckTime has passed and the 8 am cutoff has been reached, it pushes the
 * next attempt to the start of the following day and then runs the license renewal, logging the
 * status code it returns.
 */
package com.velronia.wefmanager.v;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import unnamed.StringDecoder;

public class AutoRenewTask implements ScheduledTask {
	
	private static final String logTag = "AutoRenewTrigger";
	/**
	 * Starts at 0, so the first run always goes on to the cutoff check.
	 */
	long nextCheckTime;
	private static AutoRenewTask instance = null;
	
	public static AutoRenewTask getInstance() {
		if ( instance == null ) {
			instance = new AutoRenewTask(); 
		}
		return instance;
	}
	
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
	
	private AutoRenewTask() {
		TaskScheduler.getInstance().addTask(this);
	}

	@Override
	public void runScheduledTask(boolean b) {
		
		// A true flag makes the run do nothing.
		if ( b ) {
			return;
		}
		
		try {
			if ( System.currentTimeMillis() < nextCheckTime ) {
				// Not time to check yet
				LoggingFW.log(10000, logTag, StringDecoder.decode(""));
				return;
			}
			
			// Check if we can proceed further
			LicenseRenewal lr = new LicenseRenewal();
			if ( lr.isPastCutoff() == false ) {
				return;
			}
			
			LoggingFW.log(10000, logTag, StringDecoder.decode(""));
			
			// Set the value to check 24 hrs from now
			nextCheckTime = FileUtils.startOfDay(System.currentTimeMillis() + 86400000L);

			// Renewal Activity
			int status = lr.runRenewal();
			LoggingFW.log(10000, logTag, StringDecoder.decode("") + status);
		
		} catch ( Throwable t ) {
			// Errors are logged and swallowed. Because nextCheckTime is set before runRenewal, a
			// failed renewal still waits until the next day.
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}
}
