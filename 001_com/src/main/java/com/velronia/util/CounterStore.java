package com.velronia.util;

import com.velronia.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Class to persist counters
 * 
 *
 */
public class CounterStore{
	/** File where the counters will be persisted */
	private String filePath;

	/** Counters being managed */
	@SuppressWarnings("unchecked")
	private Hashtable<String, Integer> counts;

	/** Interval between successive save operations */
	long saveIntervalMs = 600000;
	
	/** Singleton instance */
	private static CounterStore instance=null;

	/**
	 * Increments the counter associated with the specified key and returns the new value
	 * @param key Key
	 * @return Next value of the counter
	 */
	public synchronized int increment(String key){
		
		Integer cnt = counts.get(key);
		if (cnt == null){
			cnt = new Integer(1);
			counts.put(key, cnt);
			return 1;
		}else{
			int p = cnt.intValue() + 1;
			if (p > Integer.MAX_VALUE - 2){
				p = 1;
			}
			cnt = new Integer(p);
			counts.put( key, cnt);
			return p;
			
		}
	}
	
	public List<String> getKeys(){
		List<String> keys = new ArrayList<String>();
		@SuppressWarnings("unchecked")
		Enumeration<String> en =counts.keys();
		while(en.hasMoreElements()){
			String key = en.nextElement().toString();
			keys.add(key);
		}
		return keys;
	}	
	
	/**
	 * Raises the specified counter to the specified value.
	 * <p>
	 * A missing key is added with the specified value.
	 * @param key Counter key
	 * @param max Value to which the counter has to be raised
	 */
	public synchronized void raiseTo(String key, int max){
		
		Integer cnt = counts.get(key);
		if (cnt == null){
			cnt = new Integer(max);
			counts.put(key, cnt);
			return;
		}else if (cnt.intValue() < max){
			int p = max;
			if (p > Integer.MAX_VALUE - 2){
				p = 1;
			}
			cnt = new Integer(p);
			counts.put( key, cnt);
			return;
		}
	}
	
	/**
	 * Interactive console that lists the counters and raises the one entered
	 * @param str Command line arguments
	 */
	public static void main(String[] str){
		List<String> keys = CounterStore.getInstance().getKeys();
		while (true){
			System.out.println(StringDecoder.decode(""));
			for (int i=0;i<keys.size();i++){
				System.out.println( keys.get(i)+StringDecoder.decode("")+ CounterStore.getInstance().getCount( keys.get(i)));
			}
			System.out.println(StringDecoder.decode(""));
			String k = FileUtil.readInput(StringDecoder.decode(""),StringDecoder.decode(""));
			if (k.equalsIgnoreCase(StringDecoder.decode(""))){
				break;
			}else{
				String v = FileUtil.readInput(StringDecoder.decode(""),"");
				try{
					int i = Integer.parseInt(v);
					CounterStore.getInstance().raiseTo(k, i);
				}catch(Exception e){
					System.out.println(StringDecoder.decode(""));
					break;
				}
			}
		}
		System.out.println(StringDecoder.decode(""));
		System.exit(0);
	}
	
	/**
	 * Loads the contents of a persisted file
	 *
	 */
	@SuppressWarnings("unchecked")
	private void load(){
		// Start the save task that will save the counts into the file periodically
		startAutoSave();
		registerShutdownHook();
		
		File file = new File( filePath);
		if (!file.exists()){
			this.counts = new Hashtable<String, Integer>(11);
		}else{
			try {
				this.counts = (Hashtable<String, Integer>) FileUtil.readObject( false, file.getAbsolutePath());
				if (this.counts == null){
					Logger2.log(30000, this, StringDecoder.decode("")+ this.filePath +StringDecoder.decode(""));
					@SuppressWarnings("unused")
					boolean b = file.delete();
					this.counts = new Hashtable<String, Integer>(11);
					return;
				}
			} catch (IOException e) {
				Logger2.log( 30000, this, StringDecoder.decode("")+ e.getMessage());
				this.counts = new Hashtable<String, Integer>(11);
			} catch (ClassNotFoundException e) {
				Logger2.log( 30000, this, StringDecoder.decode("")+ e.getMessage());
				this.counts = new Hashtable<String, Integer>(11);
			} catch (Exception e) {
				Logger2.log( 30000, this, StringDecoder.decode("")+ e.getMessage());
				this.counts = new Hashtable<String, Integer>(11);
			}
		}
	}

	/**
	 * Returns the single instance of this class
	 * @param path Path to the persisted file
	 * @return CounterStore instance
	 */
	public static CounterStore getInstance( String path){
		if (instance == null){
			instance = new CounterStore(path);
		}
		return instance;
	}

	/**
	 * Returns the single instance of this class
	 * @return CounterStore instance
	 */
	public static CounterStore getInstance(){
		if (instance == null){
			instance = new CounterStore();
		}
		return instance;
	}
	
	/**
	 * Returns the currently stored value associated with specified key, 
	 * or zero if no such key exists
	 * @param key Counter key
	 * @return Current value of the counter
	 */
	public int getCount(String key){
		Integer d = counts.get(key);
		return d == null ? 0 : d.intValue();
	}

	/**
	 * Registers a shutdown hook that saves the counters
	 *
	 */
	private void registerShutdownHook(){
		Runnable r = new Runnable(){
			public void run(){
				CounterStore.this.save();
			}
		};
		Runtime.getRuntime().addShutdownHook(new Thread(r));	
	}
	
	/**
	 * Persists the counters to the file
	 *
	 */
	public synchronized boolean save(){
		try {
			FileUtil.writeObject( false, counts, filePath);
			return true;
		} catch (IOException e) {
			Logger2.log(30000, this, StringDecoder.decode("")+ e.getMessage() );
		} catch (Exception e) {
			Logger2.log(30000, this, StringDecoder.decode("")+ e.getMessage() );
		}
		return false;
	}
	
	/**
	 * Constructor 1
	 * @param path Information gets persisted to the file
	 */
	private CounterStore( String path){
		this.filePath = path;
		load();
	}
	
	/**
	 * Constructor 
	 */
	private CounterStore(){
		this.filePath = "";
		load();
	}

	/**
	 * Sets the counter associated with specified key to the specified value
	 * @param key: Key associated with the counter
	 * @param value: Value to be set
	 */
	public synchronized void set(String key, int value){
		Integer cnt = counts.get( key);
		if (cnt == null){
			counts.put( key, new Integer( value));
		}else{
			counts.put( key, new Integer( value));
		}
	}
	
	/**
	 * Starts the background thread that will persist the counters to file at regular intervals
	 *
	 */
	private void startAutoSave(){
		Runnable r = new Runnable(){
			public void run(){
				while(true){
					try{
						Thread.sleep(saveIntervalMs);
						save();
					}catch(InterruptedException e){
						return;
					}
				}
			}
		};
		(new Thread( r)).start();
	}
}
