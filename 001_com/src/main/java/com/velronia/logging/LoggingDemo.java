/*
 * Interactive demo that configures Logger2 and then runs a hundred rounds. Each round writes one
 * message at each level from 10000 to 50000, interleaved with detail messages. It pauses randomly
 * between messages and waits for a key press after each round.
 */
package com.velronia.logging;

import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

/**
 * Demo exercising <code>Logger2</code> at several levels
 */
public class LoggingDemo {

	public static void main(String[] args) {

		Logger2.configure(StringDecoder.decode(""), 7500);
		Logger2.log(20000, StringDecoder.decode(""), StringDecoder.decode(""));

		LoggingDemo tester = new LoggingDemo();

		for (int i = 0; i < 100; i++) {
			tester.logLevels();
			tester.pause();
			try {
				System.out.println(StringDecoder.decode(""));
				// Blocks until one character is read from standard input; read errors are ignored
				// and the loop continues.
				new InputStreamReader(System.in).read();
			} catch (IOException e) {
			}
		}
	}

	private void pause() {
		try {
			// Sleeps a random 0 to 999 ms, since the cast truncates a value below 1000;
			// interruption is ignored.
			Thread.sleep((long) (Math.random() * 1000));
		} catch (InterruptedException e) {
		}
	}

	private void logLevels() {
		// Detail level 1 messages come before each leveled message, each followed by a random
		// pause.
		Logger2.logDetail(1, this, StringDecoder.decode(""));
		pause();
		Logger2.logDetail(1, this, StringDecoder.decode(""));
		Logger2.log(10000, this, StringDecoder.decode(""));
		pause();
		Logger2.logDetail(1, this, StringDecoder.decode(""));
		Logger2.log(20000, this, StringDecoder.decode(""));
		pause();
		Logger2.logDetail(1, this, StringDecoder.decode(""));
		Logger2.log(30000, this, StringDecoder.decode(""));
		pause();
		Logger2.logDetail(1, this, StringDecoder.decode(""));
		Logger2.log(40000, this, StringDecoder.decode(""));
		pause();
		Logger2.logDetail(1, this, StringDecoder.decode(""));
		Logger2.log(50000, this, StringDecoder.decode(""));
		pause();
		// The closing group uses detail level 0 instead of 1, with no pauses between messages.
		Logger2.logDetail(0, this, StringDecoder.decode(""));
		Logger2.logDetail(0, this, StringDecoder.decode(""));
		Logger2.logDetail(0, this, StringDecoder.decode(""));
		Logger2.logDetail(0, this, StringDecoder.decode(""));
		Logger2.logDetail(0, this, StringDecoder.decode(""));
		Logger2.logDetail(0, this, StringDecoder.decode(""));
	}

}
