package com.velronia.util;

import com.velronia.core.store.StoreException;
import com.velronia.logging.Logger2;

/**
 * A simple circular buffer.
 * 
 * <p>Points of interest:
 * <br>Circular buffers are a simple way to capture the N most recent values from a data stream, while using 
 * a fixed amount of memory. 
 * 
 * */
public class CircularBuffer<T> {
	private Object buffer[];
	private int tail;
	private int capacity;
  private boolean full = false;

  private int toPhysicalIndex(final int idx) {
  	
  	 if (!full) {
  		 return idx;
  	 }else{
  		 if(tail + idx < capacity) {
         return tail + idx;
      } else {
        return tail + idx - capacity;
      }
  	 }
  }
  public synchronized void add(final T o) {
    buffer[tail++] = o;
    
    if (tail >= capacity) {
      tail = 0;
      full = true;
    }
  }
  
  
  /**
   * Resizing involves moving elements in the buffer array.
   * Not very efficient. The old dumping ground of old array can also
   * be reused but here it is not worth the effort.
   * */
  public synchronized void resize(int newCapacity) {
  	
  	if (newCapacity < 1) {
  		throw new IndexOutOfBoundsException(StringDecoder.decode(""));
  	}
  	
  	Object[] newBuffer =  new Object[newCapacity];
  	
  	Object[] oldValues = this.toArray();
  	int newSize = 0;
  	for(int i=newSize; i<newBuffer.length; i++) {
  		
  		if (oldValues.length <= newSize) {
  			break;
  		}
  		
  		if(newCapacity < oldValues.length) {
  			// Shrink it, copy only the last few
  			newBuffer[newSize] = oldValues[newSize + (oldValues.length - newBuffer.length)];
  		}else {
  			// As is
  			newBuffer[newSize] = oldValues[newSize];
  		}
  		newSize++;
  	}
  	
  	// The copied values start at index 0, so the buffer only wraps when it is filled up
  	this.full = newSize >= newCapacity;
  	this.tail = full ? 0 : newSize;
  	this.capacity = newCapacity;
  	this.buffer = newBuffer;
  }

  public CircularBuffer(final int capacity) throws StoreException {
  	
  	if(capacity < 1) {
  		throw new StoreException(StringDecoder.decode(""));
  	}else{
  		this.capacity = capacity;
  		buffer = new Object[capacity];
  		tail = 0;
  	}
  }
  
  public synchronized void set(final T o, final int idx) {
    final int actualidx = toPhysicalIndex(idx);
    buffer[actualidx] = o;
  }
  
  public int size() {
    return full ? capacity : tail;
  }
  
  public synchronized Object[] toArray() {
    final Object[] a = new Object[size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = get(i);
    }
    return a;
  }
  
  public T get(final int idx) {
  	if(idx >= capacity) {
  		throw new ArrayIndexOutOfBoundsException(StringDecoder.decode(""));
  	}
    final int actualidx = toPhysicalIndex(idx);
    return (T) buffer[actualidx];
  }
  
  public T peek() {
  	try{
    if (this.tail == 0) {
    	// After wrapping around, the most recent value sits at the end of the array
    	return full ? (T) buffer[capacity - 1] : null;
    }else{
    	return (T) buffer[this.tail - 1];
    }
  	}catch(Throwable t){
  		Logger2.log(30000, this, StringDecoder.decode("")+tail+StringDecoder.decode("")+buffer.length);
  		return null;
  	}
  }
  
  
  
  /**
   * Sample Unit Test
   * */
  public static void main(String[] args) {
		int CAPACITY = 10;
		CircularBuffer<String> cb = null;
		   
		try{
			cb = new CircularBuffer<String>(CAPACITY);
			
		  for (int i = 1, j = 1; i <=12; i=j) {
		  	cb.add(""+j++);
		  }
		  
		  Object[] os = cb.toArray();
		  for(int i=0, j=0; i<os.length; i=j) {
		  	System.out.println(StringDecoder.decode("")+j+StringDecoder.decode("")+(String)cb.get(j++));
		  }
		  System.out.println(StringDecoder.decode(""));
		  int offset = 13;
		  cb.resize(CAPACITY+2);
		  for (int i = offset, j = offset; i <offset+2; i=j) {
		  	cb.add(""+j++);
		  }
		  Object[] os1 = cb.toArray();
		  for(int i=0, j=0; i<os1.length; i=j) {
		  	System.out.println(StringDecoder.decode("")+j+StringDecoder.decode("")+(String)cb.get(j++));
		  }
		  System.out.println(StringDecoder.decode(""));
		  
		  // Now let shrink it
		  cb.resize(CAPACITY/2);
		  cb.set(StringDecoder.decode(""), 1);
		  Object[] os2 = cb.toArray();
		  for(int i=0, j=0; i<os2.length; i=j) {
		  	System.out.println(StringDecoder.decode("")+j+StringDecoder.decode("")+(String)cb.get(j++));
		  }
		}catch(StoreException e){
			System.out.println(e.getMessage());
		}
	}
  

}
