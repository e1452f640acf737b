package com.velronia.commons.util;

import java.util.ArrayList;

public class Mailbox {
	ArrayList <Object> items = new ArrayList<Object>();
	
	public synchronized void add(Object object) {
		items.add(object);
		notifyAll();
	}
	
	/*Removes and returns an item equal to the pattern; a wait of 0 waits until one arrives,
	 * otherwise gives up after one timed wait*/
	public synchronized Object removeMatching (Object pattern, long waitMillis) {
		try {
			boolean wake=false;
			do {
				for (int i=items.size()-1; i>=0; i--) {
					Object o = items.get(i);
					if (pattern.equals(o)) {
						items.remove(i);
						return o;
					}
				}
				if (wake) {
					break;
				}
				wait(waitMillis);
				if (waitMillis!=0) {
					wake=true;
				}
			} while (true);
		} catch (InterruptedException e) { }
		return null;
	}
	
	public synchronized Object remove(Object pattern) {
		return removeMatching( pattern, 0);
	}
	
	public synchronized int size () {
		return items.size();
	}
	
}
