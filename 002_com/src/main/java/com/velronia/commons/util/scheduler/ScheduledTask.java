package com.velronia.commons.util.scheduler;

/**
 * This is an interface for tasks that must be scheduled 
 */
public interface ScheduledTask {

	/**
	 * This is the name of the schedule task
	 */
	public String getScheduledTaskName();

	/**
	 * This method will be called by the scheduled task manager
	 */
	public void runScheduledTask(boolean silent);

}
