package com.velronia.commons.cifs;

import java.io.File;

public class CifsMapping {

    private String friendlyName;
    private String hostName;
    private String mountToPath;
    private String fileSystemType;
    private String userId;
    private String password;
    private String actualCommand;
    private String mountOptions;
    private int state;

    static final String actualCommandKey = "actualCommand";
    static final String friendlyNameKey = "friendlyName";
    static final String hostNameKey = "hostName";
    static final String mountToPathKey = "mountToPath";
    static final String fileSystemTypeKey = "fileSystemType";
    static final String userIdKey = "userID";
    static final String passwordKey = "password";
    static final String mountOptionsKey = "mountOptions";

    /**
     * Checks to see that a given mapping is mounted correctly, i.e. that the mount directory exists and can be
     * listed.
     * 
     * @return
     */
    public boolean isMountedCorrectly() {
	File f = new File(getMountToPath());
	if (f.exists() && f.listFiles() != null) {
	    return true;
	}
	return false;
    }

    /**
     * Sets the friendly name
     * 
     * @param friendlyName
     */
    public void setFriendlyName(String friendlyName) {
	this.friendlyName = friendlyName;
    }

    /**
     * Sets the "actual command" to be executed to perform the mapping. If blank, we assume that a standard command is
     * to be executed, and the command line is built accordingly. Use this "actual command" when non-standard arguments
     * must be supplied when running the command to map the drive.
     * 
     * @param actualCommand
     */
    public void setActualCommand(String actualCommand) {
	this.actualCommand = actualCommand;
    }

    /**
     * Returns the host name
     * 
     * @return
     */
    public String getHostName() {
	return hostName;
    }

    /**
     * Default constructor
     */
    public CifsMapping() {
    }

    /**
     * Copy constructor.
     * 
     * @param src
     */
    public CifsMapping(CifsMapping src) {
	this.actualCommand = src.actualCommand;
	this.fileSystemType = src.fileSystemType;
	this.friendlyName = src.friendlyName;
	this.hostName = src.hostName;
	this.mountOptions = src.mountOptions;
	this.mountToPath = src.mountToPath;
	this.password = src.password;
	this.userId = src.userId;
	this.state = src.state;
   }

    /**
     * Preferred constructor to create a fully populated mapping.
     * 
     * @param friendlyName
     * @param hostName
     * @param mountToPath
     * @param userId
     * @param password
     */
    public CifsMapping(String friendlyName, String hostName, String mountToPath, String userId, String password) {
	this.friendlyName = friendlyName;
	this.hostName = hostName;
	this.mountToPath = mountToPath;
	this.userId = userId;
	this.password = password;
    }

    public int getState() {
	return state;
    }
    /**
     * Returns the friendly name
     * 
     * @return
     */
    public String getFriendlyName() {
	return friendlyName;
    }

    /**
     * Returns the mount options
     * 
     * @return
     */
    public String getMountOptions() {
	return mountOptions;
    }

    /**
     * Sets the mount options.
     * 
     * @param mountOptions
     */
    public void setMountOptions(String mountOptions) {
	this.mountOptions = mountOptions;
    }

    /**
     * Sets the host name
     * 
     * @param hostName
     */
    public void setHostName(String hostName) {
	this.hostName = hostName;
    }

    /**
     * Returns the mount to path
     * 
     * @return
     */
    public String getMountToPath() {
	return mountToPath;
    }

    /**
     * Returns the file system type.
     * 
     * @return
     */
    public String getFileSystemType() {
	return fileSystemType;
    }

    /**
     * Sets the mount to path
     * 
     * @param mountToPath
     */
    public void setMountToPath(String mountToPath) {
	this.mountToPath = mountToPath;
    }

    /**
     * Sets the file system type
     * 
     * @param fileSystemType
     */
    public void setFileSystemType(String fileSystemType) {
	this.fileSystemType = fileSystemType;
    }

    /**
     * Returns the user id
     * 
     * @return
     */
    public String getUserID() {
	return userId;
    }

    /**
     * Sets the user id
     * 
     * @param userId
     */
    public void setUserID(String userId) {
	this.userId = userId;
    }

    /**
     * Returns the password
     * 
     * @return
     */
    public String getPassword() {
	return password;
    }

    /**
     * Sets the password
     * 
     * @param password
     */
    public void setPassword(String password) {
	this.password = password;
    }

    /**
     * Sets the state
     * 
     * @param state
     */
    public void setState(int state) {
	this.state = state;
    }

    /**
     * Returns the actual command to execute
     * 
     * @return
     */
    public String getActualCommand() {
	return actualCommand;
    }
}
