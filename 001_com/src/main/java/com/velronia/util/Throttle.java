/*
 * Slows a transfer by sleeping the calling thread when the average rate since a start time, given
 * the bytes moved so far, exceeds a limit. Both methods return at once when no millisecond has
 * passed, and both swallow InterruptedException. throttleLogged also catches any Throwable and
 * logs it at level 40000.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * <P>Implements crude throttling by sleeping when the measured transfer
 * rate exceeds the allowed rate.
 * 
 */
public class Throttle {
	
	static final String EMPTY = "";
	
	
	public static void throttleLogged(int rate, long fileSize, long startTimeMilliSeconds) {
		try {
			long elapse;
			long sleep;
	
			elapse = (System.currentTimeMillis() - startTimeMilliSeconds);
			if (elapse == 0) {
				// Nothing measurable has elapsed yet
				return;
			}
			
			// Worked example for 5 MiB (5242880) at rate 100 after 200 ms. The divisor is
			// 100*1024/1000 = 102 in int math, giving about 51400.8. kiloBytesPerSecond is 5120,
			// and C is (1000/200)*5120 = 25600, so it sleeps about 51400 - 200 = 51200 ms. With
			// 700 ms elapsed, 1000/700 truncates to 1.
			double bytesPerSecond = ((double) fileSize / (rate * 1024 / 1000)); 
			double kiloBytesPerSecond = (fileSize / 1024);
			double C = (1000L / (elapse)) * kiloBytesPerSecond;
			
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(rate).append(StringDecoder.decode("")).append(fileSize).
					append(StringDecoder.decode("")).append(startTimeMilliSeconds).append(StringDecoder.decode("")).append(C * 1000f).
					append(StringDecoder.decode("")).append(elapse).toString());
			}
			
			if (C > rate) {
				sleep = (long)(bytesPerSecond - elapse);
				LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(sleep).append(StringDecoder.decode("")).append(C * 1000f).append(StringDecoder.decode("")).append(rate).toString());
				try {
					if (sleep > 0) {
						Thread.sleep(sleep);
					}
				}
				catch (InterruptedException e) {
				}
			}
		}
		catch (Throwable t) {
			LoggingFW.log(40000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(t.getClass().getName()).append(StringDecoder.decode("")).append(t.getMessage()).toString());
		}
	}
	

	/**
	 * <p>Implements crude throttling: sleeps for the amount by which the
	 * measured rate exceeds the given rate.
	 * 
	 * @param rate
	 * @param fileSize
	 * @param startTimeMilliSeconds
	 */
	public static void throttle(int rate, long fileSize, long startTimeMilliSeconds) {
		long elapse;
		long sleep;

		elapse = (System.currentTimeMillis() - startTimeMilliSeconds);
		if (elapse == 0) {
			// Nothing measurable has elapsed yet
			return;
		}

		// Kilobytes transferred per millisecond
		double D = (double)fileSize / 1024.0;
		double C = D / elapse;
		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(rate).append(StringDecoder.decode("")).append(fileSize).
				append(StringDecoder.decode("")).append(startTimeMilliSeconds).append(StringDecoder.decode("")).append(C * 1000f).
				append(StringDecoder.decode("")).append(elapse).toString());
		}
		// C*1000 is KB per second, and the excess over rate is used directly as milliseconds. For
		// 5 MiB in 200 ms at rate 10000, that is 25600 - 10000 = 15600 ms of sleep.
		if (C * 1000f > rate) {
			sleep = (long)((C* 1000f) - rate);
			LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(sleep).append(StringDecoder.decode("")).append(C * 1000f).append(StringDecoder.decode("")).append(rate).toString());
			try {
				if (sleep > 0) {
					Thread.sleep(sleep);
				}
			}
			catch (InterruptedException e) {
			}
		}
	}
}
