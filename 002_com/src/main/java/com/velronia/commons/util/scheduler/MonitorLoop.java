package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * This is a separate thread class that runs the task
 * scheduler periodically
 */
class MonitorLoop implements Runnable {

	final TaskScheduler scheduler;
	
	MonitorLoop(TaskScheduler scheduler){
		this.scheduler = scheduler;
	}
	/**
	 * The main method that gets called when a separate thread
	 * is started on the TaskScheduler and waits for the interval
	 * before each auto run
	 */
	@Override
	public void run(){

		while(true){
			
			// Now wait for sometime
			Thread.currentThread().setName(unnamed.M.B(""));
			scheduler.nextRunTime = System.currentTimeMillis() + TaskScheduler.interval;
			try {
				Thread.sleep(TaskScheduler.interval);
			} catch (InterruptedException ex1) { /** ignore **/ }

			// Check to see if we are suspended 
			if (scheduler.suspended){
				LoggingFW.log(20000, this, unnamed.M.B(""));
				continue;
			}

			// Start the task scheduler
			scheduler.lastStartTime = System.currentTimeMillis();
			
			// Run the task scheduler. Note that we are setting silent => false
			scheduler.runTasks(false);
			scheduler.lastDuration = System.currentTimeMillis() - scheduler.lastStartTime;
			if (scheduler.lastDuration > scheduler.longestDuration) {
				scheduler.longestDuration = scheduler.lastDuration;
				scheduler.longestRunStart = scheduler.lastStartTime;
			}
		}

	}
}
