/*
 * A JUnit 3 test that calls throttleLogged with 5 MiB and a start time set back by a chosen
 * elapse. It then checks how much longer than that elapse the call took. Lower rates sleep longer,
 * so their allowed epsilon grows.
 */
package com.velronia.util;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

public class ThrottleTest extends TestCase {
	
	
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
	}
	
	
	
	public void testRateLimit() {
		Logger logger = Logger.getLogger("");
		if (logger != null) {
			// Debug level makes throttleLogged run its debug-log branch as well.
			logger.setLevel(Level.DEBUG);
			logger.setAdditivity(true);
		}
		
		long size;
		long elapse;
		long epsilon;
		long actual;
		long startTime;
		long endTime;
		
		size = 5 * 1024 * 1024;   // 5 MB
		elapse = 200;
		epsilon = 400; // allowed variance from elapse time
		
		elapse = 700;
		// Back-dating the start makes actual minus elapse the time spent inside the call. At 700
		// ms and rate 1000000, C is 5120, so there is no sleep.
		startTime = System.currentTimeMillis() - elapse;
		Throttle.throttleLogged(1000000, size, startTime);
		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime);
		assertTrue(StringDecoder.decode("") + (actual - elapse), (actual - elapse) < epsilon);
		
		
		// Extra slow with small epsilon factor
		elapse = 700000;
		// 1000/700000 truncates to 0, so C is 0 and the call returns without sleeping.
		startTime = System.currentTimeMillis() - elapse;
		Throttle.throttleLogged(1000000, size, startTime);
		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime);
		assertTrue(StringDecoder.decode("") + (actual - elapse), (actual - elapse) < epsilon);
		
		// fast with elapse time
		elapse = 200; // 200ms
		startTime = System.currentTimeMillis() - elapse;
		Throttle.throttleLogged(1000000, size, startTime);
		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime);
		assertTrue(StringDecoder.decode("") + (actual - elapse), (actual - elapse) < epsilon);
		
		// rate of 100000
		startTime = System.currentTimeMillis() - elapse;
		// At rate 100000 the divisor is 102400, giving 51.2 - 200, a negative value, so no sleep.
		Throttle.throttleLogged(100000, size, startTime);
		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime);
		assertTrue(StringDecoder.decode("") + (actual - elapse), (actual - elapse) < epsilon);
		

		// rate of 10000
		epsilon = 400 + 512;
		// Rate 10000 sleeps 512 - 200 = 312 ms, which is under 912.
		startTime = System.currentTimeMillis() - elapse;
		Throttle.throttleLogged(10000, size, startTime);
		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime);
		assertTrue(StringDecoder.decode("") + (actual - elapse), (actual - elapse) < epsilon);

		
		// rate of 5000
		epsilon = 400 + 1024;
		// Rate 5000 sleeps 1024 - 200 = 824 ms, which is under 1424.
		startTime = System.currentTimeMillis() - elapse;
		Throttle.throttleLogged(5000, size, startTime);
		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime);
		assertTrue(StringDecoder.decode("") + (actual - elapse), (actual - elapse) < epsilon);
		
		// rate of 500
		epsilon = 400 + 1024 * 10;
		startTime = System.currentTimeMillis() - elapse;
		Throttle.throttleLogged(500, size, startTime);
		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime);
		assertTrue(StringDecoder.decode("") + (actual - elapse), (actual - elapse) < epsilon);
		
		// rate of 100
		epsilon = 400 + 1024 * 50;
		// Rate 100 sleeps about 51200 ms, which is under 51600, so this case makes the test take
		// close to a minute.
		startTime = System.currentTimeMillis() - elapse;
		Throttle.throttleLogged(100, size, startTime);
		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime);
		assertTrue(StringDecoder.decode("") + (actual - elapse), (actual - elapse) < epsilon);


		
	}
	
}
