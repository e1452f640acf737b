package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.x.cache.ResponseListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * This class does NOT operate on a cache pool. Instead it initializes the number of tasks allowed at any given time
 * and does not allow any future tasks beyond that number until one of the existing tasks finishes up.
 */
public class ThrottledExecutor 
{
	private int maxConcurrent;
	ResponseListener taskRunner;
	int activeCount;
	private int sequence;
	String lockObject;
	String namePrefix;
	
	private static final String threadTag = "CustomSyncrifyThreader";
	
	public ThrottledExecutor( ResponseListener taskRunner, int maxConcurrent ) throws InvalidInputException
	{
		this.lockObject = "Mutex";
		this.namePrefix = "";
		if( maxConcurrent < 0 )
		{
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		this.taskRunner = taskRunner;
		this.maxConcurrent = maxConcurrent;
		this.activeCount = 0;
		this.sequence = 0;
	}
	
	
	/**
	 * Blocks until all tasks finish or a time out has occurred if that much time elapses, while waiting for all threads
	 * to complete.
	 * @param timeoutInMillis - milliseconds to wait for all the tasks to complete, after which it times out and prints
	 * a message in the log but does not thrown any exception.
	 */
	public void waitUntilIdle( long timeoutInMillis )
	{
		long start = System.currentTimeMillis();
		LoggingFW.log(10000, threadTag, StringDecoder.decode(""));
		while( activeCount > 0 )
		{
			try {
				Thread.sleep(500);
				
				if( timeoutInMillis > 0 )
				{
					if( System.currentTimeMillis() > start + timeoutInMillis )
					{
						LoggingFW.log(30000, this, StringDecoder.decode("") + FileUtil2.formatDuration(timeoutInMillis) + StringDecoder.decode(""));
						break;
					}
				}
			}
			catch( InterruptedException e )
			{
				// DO NOTHING
			}
		}
		
		LoggingFW.log(10000, threadTag, StringDecoder.decode("") + FileUtil2.formatDuration(System.currentTimeMillis() - start));
	}
	

	/**
	 * Returns the number of worker threads active
	 * @return
	 */
	public int getActiveCount()
	{
		return activeCount;
	}
	
	/**
	 * Returns the prefix to be used when generating worker thread names
	 * @return
	 */
	public String getNamePrefix() 
	{
		return this.namePrefix;
	}
	
	private void startTask( final ValueHolder v )
	{
		synchronized( lockObject )
		{
			activeCount++;
			v.setValue((int)(++sequence));
		}
    	
		Runnable runnable = new Runnable()
    	{
    		public void run()
    		{
				// Run the task asynchronously
				Thread.currentThread().setName(namePrefix + v.value);
				LoggingFW.log(10000, threadTag, StringDecoder.decode("") + Thread.currentThread().getName());
				
				try 
				{
					taskRunner.onResponse(v);
				}
				catch( Throwable e )
				{
					LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
				}
				
				// Decrement the active count counter
				synchronized( lockObject )
				{
					activeCount--;
				}
				
				LoggingFW.log(10000, threadTag, StringDecoder.decode("") + Thread.currentThread().getName());
    		}
    	};
    	
    	new Thread(runnable).start();
	}
	
	
	/**
	 * Set the name prefix to be used while generating the worker thread names
	 * @param namePrefix - the prefix for the worker thread names
	 */
	public void setNamePrefix( String namePrefix )
	{
		this.namePrefix = namePrefix;
	}
	
	
	public void execute( final ValueHolder v )
	{
		// Please note! This is a blocking call to ensure concurrency is enforced
		if ( maxConcurrent == 0 )
		{
			// 0 does NOT mean unlimited, but to execute the code in the calling thread
			taskRunner.onResponse(v);
		}
		else
		{
			while(true)
			{
				if( activeCount < maxConcurrent )
				{
					startTask(v);
					break;
				}
				else
				{
					try {
						Thread.sleep(500);
					} 
					catch (InterruptedException e) {
						// Stop waiting without starting the task
						break;
					}
				}
			}
		}
	}
	
}
