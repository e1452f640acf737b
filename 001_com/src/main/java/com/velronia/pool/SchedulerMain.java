/*
 * Console driver for the worker pool: each typed line either exits, prints pool statistics and
 * timestamped entries, or is read as a count of tasks to start, each task borrowing a WorkerThread
 * and giving it a Callback that pauses for a random time.
 */
package com.velronia.pool;


import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

/**
 * Test driver class
 */
public class SchedulerMain {

	public static void main(String[] args) {
		new SchedulerMain().runLoop();
		// Ends the JVM regardless of any other threads still running.
		System.exit(0);
	}

	private void runLoop() {
		String input;
		while (true) {
			input = FileUtil2.promptLine(unnamed.D.k(""), unnamed.D.k(""));

			if (input.equals(unnamed.D.k(""))) {
				break;

			} else if (input.equals(unnamed.D.k(""))) {

				System.out.println(new StringBuilder(unnamed.D.k("")).append(ThreadPool.getInstance().getPoolSize()).toString());

				System.out.println(new StringBuilder(unnamed.D.k("")).append(ThreadPool.getInstance().getIdleCount()).toString());

				List col = ThreadPool.getInstance().collectStale(60000L);
				int j = 0;

				// Sorts by TimedEntry.compareTo, so entries print with the oldest timestamp first.
				Collections.sort(col);
				for (int i = 0; i < col.size(); i++) {
					TimedEntry te = (TimedEntry) col.get(j);

					PrintStream out = System.out;
					out.println(new StringBuilder(unnamed.D.k("")).append(FileUtil2.formatTime(te.timestamp)).append(unnamed.D.k("")).append(te.toString()).toString());

					j++;
				}

			} else {
				try {
					// For example "3" starts three tasks; zero or a negative number starts none.
					int t = Integer.parseInt(input);

					int n = 0;

					while (n < t) {
						n++;
						startTask();
					}

				} catch (NumberFormatException e) {
					System.out.println(unnamed.D.k(""));
				}
			}
		}
	}

	private void pauseRandomly() {
		try {
			// An interrupt only ends the pause early, since it is swallowed.
			Thread.sleep(FileUtils.randomInt(20, 5000));
		} catch (InterruptedException e) {

		}
		int i = FileUtils.randomInt(2, 1000);
		int j = 1 / (i % 10);
	}

	public void startTask() {

		Callback cb = new Callback() {
			@Override
			public void handle(Object payload) {
				pauseRandomly();
			}
		};

		ThreadPool pool = ThreadPool.getInstance();
		if (pool == null) {
			System.out.println(unnamed.D.k(""));
			return;
		}
		// A null from acquire() stops here with a message and no task started.
		WorkerThread t = (WorkerThread) pool.acquire();
		if (t == null) {
			System.out.println(unnamed.D.k(""));
			return;
		}
		t.setListener(cb);
		t.setPayload((Object) null);
		// The worker receives its listener and a null payload before it is interrupted.
		t.interrupt();

	}
}
