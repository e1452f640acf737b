/*
 * Runs an echo command through CommandExecutor and checks that the returned output contains the
 * echoed text.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandExecutorTest {

	@Test
	public void returnsTheOutputOfACommand() {
		String out = new CommandExecutor("echo executor-output").execute();
		assertTrue(out, out.contains("executor-output"));
	}
}
