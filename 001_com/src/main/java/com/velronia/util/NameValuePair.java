package com.velronia.util;

import unnamed.StringDecoder;

/**
 * Simple class that supports name-pair values. There are no constraints on the type. 
 * Since the value is "Object", primitives types should be passed in as objects.
 */
class NameValuePair  {
	private String name;
	private Object value;

	/**
	 * Sets the value Object. 
	 * 
	 * @param value Object the value of the pair 
	 * 
	 */	
	void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Sets current name-value pair name.
	 * 
	 * @param name String The name of this pair
	 * 
	 */
	void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the value of the pair
	 * 
	 * */
	Object getValue() {
		return value;
	}
	

	/**
	 * Default constructor for name-value pair.
	 * <P>
	 * @param name the name of the pair
	 * @param value the value of the pair
	 * 
	 */
	NameValuePair(String name, Object value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Returns name of the pair
	 * 
	 * */
	String getName(){
		return name;
	}

	@Override
	public String toString() {
		return StringDecoder.decode("") + name + StringDecoder.decode("") + value.toString();
	}
}
