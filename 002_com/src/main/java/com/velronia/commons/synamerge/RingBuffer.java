package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;

import unnamed.Messages;

/**
 * This is a simple Ring Buffer (circular queue) with special functions;e.g., getAt lets you retrieve the byte at
 * the given 0-based index. Once the buffer hits its capacity, it will roll over and the contents will be replaced with
 * the new ones.
 *
 */
public class RingBuffer{

	private byte buffer[];
	private boolean full = false;
	private int capacity;
	private int head;


	public void setAt(byte b, int i) {
		i = physicalIndex(i);
		buffer[i] = b;
	}

	/**
	 * Max size of the buffer
	 * @throws InvalidInputException
	 */
	public RingBuffer(int i) throws InvalidInputException {
		if(i < 1)
			throw new InvalidInputException(Messages.decode(""));
		capacity = i;
		buffer = new byte[i];
		head = 0;
	}

	/**
	 * Copies the stored bytes, in logical order, into a new array of size().
	 */
	public byte[] toArray(){
		byte arr[] = new byte[size()];
		for(int i=0; i<arr.length; i++){
			arr[i] = getAt(i);
		}
		return arr;
	}

	/**
	 * Returns the byte at the given logical index.
	 */
	public byte getAt(int i) {
		if(i >= capacity)
			throw new ArrayIndexOutOfBoundsException(Messages.decode(""));
		i = physicalIndex(i);
		return buffer[i];
	}

	/**
	 * Resize the buffer to maximum size of "len". If len is smaller than the current size,
	 * only the last len elements are preserved. Otherwise, the buffer expands
	 * and previous elements are preserved.
	 */
	public void resize(int len){
		if(len < 1)
			throw new IndexOutOfBoundsException(Messages.decode(""));

		int i=0,j=0;
		byte newbuffer[] = new byte[len];
		byte tempbuffer[] = toArray();
		while(i<newbuffer.length){
			if(tempbuffer.length <= j)
				break;

			if(len < tempbuffer.length)
				newbuffer[j] = tempbuffer[j+(tempbuffer.length - newbuffer.length)];
			else
				newbuffer[j] = tempbuffer[j];
			j++;
			i++;
		}
		full = j == len;
		this.head = full ? 0 : j;

		capacity = len;
		buffer = newbuffer;
	}

	/**
	 * Clears the buffer.
	 */
	public void clear() {
		buffer = new byte[capacity];
		full = false;
		head = 0;
	}

	/**
	 * Adds the byte at the end of the buffer, overwriting the oldest byte once the buffer is full.
	 */
	public void add(byte b0) {
		buffer[head] = b0;
		head++;
		if(head >= capacity){
			head = 0;
			full = true;
		}
	}

	/**
	 * Translates logical indexes to physical indexes
	 */
	private int physicalIndex(int i){
		if(!full)
			return i;

		if(head + i < capacity)
			return head + i;
		return head + i - capacity;
	}

	/**
	 * The initialization is no different than calling add(byte) one element at a time.
	 * @throws InvalidInputException
	 */
	public RingBuffer(int len, byte arr[]) throws InvalidInputException {
		this(len);
		int arrLen;
		if((arrLen = arr.length) > len)
			throw new InvalidInputException(Messages.decode(""));
		System.arraycopy(arr, 0, buffer, 0, arrLen);
        if(arrLen == len){
        	head = 0;
        	full = true;
        }
        else
        	// Next element will be added at head.
        	head = arrLen;
	}

	/**
	 * Returns the number of items in this buffer. If buffer is not "full", it returns the number of bytes added so far.
	 */
	public int size(){
		if(full)
			return capacity;
		else
			return head;
	}
}
