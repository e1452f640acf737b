/*
 * A singleton that, when first created, starts a thread looping forever: it sleeps timeoutMs,
 * then, unless paused, runs every registered Probe through runProbes and records how long that
 * took. runProbes is synchronized, so watchdog runs and inline runs never overlap, and state is
 * STATE_RUNNING during a run so awaitIdle can poll for its end. Probes live in a Vector, letting
 * other threads add and remove them.
 */
package com.velronia.watchdog;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Launches a watchdog thread. At regular intervals it runs every registered {@link Probe}
 * and records how long the run took.
 */
public class HangMonitor {

	private static final String EMPTY = ""; //$NON-NLS-1$

	public static final int STATE_RUNNING = 1;

	/**
	 * Shared by every instance; read at each loop start, so a change takes effect on the next
	 * cycle.
	 */
	static int timeoutMs = 60 * 1000;
	private static HangMonitor instance = null;

	private Vector<Probe> probes = new Vector<Probe>(10); 

	/**
	 * Set before each sleep to the time that sleep should end.
	 */
	public long getDeadline() {
		return deadline;
	}

	public void removeProbe(Probe p) {
		probes.remove(p);
	}

	public void addProbe(Probe p) {
		probes.add(p);
	}

	public List<String> getProbeNames() {
		List<String> names = new ArrayList<String>(probes.size());
		for (int i = 0; i < probes.size(); i++) {
			names.add(probes.get(i).getName());
		}
		return names;
	}

	/**
	 * When the longest probe run so far started.
	 */
	public long getWorstStallStart() {
		return worstStallStart;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public String getStatusText() {

		// State 0 is STATE_IDLE.
		String ret = (state == 0) ? Strings.resolve("") : Strings.resolve(""); //$NON-NLS-1$ //$NON-NLS-2$
		if (paused) {
			ret += Strings.resolve(""); //$NON-NLS-1$
		}
		return ret;
	}

	public long getLastStallMs() {
		return lastStallMs;
	}

	public static void setTimeoutMinutes(int min) {
		// For example, 2 minutes gives 120000 ms.
		timeoutMs = min * 60 * 1000;
	}

	public long getWorstStallMs() {
		return worstStallMs;
	}

	public int getTimeoutMs() {
		return timeoutMs;
	}

	public int getState() {
		return state;
	}

	/**
	 * Runs every registered probe. An inline run is skipped when a certain system property is set.
	 */
	public synchronized void runProbes(boolean inlineRun) {

		// Only inline runs are suppressed by the property; watchdog runs pass false and always
		// proceed.
		if (System.getProperty(Strings.resolve("")) != null && inlineRun) {
			return;
		}
		state = STATE_RUNNING;
		LoggingFW.log(10000, "", Strings.resolve("")); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < probes.size(); i++) {
			// Each probe has its own try, so a throwing probe is logged and the rest still run.
			try {
				Probe p = probes.get(i);
				if (p != null) {
					if (inlineRun) {
				        LoggingFW.log(20000, this, Strings.resolve("")+p.getName()+Strings.resolve(""));
					}
					LoggingFW.log(10000, "", Strings.resolve("")+p.getName()); //$NON-NLS-1$ //$NON-NLS-2$
					p.runCheck(inlineRun);
					LoggingFW.log(10000, "", Strings.resolve("")+p.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (Throwable t) {
				LoggingFW.logException(40000, this, Strings.resolve("")+t.getMessage(), t); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Reached even when probes throw, since every Throwable is caught above.
		state = STATE_IDLE;
	}

	public boolean isPaused() {
		return paused;
	}

	private HangMonitor() {
		startWatchdog();
	}

	public static HangMonitor getInstance() {
		// The first call builds the instance and so starts the watchdog thread.
		return instance == null ? instance = new HangMonitor() : instance; 
	}

	public static final int STATE_IDLE = 0;
	private int state;

	private void startWatchdog() {

		state = STATE_IDLE;
		paused = false;
		Runnable r = new Runnable() {

			@Override
			public void run() {
				while(true) {
				    Thread.currentThread().setName(Strings.resolve(""));
					deadline = System.currentTimeMillis() + timeoutMs;
					try {
						// An interrupt only ends the sleep early; the cycle then carries on.
						Thread.sleep(timeoutMs);
					} catch (InterruptedException e) {
					}
					if (paused) {
						LoggingFW.log(20000, this, Strings.resolve("")); //$NON-NLS-1$
					} else {

						// Taken before runProbes, which may wait for an inline run holding the
						// lock, so the measured time includes that wait.
						lastCheckStart = System.currentTimeMillis();
						runProbes(false);
						// A run starting at 1000 and ending at 4500 gives 3500 ms, which replaces
						// worstStallMs only if larger.
						lastStallMs = System.currentTimeMillis() - lastCheckStart;
						if (lastStallMs > worstStallMs) {
							worstStallMs = lastStallMs;
							worstStallStart = lastCheckStart;
						}
					}
				}
			}
		};

	    (new Thread(r)).start();
	}

	public long getLastCheckStart() {
		return lastCheckStart;
	}

	long deadline;
	boolean paused;
	long lastCheckStart;

	/**
	 * The duration of the longest probe run so far.
	 */
	long worstStallMs;
	long worstStallStart;

	/**
	 * The duration of the last probe run.
	 */
	long lastStallMs;

	/**
	 * Returns true at once when no run is active, otherwise polls every 200 ms and returns false
	 * once maxWaitMs has passed with the run still going.
	 */
	public boolean awaitIdle(long maxWaitMs) {
		if (state != STATE_RUNNING) {
			return true;
		}
		long startMs = System.currentTimeMillis();
		while (state == STATE_RUNNING) {
			try {
				if (System.currentTimeMillis() - startMs > maxWaitMs) {
					return false;
				}
				Thread.sleep(200);
			} catch (InterruptedException ex) {

			}
		}
		return true;
	}

	public void runProbesWithLog() {
		LoggingFW.log(20000, this, Strings.resolve("")); //$NON-NLS-1$
		// Passes false, so the system property never suppresses this run.
		runProbes(false);
		LoggingFW.log(20000, this, Strings.resolve("")); //$NON-NLS-1$

	}

}
