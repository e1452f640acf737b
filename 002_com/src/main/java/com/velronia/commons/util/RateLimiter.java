/*
 * Throttles a transfer by putting the calling thread to sleep. The caller passes the total number
 * of bytes written so far and the transfer's start time in milliseconds. Each method computes the
 * average rate since the start and sleeps when that rate is above kbps.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * This class throttles the bandwidth
 */
public class RateLimiter {	
	static final String EMPTY_TEXT = "";
	
	public static void throttle(int kbps, long writtenSoFar, long startTime){
				
		long elapsedTs = System.currentTimeMillis() - startTime;
		// Returning on zero elapsed time avoids dividing by it below.
		if (elapsedTs == 0) return;

		// Calculate average bandwidth (in kbps)
		double actualKbps = writtenSoFar / 1024.0;
		// Bytes per millisecond divided by 1024 gives KB per millisecond, and multiplying by 1000
		// gives KB per second. With 204800 bytes in 1000 ms, avgKbps*1000 is 200, so a limit of
		// 100 sleeps 100 ms.
		double avgKbps = actualKbps / elapsedTs;
		
		if (LoggingFW.isDebugEnabled(EMPTY_TEXT))
			LoggingFW.log(10000, EMPTY_TEXT, 
					StringDecoder.decode("")+kbps+StringDecoder.decode("")+writtenSoFar+StringDecoder.decode("")+
					startTime+StringDecoder.decode("")+avgKbps*1000+
					StringDecoder.decode("")+elapsedTs);		
		
		if (avgKbps*1000  > kbps){
			// Too high, delay now
			long sleepTime = (long)(avgKbps*1000  - kbps);
			
			LoggingFW.log(10000, EMPTY_TEXT, 
				StringDecoder.decode("")+sleepTime+StringDecoder.decode("")+(avgKbps*1000)+
				StringDecoder.decode("")+kbps);
			// An interrupt cuts the sleep short, and the method still returns normally.
			try {
				if (sleepTime > 0) 
					Thread.sleep(sleepTime);

			} catch (InterruptedException e) {
				// Too bad that we couldn't sleep !!
			}
		}		
		
	}
	
	/**
	 * Sleeps until the total time matches what the bytes should have taken at kbps. Any Throwable
	 * is logged at level 40000 and not rethrown.
	 */
	public static void throttleSafely(int kbps, long writtenSoFar, long startTime){
		try{
			long elapsedTs = System.currentTimeMillis() - startTime;
			if (elapsedTs == 0) return;
	
			// Time in milliseconds the transfer should have taken at the given rate
			double expectedTimeSpan = (double)writtenSoFar/(kbps*1024/1000);
			// These are long divisions, so fewer than 1024 bytes gives 0. With kbps=100, bytes per
			// ms is 102, so 204800 bytes gives an expected span of about 2007.8 ms.
			double actualKbps = writtenSoFar / 1024;
			double avgKbps = 1000.0 / elapsedTs * actualKbps;
			
			if (LoggingFW.isDebugEnabled(EMPTY_TEXT))
				LoggingFW.log(10000, EMPTY_TEXT, 
						StringDecoder.decode("")+kbps+StringDecoder.decode("")+writtenSoFar+StringDecoder.decode("")+
						startTime+StringDecoder.decode("")+avgKbps*1000+
						StringDecoder.decode("")+elapsedTs);		
			
			// Continuing the example: 1000 ms elapsed gives avgKbps 200, which is above 100, so
			// the sleep is 2007.8 minus 1000, which is 1007 ms.
			if (avgKbps  > kbps){
				// Too high, delay now
				long sleepTime = (long)(expectedTimeSpan-elapsedTs);
				
				LoggingFW.log(10000, EMPTY_TEXT, 
					StringDecoder.decode("")+sleepTime+StringDecoder.decode("")+(avgKbps*1000)+
					StringDecoder.decode("")+kbps);
				try {
					if (sleepTime > 0) 
						Thread.sleep(sleepTime);
	
				} catch (InterruptedException e) {
					// Too bad that we couldn't sleep !!
				}
			}
		}catch(Throwable t){
			LoggingFW.log(40000, EMPTY_TEXT, 
					StringDecoder.decode("")+t.getClass().getName()+StringDecoder.decode("")+t.getMessage());
		}
	}
	
}
