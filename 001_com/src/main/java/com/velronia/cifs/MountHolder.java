/*
 * Holds one mount definition: name, host, credentials, mount path, options, file system type, an
 * optional literal command, and a status code. CifsManager fills it from XML, builds process
 * arguments from its fields, and sets its status after each mount attempt.
 */
package com.velronia.cifs;

import java.io.File;

public class MountHolder {

	static final String USER_ID_TAG = "userID";
	static final String PASSWORD_TAG = "password";
	static final String FRIENDLY_NAME_TAG = "friendlyName";
	static final String HOST_NAME_TAG = "hostName";
	static final String MOUNT_TO_PATH_TAG = "mountToPath";
	static final String MOUNT_OPTIONS_TAG = "mountOptions";
	static final String ACTUAL_COMMAND_TAG = "actualCommand";
	
	static final String FILE_SYSTEM_TYPE_TAG = "fileSystemType";

	/**
	 * Any field that was never set stays null, while fields read from XML default to "", and the
	 * argument builders check for both null and empty.
	 */
	private String hostName,password,
	userID,
	mountToPath,
	mountOptions, fileSystemType;
	private String actualCommand,

	friendlyName;
	
	private int status; // 0 - unknown; 1 - mounted; 2 - failed
	
	/**
	 * Copies all nine fields, status included, into a separate holder.
	 */
	public MountHolder( MountHolder mountHolder)
	{
		this.actualCommand = mountHolder.actualCommand;
		this.fileSystemType = mountHolder.fileSystemType;
		this.friendlyName = mountHolder.friendlyName;
		this.hostName = mountHolder.hostName;
		this.mountOptions = mountHolder.mountOptions;
		this.mountToPath = mountHolder.mountToPath;
		this.password = mountHolder.password;
		this.userID = mountHolder.userID;
		this.status = mountHolder.status;
	}
	
	public void setActualCommand(String string) {
	
		this.actualCommand = string;
	}
	
	/**
	 * Requires mountToPath to be set, since new File(null) throws NullPointerException. Returns
	 * true only for an existing directory that can be listed: an existing empty directory counts
	 * as accessible, and a plain file does not, because listFiles returns null for it.
	 */
	public boolean isMountPointAccessible()
	{
		File f;
		return (f = new File(getMountToPath())).exists() && f.listFiles() != null;
	}
	
	/**
	 * Leaves the file system type, options, command and status (0) unset. The argument order is
	 * name, host, path, user, password.
	 */
	public MountHolder( String friendlyName, String hostName,
	String mountPath, String userName, String pwd)
	{
		this.friendlyName = friendlyName;
		this.hostName = hostName;
		this.mountToPath = mountPath;
		
		this.userID = userName;
		this.password = pwd;
	}
	
	public MountHolder() {
	}

	public void setMountToPath(String string) {
		this.mountToPath = string;
	}
	public void setMountOptions(String string) {
		this.mountOptions = string;
	}
	public void setHostName(String string) {
		this.hostName = string;
	}

	public void setFileSystemType( String string)
	{
		this.fileSystemType = string;
	}
	
	public void setUserID(String string) {
		this.userID = string;
	}
	
	public void setPassword(String string) {
		this.password = string;
	}
	
	/**
	 * CifsManager.mountHolder sets 1 after a skipped or successful mount and 2 after a failed one.
	 */
	public void setStatus (int status)
	{
		this.status = status;
	}
	public int getStatus ()
	{
		return this.status;
	}
	
	public void setFriendlyName(String string) {
		this.friendlyName = string;
	}
	
	
	public String getMountOptions() {
		return mountOptions;
	}
	public String getHostName() {
		return hostName;
	}
	public String getPassword() {
		return password;
	}
	public String getUserID() {
		return userID;
	}
	
	public String getMountToPath() {
		return mountToPath;
	}
	
	public String getActualCommand() {
		return actualCommand;
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}
	
	public String getFileSystemType() {
		return fileSystemType;
	}
}
