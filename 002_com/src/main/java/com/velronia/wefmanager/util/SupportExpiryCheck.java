/*
 * Registers itself with TaskScheduler when the singleton is first created. When the scheduler
 * triggers it, it hands the inherited verify() to a separate thread, so the scheduler's own call
 * returns at once. The overridden getters supply WatchdogVerifier with a system id and a product
 * value from AppConfig, and with a last check time taken from SynaManWatchdog's support
 * expiration.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.WatchdogVerifier;
import com.velronia.wefmanager.handler.SynaManWatchdog;

import unnamed.StringDecoder;

/**
 * Scheduled task that runs the watchdog verification on a background thread.
 */
public class SupportExpiryCheck extends WatchdogVerifier implements ScheduledTask {

    private static SupportExpiryCheck instance = null;

    /**
     * Registration happens in the constructor, so getInstance must be called once for the task to
     * be scheduled; later calls return the same object and do not register again.
     */
    private SupportExpiryCheck() {
        super();
        TaskScheduler.getInstance().addTask(this);
    }

    public static SupportExpiryCheck getInstance() {
        if (instance == null) {
            instance = new SupportExpiryCheck();
        }
        return instance;
    }
    
    @Override
    protected String getSystemId() {
        return AppConfig.getInstance().getStringValue("");
    }

    @Override
    protected long getLastCheckTime() {
        // Creates a new SynaManWatchdog on each call and reports its support expiration as the
        // last check time.
        return new SynaManWatchdog().getSupportExpiration();
    }

	/**
	 * Starts verify() on a new thread; does nothing when runNow is set.
	 */
	@Override
	public void runScheduledTask(boolean runNow) {
		if (runNow) {
			return;
		}
		Runnable runnable = new Runnable() { 
			public void run() {
				SupportExpiryCheck.this.verify();
			}
		};
		// Each run starts a new thread, and nothing here waits for an earlier run to finish.
		Thread t = new Thread(runnable);
		t.start();
	}    
    

    @Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

    @Override
    protected String getProductVersion() {
        return AppConfig.getInstance().getStringValue("company");
    }

}
