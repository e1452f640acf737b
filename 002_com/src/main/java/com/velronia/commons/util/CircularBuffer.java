package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * Implements a simple circular buffer.
 */
public class CircularBuffer <T> {
	private int capacity;
	/** The next location where the data is written */
	private int writeIndex;
	private Object buffer [];
	private boolean full = false;

	/**
	 *  Initialize the circular buffer
	 * @param capacity Number of elements it will hold
	 */
	public CircularBuffer (int capacity) throws InvalidInputException {
		if ( capacity < 1) {
			throw new InvalidInputException (StringDecoder.decode(""));
		}
		this.capacity = capacity;
		buffer = new Object[capacity];
		writeIndex = 0;
	}

	/**
	 * Adds the object to the list
	 * @param obj The object to add
	 */
	public synchronized void add (T obj) {
		buffer [writeIndex] = obj;
		writeIndex++;
		if ( writeIndex >= capacity) {
			// The next write operation will overwrite the data!
			writeIndex = 0;
			full = true;
		}
	}
	
	/**
	 * Returns the last item that was "added" to the circular buffer
	 * @return Last added item to the buffer
	 */
	public T getLast () {
		try {
			if ( writeIndex == 0) {
				// When full, the last item sits at the end of the array
				return full ? (T)buffer[capacity-1] : null;
			}
			return (T)buffer[writeIndex-1];
		} catch ( Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("") 
					+ writeIndex + StringDecoder.decode("") + buffer.length);
			return null;
		}
			
	}
	
	/**
	 * Returns element at given location
	 * @param index The location of the element to return
	 * @return The element at given index
	 */
	public T get (int index) {
		if ( index >= capacity) {
			throw new ArrayIndexOutOfBoundsException(StringDecoder.decode(""));
		}
		return (T)buffer[toPhysicalIndex(index)];
	}
	
	/**
	 * Maps a logical index, counted from the oldest element, to the position in the backing array
	 * @param index Logical index
	 * @return Position in the backing array
	 */
	private int toPhysicalIndex(int index) {
		int physicalIndex = index;
		if ( full == false) {
			return index;
		}
		if ( writeIndex + index  < capacity) {
			// Start from write index 
			physicalIndex = writeIndex + index;
		} else {
			physicalIndex = (writeIndex + index ) -  capacity ;
		}

		return physicalIndex;
	}
	
	/**
	 * Returns the number of elements in the buffer
	 * @return Number of elements in the buffer
	 */
	public int size () {
		return full ? capacity : writeIndex;
	}
	
	/**
	 * Sets the value at given index.
	 * @param obj Object of type T to set at the given index
	 * @param index Index at which to set the object. This will be the index after 
	 * 		  the list has been "rotated"
	 */
	public synchronized void set (T obj, int index) {
		int physicalIndex = toPhysicalIndex(index);
		buffer[physicalIndex] = obj;
	}
	
	/**
	 * A rather inefficient function as it traverses element by element to insert in into a different array
	 * @param newSize New capacity of the buffer
	 */
	public synchronized void resize (int newSize) {
		if (newSize < 1) {
			throw new IndexOutOfBoundsException(StringDecoder.decode(""));
		}
		// Simply copy the old data to the new array
		Object newBuffer[] = new Object [newSize];
		Object myBuffer[] = toArray();

		// Copy count
		int copyCount = 0;

		// Copy the data from old buffer to the new buffer. If the size of the old buffer is greater
		// Then copy the last elements instead of the first ones
		for ( int i = 0; i < newBuffer.length && i < myBuffer.length; i++) {
			if ( newSize < myBuffer.length) {
			newBuffer[i] = myBuffer[i + (myBuffer.length - newBuffer.length)];
			} else {
			newBuffer[i] = myBuffer[i];
			}
			copyCount++;
		}

		// The copied elements start at index 0, so wrap the write index when the new buffer is full
		full = copyCount >= newSize;
		writeIndex = full ? 0 : copyCount;

		// Reset the capacity and buffer
		capacity = newSize;
		buffer = newBuffer;
	}
	
	/**
	 * Returns this instance as an array of the Objects. The elements are returned in the order that
	 * they were added to the buffer, the latest ones at the end of the array
	 * @return Array of elements in the order they were added
	 */
	public synchronized Object [] toArray () {
		int size = size();
		
		Object objects[] = new Object [size];
		// Insert into the new buffer starting at index 0
		for ( int i = 0, j = 0; i < objects.length; j++) {
			objects[i++] = get ( j);
		}
		return objects;
	}
	
	public static void main(String[] args) {
		// Create a circular buffer with only 10 entries and push more than 10 entries 
		// to it
		try {
			int size = 10;
			
			CircularBuffer <String> cb = new CircularBuffer<String>(size);
			int i;
			for (i = 1; i <= 12; i++) {
				String str = i + "";
				cb.add(str);
			}
			
			Object objects[] = cb.toArray();
			for ( int j = 0; j < objects.length; j++) {
				System.out.println(StringDecoder.decode("") + j + StringDecoder.decode("") + cb.get(j));
			}
			
			System.out.println(StringDecoder.decode(""));
			cb.resize(12);
			for (i = 13; i < 15; i++) {
				String str = i + "";
				cb.add(str);
			}
			
			objects = cb.toArray();
			for ( int j = 0; j < objects.length; j++) {
				System.out.println(StringDecoder.decode("") + j + StringDecoder.decode("") + cb.get(j));
			}
			
			System.out.println(StringDecoder.decode(""));
			// Make sure this works even if it is smaller
			cb.resize(5);
			cb.set (StringDecoder.decode(""), 1);
			objects = cb.toArray();
			for ( int j = 0; j < objects.length; j++) {
				System.out.println(StringDecoder.decode("") + j + StringDecoder.decode("") + cb.get(j));
			}
		
		} catch (InvalidInputException e) {
			System.out.println(e.getMessage());
		
		}
	}
}
