/*
 * Benchmarks disk speed by starting several worker threads that each repeatedly write a file of
 * random size, read it back and delete it, timing each cycle. runBenchmark fills one shared random
 * byte buffer, starts `length` threads, and each thread runs `threadCount` cycles through
 * runWorker and writeReadFile. Each cycle adds a RunResult to the shared results list.
 * waitForThreads polls until every thread has ended, and only then does summarize reduce the
 * results to a BenchmarkSummary. Log lines go to Logger2 and, when runBenchmark is given one, to a
 * caller's StringBuffer.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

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

public class DiskBenchmark {
	/**
	 * Outcome of one write-read-delete cycle, filled in by runWorker.
	 */
	public static class RunResult {
		public long bytes;
		public boolean complete;
		public long elapsedMs;
		/**
		 * Bytes per millisecond, truncated by integer division; for example 5242880 bytes in 200
		 * ms gives 26214.
		 */
		public long throughput() {
			// A cycle can finish within the clock's resolution, so a zero duration returns the raw
			// byte count instead of dividing by zero.
			if ( elapsedMs == 0 ) return bytes;
			return (bytes / elapsedMs );
		}
		public long readBytes;
		public int retries;
		public int index;
	}
	
	/**
	 * maxBytes, minBytes and averageBytes hold throughputs in bytes per millisecond, not file
	 * sizes; totalBytes is the sum of the planned file sizes.
	 */
	public static class BenchmarkSummary {
		public int threadCount;
		public long averageBytes;
		public long totalBytes;
		public int failures;
		public long maxBytes;
		public long minBytes;
		@Override
		public String toString() {
			// Joins decoded labels with each field, and shows the total through
			// FileUtils.formatSize.
			return StringDecoder.decode("") + threadCount + StringDecoder.decode("") + count			+ StringDecoder.decode("") + failures			+ StringDecoder.decode("") + averageBytes		+ StringDecoder.decode("") + maxBytes			+ StringDecoder.decode("") + minBytes		+ StringDecoder.decode("") + FileUtils.formatSize(totalBytes);
		}
		public int count;
	}
	
	
	/**
	 * A Vector, so the worker threads can add results concurrently without extra locking.
	 */
	private List<RunResult> results					= new Vector<RunResult>();
	private List<Thread> threads							= new Vector<Thread>();
	public int maxSizeMb								= 8;							// 8MB file at most
	/**
	 * The number of sequential cycles each worker thread runs, not the number of threads;
	 * runBenchmark's length argument sets the thread count.
	 */
	public int threadCount								= 5;
	/**
	 * One MiB of random bytes, written once by fillBuffer before any thread starts and afterwards
	 * only read by the workers.
	 */
	private byte[] buffer;
	/**
	 * Optional copy of the log; when it is null, messages go only to Logger2.
	 */
	private StringBuffer output;
	
	private String lineSeparator						= "\r\n";
	private static final String emptyText 				= "";

	public static void main(String[] args) {
		// With 4 threads in runBenchmark below, this gives 4 × 5 = 20 cycles, each writing 1 to 25
		// MiB.
		DiskBenchmark benchmark					= new DiskBenchmark( 25, 5 ); // 25MB file at most
		
		File dir								= new File( StringDecoder.decode("") );
		dir.mkdirs();
		
		long started							= System.currentTimeMillis();
		System.out.println( StringDecoder.decode("") + FileUtils.currentTimestamp() );
		BenchmarkSummary s						= benchmark.runBenchmark(dir, 4, null );
		System.out.println( StringDecoder.decode("") + FileUtils.formatDuration(System.currentTimeMillis() - started) );
		System.out.println( s.toString() );
		
	}
	
	public DiskBenchmark( int maxSizeMbNew, int threadCountNew ) {
		maxSizeMb 							= maxSizeMbNew;
		threadCount							= threadCountNew;
	}
	

	
	/**
	 * Allocates a fresh buffer on each call, so a second runBenchmark replaces the bytes that
	 * earlier runs used.
	 */
	private void fillBuffer() {
		buffer								= new byte[ 1024 * 1024 ];
		for ( int i = 0; i < buffer.length; i++ ) {
			buffer[i]					= (byte)FileUtils.randomIntInRange( 1, 254 );
		}
	}
	
	/**
	 * Synchronized because all worker threads log through the same output buffer.
	 */
	private synchronized void log( String message ) {
		if ( output != null )
			output.append( message ).append(lineSeparator);
		Logger2.log(10000, emptyText, message);
	}
	
	/**
	 * Returns the number of bytes read back, -1 if the write failed, -2 if the file could not be
	 * opened for reading, or -3 on a read error; runWorker compares the result with fileSize.
	 */
	private long writeReadFile(File dir, long fileSize, int bufferStartIndex ) {
		String filename							=  FileUtils.randomAlphanumeric( 20 ) + "" + bufferStartIndex + StringDecoder.decode("");
		long bytesWritten						= 0;
		OutputStream ostream 					= null;
		// A random start offset means each file's contents begin at a different point in the
		// shared buffer.
		int current							= FileUtils.randomIntInRange( 0, buffer.length - 1);
		dir							= new File( dir, filename );
		
		try {
			ostream				= new BufferedOutputStream( new FileOutputStream( dir ) );
			int loopcount						= 0;
			// Writes one byte at a time and wraps to index 0 at the end of the buffer, so files
			// larger than 1 MiB repeat the buffer.
			while ( loopcount < fileSize ) {
				if ( current >= buffer.length )
					current						= 0;
				ostream.write(buffer[current++]);
				loopcount++;
				bytesWritten++;
			}
		} 
		catch (FileNotFoundException e) 	{ log( e.getMessage() );
		    return -1;  
		}
		catch (IOException e) 				{ log( StringDecoder.decode("") + filename + StringDecoder.decode("")  + bytesWritten + StringDecoder.decode("")  + e.getMessage()	);
		    return -1;
		}
		finally {
			// Closing flushes the buffered stream; a failure here is only logged and the read
			// phase still runs.
			if (ostream != null) {
				try {
					ostream					.close();
				} 
				catch (IOException e) { log( StringDecoder.decode("") + filename + StringDecoder.decode("") +  e.getMessage()	); }
			}
		}
		
		// Now, read the file
		long bytesRead							= 0;
		InputStream is 				= null;
		try {
			is					= new BufferedInputStream( new FileInputStream( dir ) );
			int b										= -1;
			// Counts bytes without keeping them, so the result is the file length as seen through
			// the stream.
			while ( ( b = is.read()) != -1 ){
				bytesRead++;
			}
		} catch (FileNotFoundException e) { log( StringDecoder.decode("") + e.getMessage()			); return -2; }
	    catch (IOException e) { log( StringDecoder.decode("") + e.getMessage()			); return -3; }
		finally {
			if ( is != null ) try { is.close(); } catch(IOException e ) { log( StringDecoder.decode("") + filename + StringDecoder.decode("") + e.getMessage()); }
		}
		
		// A failed delete is logged but does not change the returned count.
		if ( !dir.delete() ) {
			log( StringDecoder.decode("") + dir.getAbsolutePath());
		}
	
		return bytesRead;
	}
	
	
	/**
	 * Starts `length` threads, each doing threadCount cycles, so a complete run yields length ×
	 * threadCount results before summarize runs.
	 */
	public BenchmarkSummary runBenchmark( final File dir, final int length, StringBuffer pOutput ) {
		// 1 - initialize
		this.output							= pOutput;
		
		// 2 - fill out the buffer
		fillBuffer();
		
		// 3 - run processes in different threads
		for ( int processCounter = 0; processCounter < length; processCounter++ ) {
			// Ids start at 1 and are put into the temporary file names, so files from different
			// threads can be told apart.
			final int id						= processCounter + 1; 
			Runnable r		= new Runnable() {
				@Override
				public void run() {
					for ( int j = 1; j <= threadCount; j++ ) {
						
						RunResult rs = runWorker(dir, id, j);
						results.add( rs );
					}
				}
			};
			Thread t						= new Thread( r );
			threads							.add( t );
			t								.start();
		}
		
		// Blocks the caller until no started thread is alive, so summarize sees every result.
		waitForThreads();

		
		// 4 - return summaries
		
		BenchmarkSummary summary			= summarize( length );
		return summary;
		
	}
	
	public void setLineSeparator(String a) {
		lineSeparator 						= a;
	}

	private RunResult runWorker(final File dir, int id, int runCount ) {
		// The 1024L keeps the product in long arithmetic; a random value of 3 gives 3 × 1048576 =
		// 3145728 bytes.
		long bytesToWrite					= 1024L * 1024 * FileUtils.randomIntInRange( 1, maxSizeMb );
		long started						= System.currentTimeMillis();
		RunResult rs						= new RunResult();
		long bytesRead						= writeReadFile(dir, bytesToWrite, id );
		// The time covers the write, the read-back, the delete and any logging on the way.
		rs.elapsedMs						= System.currentTimeMillis() - started;
		rs.bytes							= bytesToWrite;
		// A negative error code from writeReadFile never equals the planned size, so failed cycles
		// count as incomplete.
		rs.complete							= bytesToWrite == bytesRead; 
		rs.readBytes						= bytesRead; 
		return rs;
		
	}
	
	/**
	 * The argument is only copied into the summary's threadCount; everything else comes from the
	 * results list.
	 */
	private BenchmarkSummary summarize(int pThreadCount ) {
		BenchmarkSummary o					= new BenchmarkSummary();
		o.threadCount						= pThreadCount;
		o.count								= results.size();
		o.failures							= 0;
		long averageBytes					= 0;
		long maxBytes						= 0;
		// Starts at Long.MAX_VALUE so the first throughput replaces it; with no results the
		// summary reports that value.
		long minBytes						= Long.MAX_VALUE;
		long bytes							= 0;
		int idx 							= 0;
		
		for ( int i = 0; i < results.size() ; i++ ) {
			if ( !results.get(i).complete ) o.failures++;
			
			// Throughput, not size, drives the average, maximum and minimum below.
			bytes							= results.get(i).throughput();
			averageBytes						+= bytes;
			if ( maxBytes < bytes )
				maxBytes						= bytes;
			if ( minBytes > bytes )
				minBytes						= bytes;
			
			// idx advances together with i, so this adds the planned size of the same result.
			o.totalBytes += results.get( idx++).bytes;
		}
		
		o.maxBytes							= maxBytes;
		o.minBytes							= minBytes;
		
		// Skipping the division when there are no results leaves averageBytes at 0.
		if ( results.size() > 0 )
			o.averageBytes					= averageBytes/results.size();
		
			return o;
	}

	/**
	 * Polls each thread's isAlive once per second rather than joining, so it can return up to
	 * about a second after the last thread ends.
	 */
	private void waitForThreads() {
		// Wait for all threads to die
		boolean busyLoop							= false;
		while ( !busyLoop ) {
			
			// Decide whether all threads have died
			int aliveCount							= 0;
			for ( int i = 0; i < threads.size(); i++ ) {
				if ( threads.get(i).isAlive() ) aliveCount++;
			}
			
			// The only way out of the loop.
			if ( aliveCount == 0 )  break;
			
			// Some threads are still running
			try {
				// An interrupt is swallowed and polling resumes, so this method cannot be cut
				// short by interruption.
				Thread.sleep(1000);	
			}
			catch( InterruptedException e ) { }
			
		}
		
	}
	

}
