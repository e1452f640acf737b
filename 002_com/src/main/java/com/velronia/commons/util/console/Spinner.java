package com.velronia.commons.util.console;

/**
 * This is a separate thread class that controls a spinner
 */
public class Spinner extends Thread {
	
	// marker that will be shown for each step
	private char marker = '*';
	
	// declare it as volatile
	private volatile boolean running = true; 
	
	/**
	 * Tell the spinner to stop
	 */
	public void stopSpinning(){
		running = false;
	}
	
	@Override
	public void run(){
		
		int priority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try {
		
			while(running) {
				System.out.print(unnamed.M.B("") + marker);
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex){
					Thread.currentThread().interrupt();
					break;
				}
			}
		} finally {
			Thread.currentThread().setPriority(priority);
		}
		
	}
	
	/**
	 * Creates the spinner object
	 * 
	 * @param message - Message to be displayed on the same line
	 */
	public Spinner(String message){
		
		// Show the message
		System.out.print(message);
		
	}

}
