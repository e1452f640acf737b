package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Performs disk speed tests (bytes per millisecond).<br/><br/>
 * Each test run will repeat the operation for a few times and then provide a summary of the values<br/>
 * recorded during those runs.
 */
public class DiskSpeedTester {

	/** Maximum file size to use for testing. [MB] Default is 8. {@link FileUtil2#randomIntInRange(int, int)} will be used to generate a size between 1 and {@link #maxSizeMb} */
	public int maxSizeMb = 8;

	/** If available, results will be written to this buffer in addition to the logging framework */
	private StringBuffer log;

	/** Number of times to perform the test per thread. Default is 5 */
	public int passesPerThread = 5;

	/** One MB of random data which will be copied into test files repeatedly */
	private byte[] buffer;

	/** Empty string */
	private static final String EMPTY = "";

	/** Line separator */
	private String lineSeparator;
	
	/** All the threads being used */
	private List<Thread> threads;
	
	/** Results of all runs from all threads */
	private List<RunResult> results = new Vector();
	
	/** Constructor */
	public DiskSpeedTester (final int fileSizeInMb, final int passesPerThread) {
		threads = new Vector();
		this.lineSeparator = "\r\n";
		this.maxSizeMb = fileSizeInMb;
		this.passesPerThread = passesPerThread;
	}

	/** Writes out a random file of up to {@link #maxSizeMb} MB, reads it back and records the time taken to do the two operations
	 * @return the outcome of this run
	 */
	private RunResult measureRun(final File dir, final int threadIndex, final int runNumber) {

		final long m = 1024 * 1024;
		final long fSize = m * FileUtil2.randomIntInRange (1, this.maxSizeMb);
		final long startTime = System.currentTimeMillis();
		final long bytesRead = this.writeThenRead(dir, fSize, threadIndex);

		RunResult r = new RunResult();
		r.elapsedMs = System.currentTimeMillis() - startTime;
		r.bytesWritten = fSize;
		r.complete = fSize == bytesRead;
		r.bytesRead = bytesRead;
		return r;
	}

	
	/** Using the {@link #results}, return an instance of {@link SummaryResult} */
	private SummaryResult summarize(int threadCount) {
		SummaryResult summary = new SummaryResult();
		summary.threadCount = threadCount;
		summary.runCount = this.results.size();
		summary.failedRuns = 0;
		long max = 0, min = Long.MAX_VALUE, total=0;
		for (int i=0; i<results.size(); i++) {
			if (!results.get(i).complete)
				summary.failedRuns++;
				
			long sample = results.get(i).throughput();
			total += sample;
			if (max < sample) max = sample;
			if (min > sample) min = sample;

			summary.totalBytes += results.get(i).bytesWritten;
		}
		
		summary.maxElapsedMs = max;
		summary.minElapsedMs = min;
		if (this.results.size() > 0)
			summary.avgElapsedMs = total / this.results.size();
		return summary;
	}

	/** Runs a sample benchmark and prints the summary */
	public static void main(String[] args) {
		DiskSpeedTester dps = new DiskSpeedTester (25, 5);
    	final File targetDir  = new File (StringDecoder.decode(""));
    	targetDir.mkdirs();

		long start = System.currentTimeMillis();
        System.out.println (StringDecoder.decode("") + FileUtil2.currentTimestamp());
        SummaryResult r = dps.benchmark(targetDir, 4, null);
        System.out.println (StringDecoder.decode("") + FileUtil2.formatDuration (System.currentTimeMillis() - start));
        System.out.println (r.toString());
	}

	/** Write a file of the given size into the given directory.<br/> 
	 * Once completed, it will read the same file back and delete it.<br/>
	 * Returns the total number of bytes that were read (should be the same as the size passed in)
	 * or a negative number to indicate an error:<br/>
	 * 		   -1 error writing<br/>
	 * 		   -2 file not found when reading<br/>
	 * 		   -3 error reading
	 * @param dir the directory to use when file is written.
	 * @param size number of bytes to write
	 * @param threadId the thread in which this is run
	 */
	private long writeThenRead (final File dir, final long size, final int threadId) {
		String tempFileName;
		long bytesWritten = 0;
		
		OutputStream o = null;
		int startIdx = 0;
		File target = null;

		/////////////////////////////////////////////////////////////////////////////////
		// WRITE
		//
		tempFileName = FileUtil2.randomAlphanumeric (20) + EMPTY + threadId + StringDecoder.decode("");
		startIdx = FileUtil2.randomIntInRange (0, this.buffer.length-1);
		target = new File (dir, tempFileName);

		try {

			o = new BufferedOutputStream (new FileOutputStream (target));
			int i = 0, x=startIdx;
			while (i < size) {
				if (x >= buffer.length)
					x = 0; // circular buffer
				o.write (buffer[x++]);
				i++;
				bytesWritten++;
			}

		} catch (FileNotFoundException e) {
			logLine (e.getMessage());
			return -1;
		} catch (IOException e) {
			logLine (tempFileName + StringDecoder.decode("") + bytesWritten + StringDecoder.decode("") + e.getMessage());
			return -1;
		} finally {
			if (o != null) { try { o.close(); } catch (IOException e) { logLine (tempFileName + StringDecoder.decode("") + e.getMessage()); } }
		}
		
		/////////////////////////////////////////////////////////////////////////////////
		// READ
		//
		long bytesRead = 0;
		InputStream in = null;
		try {

			in = new BufferedInputStream (new FileInputStream (target));
			while (true) {
				int c = in.read();
				if (c == -1)
					break;
				bytesRead++;
			}

		} catch (FileNotFoundException e) {
			logLine (StringDecoder.decode("") + e.getMessage());
			return -2;
		} catch (IOException e) {
			logLine (StringDecoder.decode("") + e.getMessage());
			return -3;
		} finally {
			if (in != null) { try { in.close(); } catch (IOException e) { logLine (tempFileName + StringDecoder.decode("") + e.getMessage()); } }
		}
		if (!target.delete())
			logLine (StringDecoder.decode("") + target.getAbsolutePath());
		return bytesRead;
	}
	
	private void fillBuffer() {
		this.buffer = new byte[1024*1024];
		int i=0;
		while (i < buffer.length)
			buffer[i++] = (byte) FileUtil2.randomIntInRange (1, 254);
	}
	

	/** Runs {@link #passesPerThread} write/read passes on each of the given number of threads and summarizes the results */
	public SummaryResult benchmark (final File directory, 
									final int threadCount,
									final StringBuffer log) {
		this.log = log;
		this.fillBuffer();
		
		// Kickoff all threads
		for (int i=0; i<threadCount; i++) {
			final int threadId = i+1;
			Runnable r = new Runnable() {

				@Override
				public void run() {
					
					for (int runNumber=1; runNumber<=passesPerThread; runNumber++) {
						results.add (measureRun (directory, threadId, runNumber));
					}
				}
			};
			Thread t = new Thread (r);
			DiskSpeedTester.this.threads.add(t);
			t.start();
		}

		this.awaitThreads();
		return summarize (threadCount);
	}
	
	
	/** Checks once a second until none of the threads is alive */
	private void awaitThreads() {
		
		boolean done = false;
		while (!done) {
			int aliveCount = 0;
			for (int i=0,n=threads.size(); i<n; i++) {
				if (threads.get(i).isAlive())
					aliveCount++;
			}
			if (aliveCount == 0)
				return;
			try { Thread.sleep (1000); } catch (InterruptedException x) {}
		}
	}

	/** Allows setting the line separator to use in log */
	public void setLineSeparator (String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	/** Append given line to the log string buffer, if available, and pass it to the logging framework */
	private synchronized void logLine (final String line) {
		if (log != null)
			log.append (line).append (lineSeparator);
		LoggingFW.log (10000, EMPTY, line);
	}

	/**
	 * Each run will record the following values, which can be retrieved and examined later if necessary
	 */
	public static class RunResult {
		/** total time in milliseconds taken to write and read back <i>bytesWritten</i> */
		public long elapsedMs;
		public long bytesWritten;
		/** total bytes read; if that is different wrt to {@link #bytesWritten} then it did not succeed. */
		public long bytesRead;
		public int index;
		public int runNumber;
		/** A flag indicate if this operation was completed. */
		public boolean complete;
		
		/** Bytes per millisecond; returns {@link #bytesWritten} if {@link #elapsedMs} is zero */
		public long throughput() {
			if (this.elapsedMs == 0)
				return bytesWritten;
			else
				return bytesWritten / elapsedMs;
		}
	}

	/** Use to return the higest and lowest values recorded during benchmark run */
	public static class SummaryResult {
		public long maxElapsedMs;
		public long minElapsedMs;
		public long avgElapsedMs;
		public long totalBytes;
		public int failedRuns;
		public int runCount;
		public int threadCount;
		public String toString() {

			StringBuilder sb = new StringBuilder (StringDecoder.decode(""));
			sb.append(this.threadCount).append(StringDecoder.decode(""));
			sb.append(this.runCount).append (StringDecoder.decode("")); 
			sb.append (this.failedRuns).append (StringDecoder.decode(""));
			sb.append (this.avgElapsedMs).append (StringDecoder.decode("")); 
			sb.append (this.maxElapsedMs).append (StringDecoder.decode("")); 
			sb.append (this.minElapsedMs).append (StringDecoder.decode("")); 
			sb.append (StringDecoder.decode("")); 
			sb.append (FileUtil2.formatSize (totalBytes));
			return sb.toString();
		}
	}
}
