/*
 * Stores session attributes in a Hashtable, and getValue reads the same table as getAttribute. The
 * id is the creation time in milliseconds as text, so two sessions created in the same millisecond
 * share an id. Several lifecycle members return fixed values.
 */
package com.velronia.x.l.mock;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MockHttpSession implements HttpSession {
	private long lastAccessedTime;
	/**
	 * Hashtable throws NullPointerException on a null name or value, so setAttribute(name, null)
	 * does not remove the entry.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	/**
	 * Set by the field initializer before the constructor body runs, so lastAccessedTime can trail
	 * it slightly; neither value changes afterwards.
	 */
	private long creationTime = System.currentTimeMillis();
	public Object getValue(String s) {
		return attributes.get (s);
	}
	public HttpSessionContext getSessionContext() {
		return null;
	}
	public void setMaxInactiveInterval(int arg0) {
	}
	public void putValue(String s, Object obj) {
		
	}
	public ServletContext getServletContext() {
		return null;
	}
	public void removeValue(String arg0) {
		
	}
	public void setAttribute(String name, Object val) {
		attributes.put (name, val);
	}
	public int getMaxInactiveInterval() {
		return 0;
	}
	public String[] getValueNames() {
		return null;
	}
	public boolean isNew() {
		return false;
	}
	public void invalidate() {
		
	}
	public String getId() {
		// A creation time of 1234 ms gives the id "1234".
		return creationTime+"";
	}
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}
	public MockHttpSession() {
		lastAccessedTime = System.currentTimeMillis();
	}
	public long getCreationTime() {
		return creationTime;
	}
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}
	public Object getAttribute(String name) {
		return attributes.get (name);
	}
	public void removeAttribute(String name) {
		attributes.remove (name);
	}

}
