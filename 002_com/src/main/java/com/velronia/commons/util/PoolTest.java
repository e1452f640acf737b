/*
 * Submits fifty PoolTestContext objects to a ThrottledThreader built with this test as its
 * TaskHandler and the number 5. For each context, handle prints the thread name, active count,
 * value and start time, sleeps at random, then prints them again.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.support.TaskHandler;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Submits contexts to a {@link ThrottledThreader} and prints to the console how its threads are used.
 */

public class PoolTest extends TestCase implements TaskHandler {

	private ThrottledThreader pool;
	/*
	 * (non-Javadoc)
	 *
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testPool() {
		try {
			// If construction throws InvalidInputException, the stack trace is printed and the
			// test returns without submitting anything.
			pool = new ThrottledThreader (this, 5);
		} catch (InvalidInputException e) {
			e.printStackTrace();
			return;
		}
		for (int i=0; i<50; i++) {
			PoolTestContext tc = new PoolTestContext (this);
			tc.startTime = System.currentTimeMillis();
			pool.submit(tc);
		}
		System.out.println (StringDecoder.decode(""));
		// The closing line prints only after waitForCompletion(-1) returns.
		pool.waitForCompletion (-1);
		System.out.println (StringDecoder.decode(""));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see com.velronia.commons.support.TaskHandler#handle(com.velronia.commons.util.ThreadContext)
	 */
	@Override
	public void handle(ThreadContext t) {
		t = (PoolTestContext)t;
		System.out.println (
					Thread.currentThread().getName() + StringDecoder.decode("") 
				+	pool.getActiveCount() + StringDecoder.decode("")
				+	((PoolTestContext)t).value + StringDecoder.decode("")
				+	((PoolTestContext)t).startTime + StringDecoder.decode(""));
		
		try {
			// Drops the first character of the thread name and parses the rest as an int, which
			// throws NumberFormatException if the rest is not a number. The assert ties each
			// context's value to the thread running it.
			int expectedValue = Integer.parseInt( Thread.currentThread().getName().substring(1) );
			assertEquals(expectedValue, ((PoolTestContext)t).value );
			// Holds the thread for a random 1000 to 5000 ms. An interrupt ends the sleep early and
			// is ignored.
			Thread.sleep (FileUtil2.randomIntInRange(1000, 5000));
		} catch (InterruptedException e) {
		}

		System.out.println (
					Thread.currentThread().getName() + StringDecoder.decode("") 
				+	pool.getActiveCount() + StringDecoder.decode("")
				+	((PoolTestContext)t).value + StringDecoder.decode("")
				+	((PoolTestContext)t).startTime + StringDecoder.decode(""));
	}
}
