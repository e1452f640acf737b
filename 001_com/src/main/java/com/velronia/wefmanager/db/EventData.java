/*
 * Serializable, cloneable holder for one event record with a built-in dirty flag. Every setter
 * stores its argument and marks the object modified, while getters only read. isModified reports
 * whether any setter has run since construction or since the last markClean.
 */
package com.velronia.wefmanager.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class EventData implements Serializable, Cloneable {

	protected Integer recordId;
	protected Timestamp timestamp;
	protected String description;
	protected String details;
	protected String userName;  
	protected String opcode;
	protected String task;
	protected String channel;
	protected String eventName;
	protected String eventType;
	protected Integer levelCode;
	protected Integer levelName;
	protected String category;
	protected String message;
	protected String data;

	protected String hostName;
	protected String sourceName;
	protected String source;
	protected Integer sourceId;
	protected String machine;
	protected Integer processId;
	
	/**
	 * Starts false; only setters raise it and only markClean lowers it, so subclasses that assign
	 * the protected fields directly leave it unchanged.
	 */
	protected boolean modified = false;
	
	public String getChannel() {
		return this.channel;
	}

	public void setMessage(String string) {
		this.message = string;
		this.modified = true;
	}

	public String getEventType() {
		return this.eventType;
	}

	public String getMachine() {
		return this.machine;
	}

	public Integer getSourceId() {
		return this.sourceId;
	}

	public void setSource(String ipSource) {
		this.source = ipSource;
		this.modified = true;
	}

	public void setUserName(String ipString) {
		this.userName = ipString;
		this.modified = true;
	}

	public void setSourceId(Integer ipInt) {
		this.sourceId = ipInt;
		this.modified = true;
	}

	public String getCategory() {
		return this.category;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setSourceName(String name) {
		this.sourceName = name;
		this.modified = true;
	}

	public Integer getProcessId() {
		return this.processId;
	}

	public Integer getLevelCode() {
		return this.levelCode;
	}

	public void setTask(String task) {
		this.task = task;
		this.modified = true;
	}

	public String getTask() {
		return this.task;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setEventName(String en) {
		this.eventName = en;
		this.modified = true;
	}

	public void setProcessId(Integer ipId) {
		this.processId = ipId;
		this.modified = true;
	}

	public void setOpcode(String opcode) {
		this.opcode = opcode;
		this.modified = true;
	}

	public void setRecordId(Integer recordId) {
		this.recordId = recordId;
		this.modified = true;
	}

	/**
	 * Resets the flag so that only setter calls made after this point count as changes.
	 */
	public void markClean() {
		this.modified = false;
	}

	public String getDescription() {
		return this.description;
	}

	public void setData(String string) {
		this.data = string;
		this.modified = true;
	}

	/**
	 * Shallow copy through Object.clone: the copy shares the same Timestamp and other field
	 * objects and carries over the current modified value.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getData() {
		return this.data;
	}

	public String getEventName() {
		return this.eventName;
	}

	public void setHostName(String name) {
		this.hostName = name;
		this.modified = true;
	}

	public void setMachine(String ipString) {
		this.machine = ipString;
		this.modified = true;
	}

	public void setDetails(String ips) {
		this.details = ips;
		this.modified = true;
	}

	public boolean isModified() {
		return this.modified;
	}

	public String getDetails() {
		return this.details;
	}

	public void setDescription(String string) {
		this.description = string;
		this.modified = true;
	}

	/**
	 * Returns the stored Timestamp itself, so changing it through setTime alters this record
	 * without setting modified.
	 */
	public Timestamp getTimestamp() {
		return this.timestamp;
	}

	public void setChannel(String string) {
		this.channel = string;
		this.modified = true;
	}

	public String getMessage() {
		return this.message;
	}

	public void setCategory(String category) {
		this.category = category;
		this.modified = true;
	}

	public void setLevelCode(Integer code) {
		this.levelCode = code;
		this.modified = true;
	}

	/**
	 * Keeps the caller's instance, so later changes the caller makes to it show up here too.
	 */
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
		this.modified = true;
	}

	public String getOpcode() {
		return this.opcode;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
		this.modified = true;
	}

	public Integer getRecordId() {
		return this.recordId;
	}

	public String getSource() {
		return this.source;
	}

	public String getSourceName() {
		return this.sourceName;
	}
}
