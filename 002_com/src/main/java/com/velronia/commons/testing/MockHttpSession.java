/*
 * Keeps session attributes in a Hashtable for tests and fixes both timestamps at construction, so
 * the last-access time never advances. The legacy putValue, removeValue and getValueNames calls do
 * nothing, while getValue reads the same table as getAttribute.
 */
package com.velronia.commons.testing;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MockHttpSession implements HttpSession {

	/**
	 * Hashtable rejects null names and values, so setAttribute with a null value throws instead of
	 * removing the attribute.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	private long lastAccessed, created;

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public MockHttpSession() {
		super();
		lastAccessed = System.currentTimeMillis();
		created = System.currentTimeMillis();
	}

	@Override
	public long getCreationTime() {
		return created;
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessed;
	}

	@Override
	public int getMaxInactiveInterval() {
		return 0;
	}

	@Override
	public String getId() {
		// The id is the creation time in milliseconds as text, e.g. created 1500 gives "1500", so
		// sessions built in the same millisecond share an id.
		return new StringBuilder().append(created).toString();
	}

	@Override
	public void setMaxInactiveInterval(int interval) {

	}
	
	@Override
	public void putValue(String name, Object value) {

	}
	
	@Override
	public void removeValue(String name) {

	}
	
	@Override
	public String[] getValueNames() {
		return null;
	}

	@Override
	public void invalidate() {

	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public Object getValue(String name) {
		return attributes.get(name);
	}

	@Override
	public HttpSessionContext getSessionContext() {
		return null;
	}

}
