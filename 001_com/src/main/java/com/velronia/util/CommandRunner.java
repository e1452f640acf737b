/*
 * Runs one external command line and returns its standard output as one string, line by line, up
 * to a line limit. The command is fixed in the constructor, setMaxLines may be called any time
 * before run, and main runs one built-in command and prints the result.
 */
package com.velronia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import strings.StringDecoder;

public class CommandRunner {

	private int maxLines = 500;

	private String command = null;

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	/**
	 * Creates a new <code>CommandRunner</code>.
	 * 
	 * @param command the command line to run
	 */
	public CommandRunner(String command) {
		this.command = command;
	}

	/**
	 * Runs the command and returns the output.
	 * 
	 * @return String
	 */
	public String run() {

		StringBuffer sb = new StringBuffer(1024);
		Runtime rt = Runtime.getRuntime();
		Process p = null;
		try {
			p = rt.exec(this.command);

			if (p == null) {
				sb.append(StringDecoder.decode("") + this.command);
				return sb.toString();
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = null;

			int i = 0;
			while ((line = in.readLine()) != null) {
				i++;
				sb.append(line).append(FileUtils.LINE_SEPARATOR);
				// The check comes after the append, so with maxLines at 500 the loop keeps 501
				// lines before it stops.
				if (i > maxLines) {
					break;
				}
			}
			
			in.close();

		} catch (IOException e) {
			// The exception message is added after any output already gathered, so the caller gets
			// the partial output followed by the error text.
			sb.append(e.getMessage());
		}

		return sb.toString();
	}

	/**
	 * Test method.
	 * @param args
	 * 
	 */
	public static void main(String[] args) {
		CommandRunner cmd = new CommandRunner(StringDecoder.decode(""));
		System.out.println(cmd.run());
	}

}
