package com.velronia.logging;

import java.util.Hashtable;

/**
 * This class facilitates storage of counters
 * @see Counter
 */
public class SequenceCounters {

	// Hashtable used is a thread safe map
	private static Hashtable<String,Counter> counters = new Hashtable<String, Counter>();

	/**
	 * Generate the next sequence number
	 * 
	 * @param seqName
	 * @return
	 */
	public static long nextSequence(String seqName) {
		Counter seq = counters.get(seqName);
		if (seq == null) {
			seq = new Counter();
			counters.put(seqName, seq);
		}
		return seq.incrementAndGet();
	}

	/**
	 * Does not increment the sequence, returns the current sequence number
	 * 
	 * @param seqName
	 * @return
	 */
	public static long currentSequence(String seqName) {
		Counter seq = counters.get(seqName);
		if (seq == null) {
			seq = new Counter();
			counters.put(seqName, seq);
		}
		return seq.getValue();
	}
}
