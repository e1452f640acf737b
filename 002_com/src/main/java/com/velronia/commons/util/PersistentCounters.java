package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * 
 * Facilitates maintaining hash of persistent counters, by that same names
 *
 */
public class PersistentCounters {
	private Hashtable<String, Integer> counts;
	private static PersistentCounters instance = null;
	long saveInterval = 10 * 60 * 1000; // 10 minutes
	private String filePath;

	/**
	 * Returns current value of the counter
	 * @param name
	 * @return	counter value; 0 if this is a new counter
	 */
	public int getCount (final String name) {
		Integer count = counts.get(name);
		if (count == null) {
			return 0;
		}
		return count.intValue();
	}
	/**
	 * Increments he counts of the counter keyed by 'name'
	 * @param name
	 * @return
	 */
	public synchronized int increment (final String name) {
		Integer count = counts.get(name);
		if (count == null) {
			count = new Integer(1);
			counts.put(name, count);
			return count;
		}


		// guard against overflow
		int i = count.intValue() + 1;
		if ( i > Integer.MAX_VALUE - 2) {
			i = 1;			// restart
		}
		counts.put(name, new Integer(i));
		return i;
	}
	/**
	 * Returns the default persistent counter class
	 * @return
	 */
	public static PersistentCounters getInstance(final String filePath) {
		if (instance == null) {
			instance = new PersistentCounters(filePath);
		}
		return instance;
	}
	/**
	 * Saves the counters
	 */
	public synchronized boolean save() {
		try {
			FileUtil2.serializeToFile(false, counts, filePath);
			return true;
		} catch (IOException e) {
			LoggingFW.log(30000, this, unnamed.M.B("") + e.getMessage());
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.M.B("") + e.getMessage());
		}
		return false;
	}
	/**
	 * Loads the counters
	 */
	@SuppressWarnings("unchecked")			// reading object read from a static file
	private void load() {
		startAutoSave();
		registerShutdownHook();
		
		final File file = new File(filePath);
		if (!file.exists()) {
			counts = new Hashtable<String, Integer>(11);
			return;
		}
		try {
			counts = (Hashtable<String, Integer>) FileUtil2.readObjectFile(false, file.getAbsolutePath());
			if (counts == null) {
				LoggingFW.log(30000, this, unnamed.M.B("") + filePath + unnamed.M.B(""));
				file.delete();
				counts = new Hashtable<String, Integer>(11);
			} 
		} catch (IOException e) {
			LoggingFW.log(30000, this, unnamed.M.B("") + e.getMessage());
			counts = new Hashtable<String, Integer>(11);
		} catch (ClassNotFoundException e) {
			LoggingFW.log(30000, this, unnamed.M.B("") + e.getMessage());
			counts = new Hashtable<String, Integer>(11);
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.M.B("") + e.getMessage());
			counts = new Hashtable<String, Integer>(11);
		}
	}
	
	/**
	 * Sets the value to count, if 'count' is greated than the current value of the count keyed by 'name';
	 * @param name
	 * @param count
	 */
	public synchronized void updateMax (final String name, int count) {
		final Integer countInteger = counts.get(name);
		if (countInteger == null) {
			final Integer i = new Integer(count);
			counts.put(name, i);
			return ;
		}
		if (countInteger.intValue() < count) {
			// guard against overflow
			if (count > Integer.MAX_VALUE - 2) {
				count = 1;
			}
			counts.put(name, new Integer(count));
			return ;
		}
	}
	
	/**
	 * Starts a fixed interval auto save feature
	 */
	private void startAutoSave() {
		Runnable runLater = new Runnable() {
		  public void run() {
		    try {
		      while (true) {
		        Thread.sleep(saveInterval);
		        save();
		      }
		    } 
		    catch (InterruptedException e) { }
		  }
		};
		Thread s = new Thread(runLater);
		s.start();
	}
	/**
	 * Returns all the counter names currently held in this list
	 * @return
	 */
	public List<String> listKeys() {
		List<String> list = new ArrayList<String>();
		for (Enumeration<String> enumx = counts.keys(); enumx.hasMoreElements(); ) {
			String s = "" + enumx.nextElement();
			list.add(s);
		}
		return list;
	}

	/**
	 * Returns the default persistent counter class
	 * @return
	 */
	public static PersistentCounters getDefaultInstance() {
		if (instance == null) {
			instance = new PersistentCounters();
		}
		return instance;
	}
	/**
	 * Sets the value of 'count' for given count
	 * @param name
	 * @param count
	 */
	public synchronized void set (final String name, final int count) {
		final Integer countInteger = counts.get(name);
		if (countInteger == null) {
			final Integer i = new Integer(count);
			counts.put(name, i);
			return ;
		}
		counts.put(name, new Integer(count));
	}
	/**
	 * Constructor
	 */
	private PersistentCounters(final String flePath) {
		this.filePath = flePath;
		load();
	}
	/**
	 * Registers a shutdown hook
	 */
	private void registerShutdownHook() {
		Runnable r = new Runnable() {
		  public void run() {
		    save();
		  }
		};
		Runtime.getRuntime().addShutdownHook(new Thread(r));

	}
	/**
	 * Constructor
	 */
	private PersistentCounters() {
		filePath = "";
		load();
	}
	/**
	 * For testing only
	 * @param args
	 */
	public static void main (String[] args) {
		List<String> list = PersistentCounters.getDefaultInstance().listKeys();
		
		while (true) {
			System.out.println(unnamed.M.B(""));
			for (int i = 0 ; i < list.size(); i++) {
				System.out.println(list.get(i) + unnamed.M.B("") + PersistentCounters.getDefaultInstance().getCount(list.get(i)));
			}
			System.out.println(unnamed.M.B(""));
			final String key = FileUtil2.promptLine(unnamed.M.B(""), unnamed.M.B(""));
			if (key.equalsIgnoreCase(unnamed.M.B(""))) {
				break;
			}		
			final String count = FileUtil2.promptLine(unnamed.M.B(""), "");
			try {
				final int c = Integer.parseInt(count);
				PersistentCounters.getDefaultInstance().updateMax(key, c);
			} catch (Exception e) {
				System.out.println(unnamed.M.B(""));
				break;
			}
		}
		
		System.out.println(unnamed.M.B(""));
		System.exit(0);
	}
}
