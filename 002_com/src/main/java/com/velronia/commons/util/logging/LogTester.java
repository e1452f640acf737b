/*
 * Drives the logging framework by hand: main turns on remote performance logging on port 7500,
 * then runs a nested scenario 100 times, pausing a random time after each run and waiting for
 * console input before the next.
 */
package com.velronia.commons.util.logging;

import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

public class LogTester {

	public static void main(String[] args) {
		LoggingFW.enableRemoteLoggingForPerformance( StringDecoder.decode(""), 7500 );
		LoggingFW.log( 20000, StringDecoder.decode(""), StringDecoder.decode("") );
		
		LogTester lt	= new LogTester(); 
		// Each pass blocks on the read() below, so the loop moves on only as input arrives on
		// standard input.
		for ( int ii = 0 ; ii < 100 ; ii++ ) {
			lt.runScenario();
			lt.pause();
			try {
				System.out.println( StringDecoder.decode("") );
				new InputStreamReader( System.in ).read();
			} catch (IOException e) { }
		}
	}

	private void pause() {
		try {
			// Math.random() is in [0,1), so after truncation the sleep lasts 0 to 999 ms; an
			// interrupt just ends it early.
			Thread.sleep( (long) (Math.random() * 1000) );
		} catch (InterruptedException e) { }
	}

	private void runScenario() {
		// The six perf calls with 1 are each matched by a later perf call with 0, in reverse
		// order; between them the log calls step through levels 10000 to 50000, each followed by a
		// random pause.
		LoggingFW.perf( 1, this, StringDecoder.decode("") );
		pause();
		LoggingFW.perf( 1, this, StringDecoder.decode("") );
			LoggingFW.log( 10000, this, StringDecoder.decode("") );
			pause();
			LoggingFW.perf( 1, this, StringDecoder.decode("") );
				LoggingFW.log( 20000, this, StringDecoder.decode("") );
				pause();
				LoggingFW.perf( 1, this, StringDecoder.decode("") );
					LoggingFW.log( 30000, this, StringDecoder.decode("") );
					pause();
					LoggingFW.perf( 1, this, StringDecoder.decode("") );
						LoggingFW.log( 40000, this, StringDecoder.decode("") );
						pause();
						LoggingFW.perf( 1, this, StringDecoder.decode("") );
							LoggingFW.log( 50000, this, StringDecoder.decode("") );
							pause();
						LoggingFW.perf( 0, this, StringDecoder.decode("") );
					LoggingFW.perf( 0, this, StringDecoder.decode("") );
				LoggingFW.perf( 0, this, StringDecoder.decode("") );
			LoggingFW.perf( 0, this, StringDecoder.decode("") );
		LoggingFW.perf( 0, this, StringDecoder.decode("") );
		LoggingFW.perf( 0, this, StringDecoder.decode("") );
	}

}
