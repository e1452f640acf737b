/*
 * Sends fifty TimedValueHolder values through a ThrottledExecutor, which reports each one back to
 * this test as its ResponseListener. The test then blocks in waitUntilIdle until the executor goes
 * idle.
 */
package com.velronia.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.x.cache.ResponseListener;

import junit.framework.TestCase;

public class WorkerPoolTest extends TestCase implements ResponseListener {

	private ThrottledExecutor pool;

	/** Value that remembers when it was created */
	private static class TimedValueHolder extends ValueHolder {
		private long createdAt;
	}

	@Override
	public
	void onResponse( ValueHolder aResponse ) {
		// Every value submitted below is a TimedValueHolder, which this cast relies on.
		TimedValueHolder response = (TimedValueHolder) aResponse;
		System.out.println( unnamed.D.k( "" ) 
			+ Thread.currentThread().getName() + unnamed.D.k( "" )
			+ pool.getActiveCount() + unnamed.D.k( "" )
			+ response.value + unnamed.D.k( "" )
			+ response.createdAt + unnamed.D.k( "" )
			);
		// An interrupted sleep is swallowed, and the closing message still prints.
		try{
			// Expects the worker thread name, minus its first character, to be the number stored
			// in the response; a name that is not numeric there throws NumberFormatException.
			int v = Integer.parseInt( Thread.currentThread().getName().substring( 1 ) );
			assertEquals( v, response.value );
			Thread.sleep( FileUtil.randomIntInRange( 1000, 5000 ) ); // Take a nap here
		}
		catch ( InterruptedException ie ){}
		System.out.println( unnamed.D.k( "" ) + Thread.currentThread().getName() + unnamed.D.k( "" ) 
					+ pool.getActiveCount() + unnamed.D.k( "" )
					+ response.value + unnamed.D.k( "" )
					+ response.createdAt + unnamed.D.k( "" )
					);
	}
	
	public void testWorkerPool(){
		try {
			this.pool = new ThrottledExecutor( this, 5 );
			final int MAX = 50;
			TimedValueHolder vh;
			for ( int i=0; i<MAX; i++ ){
				vh = new TimedValueHolder();
				vh.createdAt = System.currentTimeMillis();
				this.pool.execute( vh );
			}
			System.out.println( unnamed.D.k( "" ) );
			this.pool.waitUntilIdle( -1 ); // Wait for the queue to be done
			System.out.println( unnamed.D.k( "" ) );
			
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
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
