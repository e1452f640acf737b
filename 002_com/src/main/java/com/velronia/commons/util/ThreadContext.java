package com.velronia.commons.util;

/**
 * Holds an int value together with the name of the thread that created this context.
 */
public class ThreadContext  {
	protected String threadName = Thread.currentThread().getName();
	protected int value = 0;

	/**
	 * Sets the value
	 * @param value
	 */
	public void setValue(int value){
		this.value = value;
	}
	
	/**
	 * Returns the value
	 * @return value
	 */
	public int getValue(){
		return value ;
	}

	/**
	 * Returns the name of the thread that created this context.
	 * @return  the name of the thread that created this context.
	 */
	public String getThreadName(){
		return threadName ;
	}
}
