package com.velronia.util;

import java.util.ArrayList;

/** Could be used as simple queue, or 
 * could be used as request-response queue to allow correlating responses to specific requests  
 *  
 *
 */
public class MessageQueue {
	ArrayList<Object> items;

	public MessageQueue() {
		items = new ArrayList<Object>();
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized Object takeMatching(Object key) {
		return takeMatchingWithTimeout(key,0);
	}
	public synchronized Object takeMatchingWithTimeout(Object key, long timeoutMs) {
		boolean timeout = false;
		while(true) {
			try {
				for(int i = items.size() -1 ; i >= 0; i--){
					Object o = items.get(i);
					if(key.equals(o))
					{
						items.remove(i);
						return o;
					}
				}
				if (timeout) {
					return null;
				}
				this.wait(timeoutMs);
				if (timeoutMs != 0L) {
					timeout = true;
				}
			}catch(InterruptedException e) {
				return null;
			}
		}
	}

	public synchronized void put(Object item) {
		items.add(item);
		this.notifyAll();
	}
}
