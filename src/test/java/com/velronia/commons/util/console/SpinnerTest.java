package com.velronia.commons.util.console;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * LineReader stops its spinner when the line is read, which may be before the spinner's thread has run.
 */
public class SpinnerTest {

	@Test
	public void stopsWhenStoppedBeforeItRuns() throws Exception {
		Spinner spinner = new Spinner("");
		spinner.stopSpinning();
		Thread thread = new Thread(spinner);
		thread.start();
		thread.join(2000);
		boolean spinning = thread.isAlive();
		thread.interrupt();
		assertFalse(spinning);
	}
}
