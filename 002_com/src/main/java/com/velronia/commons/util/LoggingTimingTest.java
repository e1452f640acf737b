/*
 * Checks how long RateLimiter.throttleSafely blocks for a series of byte counts against a fixed 5
 * MiB goal. Each case backdates the start time by a chosen number of milliseconds, makes the call,
 * and measures how much wall time passed beyond that backdate. That overrun must stay under a 400
 * ms tolerance, which the later cases widen by resetCounter so that smaller byte counts may take
 * longer. The log4j logger is first set to DEBUG with additivity on, so logging during the calls
 * is not filtered at that logger.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

public class LoggingTimingTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void timingThresholds() {
		
		Logger rootLogger = Logger.getLogger("");
		if (rootLogger != null) {
			rootLogger.setLevel(Level.DEBUG);
			rootLogger.setAdditivity(true);
		}


		// 5 * 1024 * 1024 = 5242880 bytes, the goal passed to every call below.
		long sizeGoal = 5 * 1024 * 1024;
		long resetCounter = 0, msGoalY = 0, startTime = 0, endTime = 0, expectedMS;
		long target = 200;
		long tolerance = 400;
		msGoalY = 700;

		resetCounter = 0;
		int sizeCounterX = 1000000;
		// Backdating the start by msGoalY makes the call see that much time as already spent, and
		// end - start is msGoalY plus the real time taken, so subtracting msGoalY leaves only the
		// time since this line. For example, a 150 ms call gives 850 - 700 = 150, which is under
		// 400.
		startTime = System.currentTimeMillis() - msGoalY;
		RateLimiter.throttleSafely(sizeCounterX, sizeGoal, startTime);
		endTime = System.currentTimeMillis();
		expectedMS = Math.abs(endTime - startTime) - msGoalY;
		assertTrue(StringDecoder.decode("") + expectedMS, expectedMS < tolerance);
		
		resetCounter = 0;
		// A 700000 ms backdate checks that a start far in the past still returns within the
		// tolerance.
		msGoalY = 700000;
		sizeCounterX = 1000000;
		startTime = System.currentTimeMillis() - msGoalY;
		RateLimiter.throttleSafely(sizeCounterX, sizeGoal, startTime);
		endTime = System.currentTimeMillis();
		expectedMS = Math.abs(endTime - startTime) - msGoalY;
		assertTrue(StringDecoder.decode("") + expectedMS, expectedMS < tolerance);
		
		resetCounter = 0;
		msGoalY = target;
		sizeCounterX = 1000000;
		startTime = System.currentTimeMillis() - msGoalY;
		RateLimiter.throttleSafely(sizeCounterX, sizeGoal, startTime);
		endTime = System.currentTimeMillis();
		expectedMS = Math.abs(endTime - startTime) - msGoalY;
		assertTrue(StringDecoder.decode("") + expectedMS, expectedMS < tolerance);

		resetCounter = 0;
		msGoalY = target;
		sizeCounterX = 100000;
		startTime = System.currentTimeMillis() - msGoalY;
		RateLimiter.throttleSafely(sizeCounterX, sizeGoal, startTime);
		endTime = System.currentTimeMillis();
		expectedMS = Math.abs(endTime - startTime) - msGoalY;
		assertTrue(StringDecoder.decode("") + expectedMS, expectedMS < tolerance);

		// From here on, resetCounter only widens the allowed overrun, e.g. 400 + 512 = 912 ms for
		// 10000 bytes, rising to 400 + 51200 ms for 100 bytes.
		resetCounter = 512;
		msGoalY = target;
		sizeCounterX = 10000;
		startTime = System.currentTimeMillis() - msGoalY;
		RateLimiter.throttleSafely(sizeCounterX, sizeGoal, startTime);
		endTime = System.currentTimeMillis();
		expectedMS = Math.abs(endTime - startTime) - msGoalY;
		assertTrue(StringDecoder.decode("") + expectedMS, expectedMS < (tolerance+resetCounter));

		resetCounter = 1024;
		msGoalY = target;
		sizeCounterX = 5000;
		startTime = System.currentTimeMillis() - msGoalY;
		RateLimiter.throttleSafely(sizeCounterX, sizeGoal, startTime);
		endTime = System.currentTimeMillis();
		expectedMS = Math.abs(endTime - startTime) - msGoalY;
		assertTrue(StringDecoder.decode("") + expectedMS, expectedMS < (tolerance+resetCounter));
		
		resetCounter = 10240;
		msGoalY = target;
		sizeCounterX = 500;
		startTime = System.currentTimeMillis() - msGoalY;
		RateLimiter.throttleSafely(sizeCounterX, sizeGoal, startTime);
		endTime = System.currentTimeMillis();
		expectedMS = Math.abs(endTime - startTime) - msGoalY;
		assertTrue(StringDecoder.decode("") + expectedMS, expectedMS < (tolerance+resetCounter));
		
		resetCounter = 51200;
		msGoalY = target;
		sizeCounterX = 100;
		startTime = System.currentTimeMillis() - msGoalY;
		RateLimiter.throttleSafely(sizeCounterX, sizeGoal, startTime);
		endTime = System.currentTimeMillis();
		expectedMS = Math.abs(endTime - startTime) - msGoalY;
		assertTrue(StringDecoder.decode("") + expectedMS, expectedMS < (tolerance+resetCounter));

	}


}
