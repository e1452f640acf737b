/*
 * Carries the outcome of one mount attempt for a named mapping: the exit code plus captured stdout
 * and stderr, filled in by CifsManager.mountMapping.
 */
package com.velronia.commons.cifs;

public class MountResult {

    private String friendlyName;
    private String stdout;
    private String stderr;
    private int exitCode;
    
    /**
     * Set by mountMapping on Windows when no command runs; mountAll and mountMissing leave such
     * results out.
     */
    public static final int ALREADY_MOUNTED_CODE = 1222;

    public MountResult(String name) {
	friendlyName = name;
    }

    public String getStdout() {
	return stdout;
    }

    public int getExitCode() {
	return exitCode;
    }

    public void setStderr(String stderr) {
	this.stderr = stderr;
    }

    public String getStderr() {
	return stderr;
    }

    public void setFriendlyName(String friendlyName) {
	this.friendlyName = friendlyName;
    }

    public void setStdout(String stdout) {
	this.stdout = stdout;
    }

    public void setExitCode(int exitCode) {
	this.exitCode = exitCode;
    }

    public String getFriendlyName() {
	return friendlyName;
    }

}
