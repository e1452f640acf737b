package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

import unnamed.StringDecoder;

/**
 * A simple FIFO queue backed by a linked list.
 */ 
public class ItemQueue<E>{

	private LinkedList<E> items = new LinkedList<E>();
	
	public int size(){
		return items.size();
	}
	
	public synchronized void clear(){
		items.clear();
	}

	/**
	 * @param	uuid	the item to add
	 * @return	count	the size of the queue after enqueueing
	 * @post	The size of the queue is incremented by one
	 */
	public synchronized int enqueue(E uuid){
		items.add(uuid);
		return items.size();
	}

	/**
	 * @return	the top of the queue
	 * @post	The size of the queue is decremented by one
	 */
	public synchronized E dequeue(){
		if(items.size()==0) throw new VelroniaRuntimeException(StringDecoder.decode(""));
		return items.removeFirst();
	}
	
	
	/**
	 * @return	the top of the queue without removing the object from the queue
	 */
	public E peek(){
		if(items.size()==0) throw new VelroniaRuntimeException(StringDecoder.decode(""));
		return items.getFirst();
	}
	
	/**
	 * @return	whether the queue holds the given object; false for null
	 */
	public boolean contains(E object){
		if(object==null) return false;
		return items.contains(object);
	}

	public boolean isEmpty(){
		if(size()==0) return true;
		return false;
	}

	public ListIterator<E> iterator(){
		return items.listIterator();
	}
	
}
