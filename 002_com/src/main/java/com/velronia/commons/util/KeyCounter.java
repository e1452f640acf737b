package com.velronia.commons.util;

import java.util.Hashtable;

/**
 * KeyCounter is a singleton class used to keep count of keys in the application.
 * It is used mostly to help with profiling. A call to this class looks like: <br>
 * <blockquote><pre>
 * StringBuffer sb = new StringBuffer();
 * KeyCounter.countKey("String Buffer Creations");
 * </pre></blockquote>
 */

public class KeyCounter
{
	/** Internal data structure used to store key */
	private Hashtable<String, Integer> counts = new Hashtable<String, Integer>(4999);
	
	/** An instance of the singleton KeyCounter class */
	private static KeyCounter instance = null;

	/** Private constructor - use countKey instead */
	private KeyCounter()
	{	
	}

	/**
	 * Use this method to increment count for a particular key 
	 * @param key a String representing any user defined key to keep count of 
	 * @return the updated count
	 */
	private int increment(String key)
	{
		Integer val = counts.get(key);
		if ( val == null)
		{
			val = new Integer(1);
		}
		else
		{
			val = new Integer(1 + val.intValue());
		}
		counts.put(key, val);
		return (val.intValue());
	}
	
	/**
	 * This public static method can be used to increment count for any key.
	 * The singleton instance is created on first use.
	 * @param key a String the counter will be incremented for.
	 * @return the updated count
	 */
	public static int countKey(String key)
	{
		if ( instance == null)
		{
			instance = new KeyCounter();
		}
		return instance.increment(key);
	}

} // class KeyCounter
