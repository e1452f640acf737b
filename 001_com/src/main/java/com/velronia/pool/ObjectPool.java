package com.velronia.pool;

import com.velronia.logging.Logger2;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class ObjectPool {

	private Vector<TimedEntry> objects;
	private int nextIndex;
	protected int minSize;
	protected int maxSize2, growStep2;
	
	private static final int RETRY_LIMIT = 2;
	private static final int WAIT_MILLIS = 1000;
	

	public ObjectPool(int initialSize, int maxSize, int growStepSize ) {
		
		// Range checking and assigning
		minSize = Math.max(1, initialSize);
		maxSize2 = Math.max(initialSize, maxSize);
		growStep2 = Math.min(maxSize - initialSize, growStepSize);
		
		objects = new Vector<TimedEntry>(maxSize, growStepSize);
		for (int i = 0; i < initialSize; i++){
			TimedEntry te = new TimedEntry();
			te.expired = true;
			te.value = createObject();
			objects.add(te);
		}
	}

	public int getMaxSize() {
		return maxSize2;
	}
	
	public int countAvailable() {
		int count = 0;
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).expired) { 
				count++;
			}
		}
		return count;
	}



	public List<TimedEntry> findExpired(long timespanMillis) {
		List<TimedEntry> expired = new ArrayList<TimedEntry>(objects.size());
		for (int i = 0; i < objects.size(); i++) {
			TimedEntry te = objects.get(i);
			if (!te.expired) {
				if (te.timestamp + timespanMillis < System.currentTimeMillis()) {
					expired.add(te);
				}
			}
		}
		return expired;
	}
	
	/** Returns total number of pooled objects */
	public int size() {
		return objects.size();
	}
	
	/** Override this methods such that it returns new objects as needed by the pool */
	public abstract Object createObject() ;
	
	/** Returns one available instance */
	public synchronized Object borrow() {
		
		Object v = null;
		int attemptCount = 0;

		// Returns an object that has been flagged as expired, growing the
		// pool once when none is available.
		int objectsSize = 0;
		int i = 0;
		do {
			objectsSize = objects.size();
			if (nextIndex >= objectsSize){ 
				nextIndex = 0; // round robin
			}
			for (i=nextIndex; i<objectsSize; i++){
				TimedEntry te = objects.get(i);
				if (!te.expired) continue;
				v = te.value;
				i++;
				te.expired = false;
				te.timestamp = System.currentTimeMillis();
				nextIndex = (i==maxSize2) ? 0 : i;
				break;
			} 

			
			if (v==null){
				
				Logger2.log(10000, this, StringDecoder.decode("") + objects.size());
				if (attemptCount < 1 && objects.size() < maxSize2){

					// Add some more objects
					objectsSize = objects.size();
					int steps = Math.min(growStep2, maxSize2 - objectsSize);
					for (int k = 0; k < steps; k++){
						TimedEntry te = new TimedEntry();
						te.expired = true;
						te.value = createObject();
						te.timestamp =System.currentTimeMillis();
						objects.add(te);
					}
					v = objects.get(objectsSize).value;
					objects.get(objectsSize).expired = false;
					break;
				}
			}
			
			
			// At this stage nothing was found.  We should set the thread on wait and 
			// try again.  If all attempts fail, then return a null
			if (v==null && attemptCount < ObjectPool.RETRY_LIMIT){
				attemptCount++;
				try { 
					wait(ObjectPool.WAIT_MILLIS); 
				} catch (InterruptedException e) { 
				}
			}
		} while (v==null && attemptCount < ObjectPool.RETRY_LIMIT);
		return v;
	}

	
	/** Returns an object back into the objects pool*/
	public synchronized void release(Object returnedObject) 
		throws ArrayStoreException {
		
		boolean found = false;
		for (int i = 0; i<objects.size(); i++){
			TimedEntry te = objects.get(i);
			if (te.value == returnedObject){
				found = true;
				te.expired = true;
				te.timestamp = System.currentTimeMillis();
				break;
			}
		}
		if (!found) 
			throw new ArrayStoreException(StringDecoder.decode(""));
	}
}
