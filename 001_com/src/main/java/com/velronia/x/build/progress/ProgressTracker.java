package com.velronia.x.build.progress;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This is a progress tracker that can be shared with a 
 * progress monitor
 *
 */
public class ProgressTracker {

	private String label;
	private int calls;
	private int current;
	private int total;
	
	private int hits;
	private int removed;
	private boolean finished = false;
	private static ProgressTracker instance = null;

	// Per-key entries, used when keyed
	private Hashtable<String, KeyedEntry> entries;

	private String key;
	private boolean keyed = false;
	/**
	 * Call this method when you want the progress tracker
	 * to maintain multiple counters simultaneously. In this
	 * case, each time a client call it, the tracker keeps
	 * track of a different key/counter combination
	 *  
	 * @param value
	 */
	public void setKeyed(boolean value){
		keyed = value;
	}

	public static ProgressTracker getInstance(){
		if (instance == null){
			instance = new ProgressTracker();
		}
		return instance;
	}
	
	public String getLabel() {
		return label;
	}
	/**
	 * Used to record a hit. A hit is similar to a current update
	 * but it does not specify the total value
	 */
	public synchronized void hit(){
		hits++;
	}
	
	public String getKey() {
		return key;
	}
	
	public void markFinished() {
		finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Number of calls to <code>update</code> with a key other than the last one
	 * 
	 * @return
	 */
	public int getCalls(){
		return calls;
	}
	
	/**
	 * This method is accessibly only through <code>getInstance</code>
	 * to enforce singleton
	 */
	private ProgressTracker(){
		entries = new Hashtable<String, KeyedEntry>(5);
		reset();
	}
	
	public int getTotal() {
		return total;
	}
	
	public int getCurrent() {
		return current;
	}
	
	public void remove(String key){
		KeyedEntry e = entries.get(key);
		if (e != null){
			entries.remove(key);
		}
		// Update the counter
		if (keyed == false){
			current = total;
		}
		removed++;
	}
	
	public synchronized void setLabel(String label) {
		this.label = label;
	}
	
	public int getRemoved() {
		return removed;
	}
	
	public int getHits() {
		return hits;
	}
	
	public String formatPercent(String key){
		float percent = percentFor(key);
		if (percent <= 0){
			return "";
		} else {
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(1);
			nf.setMinimumFractionDigits(1);
			return nf.format(percent) + StringDecoder.decode("");
		}
	}
	
	/**
	 * Retrieve the currently updated keys
	 * 
	 * @return
	 */
	public List<String> getKeys(){
		if (keyed){
			Enumeration<String> keysEnum = entries.keys();
			List<String> keys = new ArrayList<String>(entries.size());
			while (keysEnum.hasMoreElements()){
				keys.add(keysEnum.nextElement());
			}
			return keys;
		} else {
			return null;
		}
	}

	public void reset(){
		if (keyed){
			entries = new Hashtable<String, KeyedEntry>(5);
		} else {
			finished = false;
			key = "";
			current = -1;
			total = -1;
			calls = 0;
			hits = 0;
		}
	}
	
	/**
	 * Signals another hit, but with a specific count
	 * 
	 * @param key
	 * @param current
	 * @param total When keyed, only used the first time a key is seen
	 */
	public void update(String key, int current, int total){
		if (key.equals(this.key) == false){
			++calls;
		}
		if (keyed){
			KeyedEntry e = entries.get(key);
			if (e == null){
				e = new KeyedEntry();
				e.key = key;
				e.total = total;			// This assumes that the total is specified once in all calls ...
				entries.put(key, e);
			}
			e.current = current;
		} else {
			this.key = key;
			this.current = current;
			this.total = total;
		}
	}

	public float percentFor(String key){
		if (keyed){
			KeyedEntry e = entries.get(key);
			if (e == null){
				return -1;
			} else {
				return (float) e.current / e.total * 100;
			}
		} else {
			if (current > 0 && total > 0){
				float per = ((float) current / (float) total) * 100;
				return per;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * One entry per key
	 *
	 */
	private static class KeyedEntry {
		String key;
		int total;
		int current;
	}
}
