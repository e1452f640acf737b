package com.velronia.util;

import unnamed.StringDecoder;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Pumps data from an InputStream to an optional OutputStream, logging each line.
 * 
 */
class StreamPumper extends Thread {

	InputStream input;
	String prefix;
	OutputStream output;

	final ProcessRunner owner;

	/**
	 * Run method for the thread.
	 */
	@Override
	public void run() {
		try {
			PrintWriter writer = null;
			boolean hasOutput = false;
			if (output != null) {
				writer = new PrintWriter(output, true);
			}
			InputStreamReader reader = new InputStreamReader(input);
			BufferedReader breader = new BufferedReader(reader);
			String tmp = null;
			while ((tmp = breader.readLine()) != null) {
				if (writer != null) {
					writer.println(tmp);
					hasOutput = true;
				}
				LoggingFW.log(10000, StringDecoder.decode(""), prefix + tmp);
			}
			if (writer != null && hasOutput) {
				writer.flush();
			}
		} catch (Exception e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Constructor without an output stream
	 */
	StreamPumper(ProcessRunner owner, InputStream in, String prefix) {
		this(owner, in, prefix, null);
	}

	/**
	 * Constructor
	 * 
	 * @param out
	 *            stream receiving the lines read, may be null
	 */
	StreamPumper(ProcessRunner owner, InputStream in, String prefix, OutputStream out) {
		super();
		this.owner = owner;
		input = in;
		this.prefix = prefix;
		this.output = out;
	}

}
