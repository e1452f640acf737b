/*
 * Calls FileCache.addUpload with the same CacheEntry from 17 threads and records each returned
 * number in a shared set. A number that appears twice trips an assertion inside the thread that
 * received it. The test method then sleeps 20 seconds so that the threads can finish before it
 * returns.
 */
package com.velronia.transfer;

import com.velronia.util.FileUtils;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ThreadSafetyTest
{

	@Before
	public void setUp() throws Exception
	{
	}

	@After
	public void tearDown() throws Exception
	{
	}

	@Test
	public void testCounterUniqueAcrossThreads()
	{
		final CacheEntry cacheEntry = new CacheEntry();
		final Set<Integer> set = new HashSet<Integer>();
		// Obtains the singleton once before any thread starts, so the threads all call addUpload
		// on an instance that already exists.
		FileCache.getInstance();
		Runnable task = new Runnable ()
		{
	        public void run()
	        {
	        	// The same cacheEntry object is passed every time, so only the returned number is
	        	// expected to differ between calls.
	        	int n = FileCache.getInstance().addUpload( cacheEntry );
	        	Assert.assertFalse( set.contains( n ) );
	        	set.add(n);
	        }
		};
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		new Thread(task).start();
		
		FileUtils.sleep(20000);
	}

}
