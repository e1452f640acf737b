/*
 * Lazily created singleton that ends the process from a separate thread. exitWithMessage records
 * the message on Launcher and exits at once with status 0. scheduleShutdown also marks Launcher as
 * failed. It then starts a ShutdownTask, which stops the ServerController before exiting, using an
 * extra delay read from Settings that defaults to 0.
 */
package com.velronia.sradef.backup;

import com.velronia.sradef.config.Settings;

import unnamed.StringDecoder;

public class ShutdownManager {
	
	private static ShutdownManager instance = null;
	private long startTime = System.currentTimeMillis();
	
	public static ShutdownManager getInstance() {
	    if(instance == null) {
	    	instance = new ShutdownManager();
	    }
	    return instance;
	}
	
	private ShutdownManager() {
	}

	public void exitWithMessage( final String message ){
		Runnable shutdownTask = new Runnable() {
			@Override
			public void run() {
				System.exit(0);
			}
		};
		Launcher.started = true ;
		Launcher.lastMessage = message;   
		new Thread( shutdownTask ).start();		
	}

	public long getStartTime() {
		return startTime;
	}

	public void scheduleShutdown(String message) {
		
		int delay = Settings.getInstance().getInt(StringDecoder.decode(""), 0); 
		
		ShutdownTask shutdownTask = new ShutdownTask(this, delay);
		Launcher.failed = true ;
		Launcher.started = true ;
		try { 
			Launcher.lastMessage = message;  
		}catch(Exception ex ){}
		new Thread( shutdownTask ).start();
	}
}
