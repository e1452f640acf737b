package com.velronia.watchdog;

/**
 * A check that {@link HangMonitor} runs at regular intervals.
 */
public interface Probe {

	/**
	 * The name of this probe, used in log messages.
	 * @return the name of the probe.
	 */
	public String getName();

	/**
	 * Runs the check.
	 * @param inlineRun true when the check is run inline rather than by the watchdog thread
	 */
	public void runCheck(boolean inlineRun);

}
