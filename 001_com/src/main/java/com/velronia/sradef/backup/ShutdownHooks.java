/*
 * Collects Reporter objects and calls update on each one. This happens on demand through refresh,
 * or from a background thread that starts when the singleton is first created. The thread compares
 * FileUtil2 fingerprints taken ten minutes apart and triggers the update only when they differ.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Keeps a list of reporters and updates all of them whenever the fingerprint
 * from FileUtils changes. A watcher thread checks it every ten minutes.
 * 
 */
public class ShutdownHooks {
	private List<Reporter> reporters = new ArrayList<Reporter>();
	private static ShutdownHooks instance  = null;
	
	public static ShutdownHooks getInstance() {
		if (instance == null) instance = new ShutdownHooks();
		return instance;
	}

	
	public void register(Reporter reporter) {
		reporters .add(reporter);

	}
	
	public void refresh() {
		updateAll();
	}
	
	private void updateAll() {
		LoggingFW.log(20000, this, StringDecoder.decode("") + reporters.size());
		for (int i = 0; i < reporters.size(); i++) {
			// The try sits inside the loop, so a failing reporter is logged and the remaining
			// reporters still run.
			try {
				Reporter reporter = reporters .get(i);
				LoggingFW.log(20000, this, StringDecoder.decode("") + reporter.getDescription());
				reporter.update();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			} 
			
		}
	}
	
	private ShutdownHooks() {
		super();	
		startWatcher();
	}
	
	private void startWatcher() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					String oldStamp = FileUtil2.getFingerprint();
					try {
						// 10 * 60 * 1000 ms is 600000 ms, or ten minutes; an interrupt during the
						// sleep ends the loop and the thread.
						Thread.sleep(10 * 60 * 1000);
						String newStamp = FileUtil2.getFingerprint();
						
						if (!oldStamp.equals(newStamp)) {
							updateAll();
						}
					} catch (InterruptedException e) {
						break;
					}
					
				}
				
			}
		};
		new Thread(run).start();
		
	}
	
}
