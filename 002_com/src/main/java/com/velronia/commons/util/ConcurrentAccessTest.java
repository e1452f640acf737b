/*
 * Runs two inserter threads, a reporter and twelve drainer threads against one shared ItemQueue at
 * the same time, while the test method itself blocks. Each inserter adds 10000 random 10-character
 * strings that contains does not report as present. The drainers empty the queue at fixed delays,
 * and the reporter prints the queue size and the count every 1.5 seconds.
 */
package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class ConcurrentAccessTest extends TestCase {
	
	/**
	 * Shared by both inserters without synchronization and read by the reporter; it is incremented
	 * after each enqueue.
	 */
	int errorCount = 0;
	/**
	 * Performs a 'contains' operation on the queue while it may be modified by other threads,
	 * reporting any exception thrown.
	 *  
	 */
	private boolean containsSafely(ItemQueue<String> string, String string2) {
		try {
			return string.contains(string2);
		} catch (Throwable t) {
			// Any Throwable from contains is printed and counted as "not present", so the inserter
			// still enqueues the item.
			System.err.println(unnamed.M.B("") + t.getClass().getName() + unnamed.M.B("") + t.getMessage());
			t.printStackTrace();
			return false;
		}
	}
	private void startReader(final ItemQueue<String> queue) {
		Runnable r = new Runnable() {
			public void run () {
				// 130 ticks of 1500 ms give about 195 seconds of reports.
				for (int i = 0; i < 130; i++ ) {
					FileUtil2.sleep(1500);
					System.out.println(i + unnamed.M.B("") + queue.size() + unnamed.M.B("") + errorCount);
				}
			}
		};
		(new Thread(r)).start();
	}
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	private void startDelayedWorker (final ItemQueue<String> queue, final int delay) {
		Runnable r = new Runnable() {
			public void run () {
				// Wait for a while, and then dequeue all
				FileUtil2.sleep(delay);
				while(!queue.isEmpty()) {
					queue.dequeue();
				}
			}
		};
		(new Thread(r)).start();
	}
	
	public void testConcurrentAccess() {
		
		ItemQueue<String> queue = new ItemQueue<String>();
		queue.enqueue(unnamed.M.B(""));
		queue.enqueue(unnamed.M.B(""));
		// This zero-delay drainer removes the two seed items and may race with the inserters as
		// they start.
		startDelayedWorker(queue, 0 );
		// Plugin two threads inserting into the queue
		List<String> list1 = randomStrings(10000);
		List<String> list2 = randomStrings(10000);
		startInserter (queue, list1);
		startInserter (queue, list2);
		
		// The later drainers run at 5 s and then every 5 s from 15 s to 60 s, while the inserters
		// are still adding items.
		startDelayedWorker(queue, 5000 );
		startDelayedWorker(queue, 15000 );
		startDelayedWorker(queue, 20000 );
		startDelayedWorker(queue, 25000 );
		startDelayedWorker(queue, 30000 );
		startDelayedWorker(queue, 35000 );
		startDelayedWorker(queue, 40000 );
		startDelayedWorker(queue, 45000 );
		startDelayedWorker(queue, 50000 );
		startDelayedWorker(queue, 55000 );
		startDelayedWorker(queue, 60000 );
		startReader (queue);
		FileUtil2.waitForever();
		
	}
	private List<String> randomStrings (final int count) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(FileUtils.randomString(10));
		}
		return list;
	}
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	private void startInserter (final ItemQueue<String> queue, final List<String> values) {
		Runnable r = new Runnable() {
			public void run () {
				for (String item : values) {				
					// The 15 ms pause before each enqueue spreads 10000 inserts over about 150
					// seconds per thread.
					if (!containsSafely(queue, item)) {
						FileUtil2.sleep(15);
						queue.enqueue(item);												// Watch for all the exceptions being thrown
						errorCount ++;
					}
				}
			}
		};
		(new Thread(r)).start();
	}
}
