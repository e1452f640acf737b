package com.velronia.wefmanager.launcher;


import com.velronia.commons.util.FileUtil2;
import unnamed.StringDecoder;

public class Launcher { 
	private static Launcher instance = null;
	private static boolean exitRequested = false; 
	
	public static void shutdown(String args[]) {
		System.out.println(StringDecoder.decode(""));
		exitRequested = true;
		System.exit(0);
	}

	public static void restart(String args[]) {
		System.out.println(StringDecoder.decode(""));
		main(args);
	}
	private Launcher() {
	}

	/**
	 * Starts the server. main() will hang until a request to shutdown is received 
	 * @param args	Passed on to the server launcher
	 */
	public static void main(String args[]) {
		com.velronia.sradef.Launcher.main(args);
		System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
		while ( !exitRequested ) {
			FileUtil2.sleep(20000);
			System.out.println(StringDecoder.decode(""));
		}
	}
 
	public static Launcher getInstance() {
		if (instance == null) {
			instance = new Launcher();
		}
		return instance;
	}
}
