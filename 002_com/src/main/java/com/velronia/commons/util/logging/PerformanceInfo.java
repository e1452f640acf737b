/*
 * Describes one timed block: where and when it was entered, where and when it was left, the depth
 * and serial number it got, its thread and the host that made it. Records are built open (exitTime
 * -1) by the constructor and begin, and closed by finish. getElapsedTime, toLogLine and toString
 * read the -1 marker to tell open records from finished ones. The class is Serializable, so a
 * record can be written out as an object.
 */
package com.velronia.commons.util.logging;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

/**
 * Encapsulate data pertaining to a performance record: where a timed block was entered and left.
 */
public class PerformanceInfo implements Serializable {

	public long getEnterTime() {
		return enterTime;
	}

	public String getEnterClassName() {
		return enterClassName;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getExitClassName() {
		return exitClassName;
	}

	/**
	 * Static and shared by all records: the local address is looked up on the first construction
	 * only, and is "" when the local host cannot be resolved.
	 */
	protected static String hostAddress = null;
	protected String sourceIP;
	protected long enterTime;
	protected long serialNumber; // easy matching
	/**
	 * Depth of nesting in the creating thread at entry; LogTable indents a row by this number.
	 */
	protected int stackNumber;
	/**
	 * -1 marks a record that has not finished; it is the only value getElapsedTime treats as open.
	 */
	protected long exitTime;
	protected String enterClassName;
	protected String exitClassName;
	protected String enterMessage;
	protected String exitMessage;
	protected String threadName;

	/** Create a new performance record. */
	public PerformanceInfo(int stackNumber, long serialNumber) {
		// Only the first construction pays for the lookup; later records reuse the cached value.
		if (hostAddress == null) {
			try {
				hostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				hostAddress = ""; //$NON-NLS-1$
			}
		}

		this.serialNumber = serialNumber;
		this.stackNumber = stackNumber;
		this.sourceIP = hostAddress;
		// enterTime stays 0 until begin is called, and exitTime stays -1 until finish or
		// setExitTime.
		this.enterTime = 0;
		this.exitTime = -1;
	}

	/** @return the depth of nested records when this one was entered */
	public int getStackNumber() {
		return stackNumber;
	}

	/**
	 * System.currentTimeMillis() at the time this record is completed
	 */
	public void finish(String threadName, String exitClassName, String exitMessage) {
		// Stamping the exit time here is what closes the record, so getElapsedTime stops returning
		// -1.
		exitTime = System.currentTimeMillis();
		this.threadName = threadName;
		this.exitClassName = exitClassName;
		this.exitMessage = exitMessage;
	}

	/**
	 * @return the exit time in millis
	 */
	public long getExitTime() {
		return exitTime;
	}

	public String toLogLine() {
		// An open record leaves out the elapsed time; a finished one inserts getElapsedTime
		// between the serial number and the entering class name.
		if (exitTime == -1) {
			return StringDecoder.decode("") + threadName + StringDecoder.decode("") + stackNumber + StringDecoder.decode("") + serialNumber
					+ StringDecoder.decode("") + enterClassName + StringDecoder.decode("") + enterMessage;
		} else {
			return StringDecoder.decode("") + threadName + StringDecoder.decode("") + stackNumber + StringDecoder.decode("") + serialNumber
					+ StringDecoder.decode("") + getElapsedTime() + StringDecoder.decode("") + enterClassName
					+ StringDecoder.decode("") + enterMessage;
		}
	}

	/**
	 * System.currentTimeMillis() at the time this record is created
	 */
	public void begin(String enterClassName, String enterMessage) {
		enterTime = System.currentTimeMillis();
		this.enterClassName = enterClassName;
		this.enterMessage = enterMessage;
	}

	public void setEnterClassName(String enterClassName) {
		this.enterClassName = enterClassName;
	}

	public void setExitClassName(String exitClassName) {
		this.exitClassName = exitClassName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/** @return the serial number. */
	public long getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Force exitTime
	 * 
	 * @param exitTime
	 */
	public void setExitTime(long exitTime) {
		// Setting -1 here makes the record read as open again in getElapsedTime and toLogLine.
		this.exitTime = exitTime;
	}

	/**
	 * @return the address of the host that made the record
	 */
	public String getSourceIP() {
		return sourceIP;
	}

	public long getElapsedTime() {
		if (exitTime == -1) {
			return -1;
		} else {
			// Entered at 1000 and finished at 1250, a record gives 250 milliseconds.
			return (exitTime - enterTime);
		}
	}

	/**
	 * Return the performance record as a <b>string</b>
	 */
	@Override
	public String toString() {
		// Adds the source address and the raw enter and exit times in front of the log line; an
		// open record shows -1 as its exit time.
		return sourceIP + StringDecoder.decode("") + enterTime + StringDecoder.decode("") + exitTime
				+ StringDecoder.decode("") + toLogLine();
	}

	/*
	 * Getters and Setters
	 */

	public String getEnterMessage() {
		return enterMessage;
	}

	public String getExitMessage() {
		return exitMessage;
	}

	public void setEnterMessage(String enterMessage) {
		this.enterMessage = enterMessage;
	}

	public void setExitMessage(String exitMessage) {
		this.exitMessage = exitMessage;
	}

	public void setEnterTime(long l) {
		enterTime = l;
	}

}
