/*
 * Holds one step of a chained regex search: the pattern text, which match instance to take, and
 * which capture group of that match to use. Instances can be serialized and cloned, and two
 * instances are equal when all three values are equal.
 */
package com.velronia.commons.util.regex;

import java.io.Serializable;

public class RegexSearchParam implements Serializable, Cloneable {

	private String regexString;
	private int instanceNumber;
	private int groupNumber;
	static final long serialVersionUID = 2829014653659226000L;

	public int getGroupNumber() {
		return groupNumber;
	}

	public String toString() {
		return regexString + unnamed.M.B("") + instanceNumber + unnamed.M.B("") + groupNumber;
	}

	/**
	 * Makes a shallow copy through Object.clone; sharing the pattern string is harmless because
	 * strings are immutable.
	 */
	public Object clone() {
		Object obj = null;
		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			// Do nothing
		}
		return obj;
	}

	public void setRegexString(String regexString) {
		this.regexString = regexString;
	}

	public String getRegexString() {
		return regexString;
	}

	public void setInstanceNumber(int value) {
		this.instanceNumber = value;
	}

	public void setGroupNumber(int value) {
		this.groupNumber = value;
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	/**
	 * Defaults are an empty pattern and -1 for both instance and group.
	 */
	public RegexSearchParam() {
		regexString = "";
		instanceNumber = -1;
		groupNumber = -1;
	}

	public RegexSearchParam(String regex, int instance, int group) {
		this.regexString = regex;
		this.instanceNumber = instance;
		this.groupNumber = group;
	}

	/**
	 * Pattern text is compared case-sensitively, after the two numbers.
	 */
	public boolean equals(Object obj) {
		if ((obj instanceof RegexSearchParam) == false)
			return false;
		RegexSearchParam o = (RegexSearchParam) obj;
		boolean b = true;
		b &= this.groupNumber == o.groupNumber;
		b &= this.instanceNumber == o.instanceNumber;
		b &= this.regexString.equals(o.regexString);
		return b;
	}

}
