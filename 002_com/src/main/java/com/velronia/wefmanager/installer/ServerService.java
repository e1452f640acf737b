/*
 * Runs the server as a service: start prints a message and calls main, which boots the server
 * through BootLoader, prints a system property, then prints a message every 20 seconds while
 * stopRequested is false; stop sets that flag and exits the JVM with status 0.
 */
package com.velronia.wefmanager.installer;

import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.BootLoader;

import unnamed.StringDecoder;

public class ServerService {

	private static boolean stopRequested = false;
	private static ServerService instance = null;

	public static ServerService getInstance() {
		if (instance == null) instance = new ServerService();
		return instance;
	}

	private ServerService() {}

	public static void stop(String[] args) {
		System.out.println(StringDecoder.decode(""));

		stopRequested = true;
		System.exit(0);
	}

	public static void start(String[] args) {
		System.out.println(StringDecoder.decode(""));
		// start service
		main(args);
	}

	/**
	 * Try to load the server.
	 */
	public static void main(String[] args) {
		BootLoader.main(args);
		System.out.println(StringDecoder.decode("")+System.getProperty(StringDecoder.decode("")));
		while(!stopRequested) {
			FileUtils.sleepMillis(20*1000);
			System.out.println(StringDecoder.decode(""));
		}
	}
	
}
