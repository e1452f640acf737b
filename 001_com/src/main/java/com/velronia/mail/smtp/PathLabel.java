/*
 * Parts are kept in insertion order, and toString may be called repeatedly without changing state.
 */
package com.velronia.mail.smtp;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Builds an angle-bracketed path: the optional '@'-prefixed route parts,
 * followed by ':' and the label.
 */
public final class PathLabel {

	String label;
	Vector<String> parts = new Vector<String>();

	public void addPart(String part) {
		parts.addElement(part);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('<');
		Enumeration<String> enumeration = parts.elements();
		// With no parts the result is just the label in angle brackets. For parts "a" and "b" and
		// label "x": "<@a", the decoded separator, "b", then ":x>".
		if (enumeration.hasMoreElements()) {
			sb.append('@');
			sb.append((String) enumeration.nextElement());
			while (enumeration.hasMoreElements()) {
				sb.append(StringDecoder.decode(""));
				sb.append((String) enumeration.nextElement());
			}
			sb.append(':');
		}
		// A null label is written as the text "null" by StringBuffer.
		sb.append(label);
		sb.append('>');
		return sb.toString();
	}

	public PathLabel(String label) {
		this.label = label;
	}
}
