package com.velronia.commons.util.pool;

import com.velronia.commons.util.FileUtil2;

import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class StressTester {

	public void runSession() {

		ResultHandler rh = new ResultHandler() {
			@Override
			public void accept(Object obj) {
				pauseAndFail();
			}
		};

		SharedPool sp = SharedPool.getInstance(); // Get the shared pool
		if (sp == null){
			System.out.println( StringDecoder.decode("") );
			return;
		}

		PoolWorker pw = (PoolWorker) sp.acquire();	// Acquire a worker
		if ( pw == null ) {
			System.out.println( StringDecoder.decode("") );
			return;
		}

		pw.setHandler( rh );						// Set the call back handler
		pw.setResult( null );						// Set the result to null
		pw.interrupt();								// Ask the worker to wake up
	}

	private void processCommands() {
		String theCommand;

		while ( (theCommand = FileUtil2.promptLine(StringDecoder.decode(""), StringDecoder.decode(""))).equals(StringDecoder.decode("")) == false ) {
			if ( theCommand.equals(StringDecoder.decode("")) ) {
				System.out.println(StringDecoder.decode("") + SharedPool.getInstance().size() );
	 			System.out.println(StringDecoder.decode("") + SharedPool.getInstance().countAvailable() );

				List entries = SharedPool.getInstance().getStaleEntries( 60*1000L );	// Print the entries that are 60 seconds or older, i.e. idle for longer than 60 seconds
				Collections.sort( entries );
				for ( int ii = 0 ; ii < entries.size() ; ii++ ) {
					PoolEntry pe = (PoolEntry) entries.get( ii );
					System.out.println(StringDecoder.decode("") + FileUtil2.formatTimestamp( pe.lastUsed ) + StringDecoder.decode("") + pe.toString() );
				}
			} else {
				try {
					int count = Integer.parseInt( theCommand );
					for ( int ii = 0 ; ii < count ; ii++ ) {
						runSession();
					}
				} catch ( NumberFormatException e ) {
					System.out.println( StringDecoder.decode("") );
				}
			}
		}
	}

	public static void main(String[] args) {

		StressTester theWorker	= new StressTester();
		theWorker.processCommands();
		System.exit( 0 );
	}

	// Fail randomly. Simulate an abend the workers
	private void pauseAndFail() {

		// Force a sleep. This will simulate the time required to complete a worker task
		try {
			Thread.sleep( FileUtil2.randomBetween( 20, 5000 ) );
		} catch (InterruptedException e) { }

		// Randomly abend a worker
		int i = FileUtil2.randomBetween( 2, 1000 );
		int j = 1/(i%10);
	}
}
