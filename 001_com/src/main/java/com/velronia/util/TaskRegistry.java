/*
 * Holds one process-wide list of CacheEntry objects and flushes them together. Callers get the
 * registry through getInstance, register entries with add, and call runAll to flush each entry in
 * insertion order. An exception from one flush is logged, and the remaining entries are still
 * flushed.
 */
package com.velronia.util;

import com.velronia.x.cache.CacheEntry;
import com.velronia.logging.Logger2;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class TaskRegistry {

	private Vector<CacheEntry> tasks = new Vector<CacheEntry>( 29);
	
	/**
	 * Flushes every registered task
	 */
	public void runAll(){
		for (int i=0; i< tasks.size(); i++){
			try{
				(tasks.get(i)).flush();
			}catch(Exception e){
				Logger2.log( 40000, this, StringDecoder.decode("")+ e.getMessage(), e);
			}
		}
	}
	
	public CacheEntry get(int i){
		return tasks.get( i);
	}
	
	public void remove(CacheEntry v){
		tasks.remove( v);
	}
	
	
	public List<CacheEntry> getTasks() {
		// Returns the backing Vector itself, so any change the caller makes to this list changes
		// the registry.
		return tasks;
	}

	private TaskRegistry(){
		super();
	}

	/**
	 * Returns the single instance of the registry
	 * @return TaskRegistry
	 */
	private static TaskRegistry instance=null;
	public static TaskRegistry getInstance(){
		if (instance==null){
			instance = new TaskRegistry();
		}
		return instance;
	}
	

	/**
	 * Adds a task
	 * @param e
	 */
	public void add(CacheEntry e){
		this.tasks.add( e);
	}
}
