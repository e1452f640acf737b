package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class takes care of
 * running scheduled tasks. Think of this class as an
 * scheduler. There is only one instance of this class in the VM
 * The classes that must run put themselves on this queue by 
 * calling addTask() method and must remove themselves by running
 * the removeTask() method.
 */
public class TaskScheduler {

	/**
	 * Idle state
	 */
	public static final int IDLE = 0;

	/**
	 * Running state
	 */
	public static final int RUNNING = 1;


	/** Time when the next run is scheduled to start **/
	long nextRunTime;

	/** Date/time of the last start **/
	long lastStartTime;

	/** Duration of the last run **/
	long lastDuration;

	/** Duration of the longest run **/
	long longestDuration;

	/** Start time of the longest run **/
	long longestRunStart;

	/** Am I suspended? **/
	boolean suspended;

	/** Period of time between runs in milliseconds **/
	static int interval = 60000;

	/** One instance of the manager **/
	private static TaskScheduler instance = null;

	/** List of tasks to be run **/
	private Vector<ScheduledTask> tasks = new Vector<ScheduledTask>(10);

	/** Empty String **/
	private static final String EMPTY = "";
	
	/** Current state of the Task Scheduler **/
	private int state;


	/**
	 * This method must be called to add a task to the list of tasks
	 * that need to be run.
	 */
	public void addTask(ScheduledTask task){
		tasks.add(task);
	}


	/**
	 * Set the run interval in minutes
	 */
	public static void setInterval(int minutes){
		interval = minutes * 60 * 1000;
	}


	/**
	 * Remove task from the list of tasks
	 */
	public void removeTask(ScheduledTask task) {
		tasks.remove(task);
	}


	/**
	 * Returns the state of the scheduler. The return value will 
	 * one of the constants IDLE or RUNNING
	 */
	public int getState(){
		return state;
	}

	/**
	 * Wait until the current task scheduler run has ended
	 * 
	 * @param waitTime - The maximum time to wait for the 
	 * scheduler to finish
	 */
	public boolean waitUntilIdle(long waitTime){
		
		// If the scheduler is idle, no need to wait
		if (state != RUNNING ) return true;

		// Wait until the task scheduler finishes
		long startingTime = System.currentTimeMillis();
		while(state==RUNNING){
			try {
				if (System.currentTimeMillis() - startingTime > waitTime){
					// Waited too long and it is still running
					return false;
				}
				Thread.sleep(200);
			} catch (InterruptedException ex1){ /** ignored **/ }
		}
		
		return true;
	}

	/**
	 * Returns the time when the last task was run
	 */
	public long getLastStartTime(){
		return lastStartTime;
	}


	/**
	 * Returns the amount of time it has taken for the last
	 * run task
	 */
	public long getLastDuration(){
		return lastDuration;
	}

	/**
	 * Returns the maximum time taken for the longest running 
	 * task
	 */
	public long getLongestDuration(){
		return longestDuration;
	}

	/**
	 * Returns the time when the longest run start
	 */
	public long getLongestRunStart(){
		return longestRunStart;
	}

	/**
	 * This is the main method that gets called by the clock to start
	 * the task scheduler. This method will run every "interval".
	 */
	public synchronized void runTasks(boolean silent){

		int i;
		
		// A silent run is skipped when this system property is set
		if (System.getProperty(unnamed.M.B("")) != null && silent ) return;
		
		// Update the state
		state = RUNNING;
		LoggingFW.log(10000, EMPTY, unnamed.M.B(""));

		for (i=0;i<tasks.size();){

			try {
				// Run this task
				ScheduledTask task = tasks.get(i);
				if (task != null){
					if (silent) {
						LoggingFW.log(20000, this, unnamed.M.B("") + task.getScheduledTaskName() + unnamed.M.B(""));
					}
					LoggingFW.log(10000, EMPTY, unnamed.M.B("") + task.getScheduledTaskName());
					task.runScheduledTask(silent);
					LoggingFW.log(10000, EMPTY, unnamed.M.B("") + task.getScheduledTaskName());
				}
			} catch (Throwable ex1){
				LoggingFW.log(40000, this, unnamed.M.B("") + ex1.getMessage(), ex1);
			}

			++i;
		}

		// Update the state
		state = IDLE;

	}

	/**
	 * This is the constructor of the TaskScheduler object
	 */
	private TaskScheduler(){
		startMonitor();
	}


	/**
	 * This method will return one instance of the task scheduler
	 */
	public static TaskScheduler getInstance(){
		if (instance == null) instance = new TaskScheduler();
		return instance;
	}


	/**
	 * This method must be called to run the scheduled tasks one time
	 * right now. This will block the caller until all tasks
	 * finish
	 */
	public void runOnce(){
		LoggingFW.log(20000, this, unnamed.M.B(""));
		runTasks(false);
		LoggingFW.log(20000, this, unnamed.M.B(""));

	}

	/**
	 * When this method is called, it will suspend the auto timer
	 * by setting the variable suspended to "true". Note that the 
	 * manual run will happen as always.
	 */
	public void setSuspended(boolean value){
		suspended = value;
	}

	/**
	 * Am I suspended?
	 */
	public boolean isSuspended(){
		return suspended;
	}

	/**
	 * Time when the system will run again
	 */
	public long getNextRunTime(){
		return nextRunTime;
	}
	
	public String getStatusText(){
		String str;
		
		if (state == IDLE){
			str = unnamed.M.B("");
		} else {
			str = unnamed.M.B("");
		}
		
		if (suspended) {
			str += unnamed.M.B("");
		}
		
		return str;
		
	}
	
	/**
	 * This method must be called to start the monitoring 
	 * process for the component. This method will start a 
	 * thread that runs the tasks after every interval.
	 */
	private void startMonitor(){
		state = IDLE;
		suspended = false;

		MonitorLoop monitor = new MonitorLoop(this);

		Thread thread = new Thread(monitor);
		thread.start();
	}

	/**
	 * Return a list of task names
	 */
	public List<String> getTaskNames(){
		List<String> result = new ArrayList<String>(tasks.size());
		for (int i = 0;i<tasks.size();result.add(tasks.get(i++).getScheduledTaskName()));
		return result;
		
	}

	/**
	 * Returns the interval between runs in milliseconds
	 */
	public int getInterval(){
		return interval;
	}
}
