/*
 * Checks how SharedPool grows on demand and which objects it will take back.
 */
package com.velronia.commons.util.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * StressTester's main reads its commands through FileUtil2, whose initialiser stops at a hidden system property;
 * each session it runs takes a worker from the shared pool.
 */
public class SharedPoolTest {

	@Test
	public void growsWhenEveryWorkerIsTakenAndTakesBackOnlyItsOwn() {
		// The pool is a single shared instance, so these counts hold only if nothing else in the
		// JVM has taken from it first.
		SharedPool pool = SharedPool.getInstance();
		// Each acquire with no worker free adds a new one: two acquires give two distinct workers
		// and leave none free.
		Object first = pool.acquire();
		Object second = pool.acquire();
		assertNotSame(first, second);
		assertEquals(2, pool.size());
		assertEquals(0, pool.countAvailable());

		pool.release(first);
		assertEquals(1, pool.countAvailable());
		try {
			// Releasing an object the pool never handed out throws ArrayStoreException.
			pool.release(new Object());
			fail();
		} catch (ArrayStoreException expected) {
		}
	}
}
