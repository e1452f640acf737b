/*
 * Runs one command line through Runtime.exec and returns its standard output as text, with each
 * line followed by FileUtils.NEW_LINE. Output is capped by a line limit, which must be set with
 * setMaxLines before execute is called. Failures come back inside the returned text instead of as
 * exceptions.
 */
package com.velronia.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

public class CommandExecutor {

	private String command;
	private int maxLines = 500;

	public static void main(String[] args) {
		CommandExecutor exec = new CommandExecutor(StringDecoder.decode(""));
		System.out.println(exec.execute());
	}

	public CommandExecutor(String command) {
		this.command = command;
	}

	public void setMaxLines(int max) {
		maxLines = max;
	}

	public String execute() {
		StringBuffer buffer = new StringBuffer(1024);
		BufferedReader input = null;
		Process process = null;
		String line = null;
		int count = 0;

		try {
			Runtime rt = Runtime.getRuntime();

			process = rt.exec(command);
			if (process == null) {
				buffer.append(StringDecoder.decode(""));
				buffer.append(command);
				return buffer.toString();
			}

			input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = input.readLine()) != null) {
				count++;
				buffer.append(line).append(FileUtils.NEW_LINE);
				// The limit is checked after the line is appended, so with maxLines 500 up to 501
				// lines are returned.
				if (count > maxLines) {
					break;
				}
			}
			input.close();

		} catch (IOException ignore) {
			// Report the error as part of the output
			buffer.append(ignore.getMessage());
		}
		return buffer.toString();
	}
}
