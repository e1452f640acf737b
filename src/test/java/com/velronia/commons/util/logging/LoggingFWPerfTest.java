/*
 * Captures the PerformanceInfo messages that LoggingFW.perf logs to the logger named after
 * RemoteLogger, and checks how nested blocks are numbered and timed.
 */
package com.velronia.commons.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggingFWPerfTest {

	@Test
	public void nestedBlocksAreLoggedOnEntryAndExitWithTheirDepth() throws Exception {
		final List<String> lines = new ArrayList<String>();
		final List<Long> serials = new ArrayList<Long>();
		final List<Long> exits = new ArrayList<Long>();
		Logger perf = Logger.getLogger(new RemoteLogger().getName());
		// The appender is added and never removed, so it keeps receiving events for the rest of
		// this JVM.
		perf.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				PerformanceInfo info = (PerformanceInfo) event.getMessage();
				// Each event records its depth and block name, plus the serial number and exit
				// time used by the later checks.
				lines.add(info.getStackNumber() + " " + info.getEnterMessage());
				serials.add(info.getSerialNumber());
				exits.add(info.getExitTime());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});

		// A first argument of 1 enters a block and 0 leaves it. The blocks are left in reverse
		// order, inner before outer.
		LoggingFW.perf(1, this, "outer");
		LoggingFW.perf(1, this, "inner");
		Thread.sleep(5);
		LoggingFW.perf(0, this, "inner");
		LoggingFW.perf(0, this, "outer");

		// Depth is 0 for the outer block and 1 for the inner one, and each block logs once on
		// entry and once on exit.
		assertEquals("[0 outer, 1 inner, 1 inner, 0 outer]", lines.toString());
		// An exit carries the same serial number as its entry. An entry's exit time is -1 and an
		// exit's is positive.
		assertEquals(serials.get(1), serials.get(2));
		assertEquals(serials.get(0), serials.get(3));
		assertEquals(-1L, (long) exits.get(0));
		assertTrue(exits.get(2) > 0);
	}
}
