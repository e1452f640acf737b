/*
 * Carries the outcome of one mount attempt: the holder's friendly name, the process exit code and
 * the captured output and error text.
 */
package com.velronia.cifs;

public class MountResult {

	public static final int SKIPPED_CODE = 1222; // No mount was attempted because the mount point was already accessible
	
	/**
	 * Stays 0 until setExitCode is called, so an unset result reads as success.
	 */
	private int exitCode;
	private String output, errorOutput, friendlyName;
	
	public MountResult( String friendlyName)
	{
		this.friendlyName = friendlyName;
	}
	public void setOutput(String string) {
		this.output = string;
	}
	public void setErrorOutput(String string) {
		this.errorOutput = string;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getOutput() {
		return output;
	}
	public String getErrorOutput() {
		return errorOutput;
	}
	public void setExitCode(int i) {
		this.exitCode = i;
	}
	public void setFriendlyName(String string) {
		this.friendlyName = string;
	}
}
