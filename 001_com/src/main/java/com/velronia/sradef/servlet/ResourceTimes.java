package com.velronia.sradef.servlet;

import com.velronia.commons.util.FileUtil2;


public class ResourceTimes {

	private long createdTime;
	private long modifiedTime;
	private boolean saved;
	private boolean stale;
	private boolean flushed;
	private boolean deleted;
	private boolean dirty;
	private boolean locked;
	private String value;
	private String name;
	
	/**
	 * Sets flushed to true
	 */
	public void markFlushed() {
		touch();
		flushed = true;
	}
	/**
	 * getCreatedTime.
	 * @return long
	 */
	public long getCreatedTime() {
		return createdTime;
	}
	/**
	 * getName.
	 * @return String
	 */
	public String getName() {
		return name;
	}
	/**
	 * getModifiedTime.
	 * @return long
	 */
	public long getModifiedTime() {
		return modifiedTime;
	}

	/**
	 * Constructor
	 * @param aName
	 */
	public ResourceTimes( String aName ) {

		name = aName;
		createdTime = System.currentTimeMillis();
		touch();
	}
	/************************************
	 * Setting and Getting Accessor
	 *************************************/

	public boolean isLocked() {
		return locked;
	}
	/**
	 * Sets dirty to true
	 */
	public void markDirty() {
		touch();
		dirty = true;
	}
	/**
	 * Sets locked to true
	 */
	public void markLocked() {
		touch();
		locked = true;
	}
	public boolean isFlushed() {
		return flushed;
	}
	/**
	 * Sets deleted to true
	 */
	public void markDeleted() {
		touch();
		deleted = true;
	}
	/**
	 * Returns created date in human readable format
	 * @return
	 */
	public String getCreatedDate() {
		return FileUtil2.formatDate( createdTime );
	}
	/**
	 * Sets stale to true
	 */
	public void markStale() {
		touch();
		stale = true;
	}
	public boolean isSaved() {
		return saved;
	}
	public boolean isStale() {
		return stale;
	}
	/**
	 * Updates modified time to current time
	 */
	private void touch() {
		modifiedTime = System.currentTimeMillis();
	}
	/**
	 * @param string
	 */
	public void setName( String string ) {
		touch();
		name = string;
	}
	public boolean isDirty() {
		return dirty;
	}
	public boolean isDeleted() {
		return deleted;
	}
	/**
	 * Returns last modified date in human readable format
	 * @return
	 */
	public String getModifiedDate() {
		return FileUtil2.formatDate( modifiedTime );
	}
	/**
	 * Sets saved to true without touching the modified time
	 */
	public void markSaved() {
		saved = true;
	}
	/**
	 * @param string
	 */
	public void setValue(String string) {
		touch();
		value = string;
	}
	public String getValue() {
		return value;
	}
}
