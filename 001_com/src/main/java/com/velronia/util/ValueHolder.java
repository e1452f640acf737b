/*
 * Holds a mutable int together with the name of the thread that constructed it.
 */
package com.velronia.util;

public class ValueHolder {

	protected int value;
	protected String threadName;
	
	public ValueHolder(){
		threadName = Thread.currentThread().getName();
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
	public String getThreadName() {
		return threadName;
	}
	
}
