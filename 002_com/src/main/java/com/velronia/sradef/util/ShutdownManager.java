package com.velronia.sradef.util;

import com.velronia.sradef.BootLoader;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class ShutdownManager  {
	private long startTime = System.currentTimeMillis();
	
	public long getStartTime() {
		return startTime;
	}


	
	/**
	 * Exit the server immediately, recording the reason
	 * @param reason	The reason to leave behind
	 */
	public void shutdownImmediately (final String reason) {
		
		Runnable r = new Runnable () {
			@Override
			public void run() {
				System.exit(0);
			}
		};
		
		PatchRunner.verbose = true;
		PatchRunner.buildLog = reason;
		Thread t = new Thread (r);
		t.start();
	}
	

	/**
	 * Stop Tomcat and exit the server, after an optional configured wait in milliseconds
	 * @param reason	The reason to leave behind
	 */
	public void restartServer(final String reason) {
		final int waitMs = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 0);
		
		Runnable r = new Runnable () {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				try {
					System.out.println(StringDecoder.decode(""));
					BootLoader.getInstance().stopTomcat();
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
				if (waitMs > 0) {
					try {Thread.sleep(waitMs);} catch (InterruptedException e) {}
				}
				System.exit (0);
			}
		};

		PatchRunner.silent = true;
		PatchRunner.verbose = true;
		try {
			PatchRunner.buildLog = reason;
		} 
		catch (Exception e) {}

		Thread t = new Thread (r);
		t.start();
	}
	

	
	
	private static ShutdownManager instance = null;
	public static ShutdownManager getInstance() {
		if (instance == null) {
			instance = new ShutdownManager();
		}
		return instance;
	}
	
	private ShutdownManager() {}
}
