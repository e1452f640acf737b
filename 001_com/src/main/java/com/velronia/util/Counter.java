/*
 * Keeps items in insertion order and hands them out first-in, first-out: add appends at the tail,
 * while first peeks and pop removes at the head, and both of those throw ManagerException when
 * nothing is queued.
 */
package com.velronia.util;

import com.velronia.config.ManagerException;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Simple list based container used as a first-in, first-out queue.
 */
public class Counter<E>
{
	private LinkedList<E> items = new LinkedList<E>();
	public int size(){ return items.size(); }
	/**
	 * Returns the size right after appending, so the first add on an empty queue returns 1.
	 */
	public synchronized int add( E job ) { 
		this.items.add( job ); 
		return this.items.size();
	}
	public E first() { if ( this.items.size() == 0 ) throw new ManagerException( unnamed.D.k( "" ) ); else return this.items.getFirst(); }
	public ListIterator<E> iterator(){ return this.items.listIterator(); }
	public synchronized void clear(){ this.items.clear(); }
	public boolean contains( E item ){
		if ( item == null ) return false;
		return items.contains( item );
	}
	public boolean isEmpty(){
		if ( size() == 0 ) return true;
		return false;
	}
	public synchronized E pop(){ 
		if ( items.size() == 0 ) throw new ManagerException( unnamed.D.k( "" ) );
		else return this.items.removeFirst(); 
	}
	
}
