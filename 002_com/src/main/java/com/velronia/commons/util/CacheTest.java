/*
 * Exercises PerformanceTracker by marking four points separated by sleeps of 1000, 500, 1500 and
 * 200 ms, about 3200 ms in all, then printing the recorded entries and the report. It asserts
 * nothing and fails only if a call throws.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CacheTest extends TestCase {

	public void testCacheEviction() {
		PerformanceTracker pt = new PerformanceTracker(StringDecoder.decode(""));
		FileUtils.sleepMillis(1000);
		pt.mark(StringDecoder.decode(""));
		FileUtils.sleepMillis(500);
		pt.mark(StringDecoder.decode(""));
		FileUtils.sleepMillis(1500);
		pt.mark(StringDecoder.decode(""));
		FileUtils.sleepMillis(200);
		pt.mark(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		for (String e : pt.getEntries()) {
			System.out.println(e);
		}
		System.out.println(StringDecoder.decode(""));
		pt.report();
	}

    @Override
    protected void setUp() throws Exception {
        super.setUp();

    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
}
