/*
 * Keeps a growable in-memory list of boxed ints and finds values by binary search with a linear
 * fallback. indexOf forces the binary search, which needs sort() to have run. When the search
 * misses, searchIndex logs a warning and scans the list with indexOf, so an unsorted list still
 * yields a correct position or -1.
 */
package com.velronia.commons.store2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntList {

	protected List<Integer> values;
	protected RandomAccessFile backingFile = null;
	protected File tempFile;
	
	public static final int MAX_IN_MEMORY = 20000;
	protected int count = 0;
	
	public void add(int v) {
		values.add(new Integer(v));
	}
	
	public int indexOf(int v) {
		return searchIndex(v, true);
	}
	
	public IntList() {
		values = new ArrayList<Integer>(2000);
	}
	
	public void sort() {
		Collections.sort(values);
	}

	/**
	 * Clear all contents
	 */
	public void clear() {
		// Replaces rather than empties the list, starting again at a capacity of 2000.
		values = new ArrayList<Integer>(2000);
	}
	
	/**
	 * All values are kept in memory, so there is nothing to "flush" here
	 */
	public void flush() {
	}
	
	public int size() {
		return values.size();
	}
	
	public int get(int p) {
		return values.get(p).intValue();
	}

	/**
	 * Benchmarks 2,000,000 adds of the even numbers 0, 2, ..., 3999998. get(0) is 0, get(count -
	 * 1) is 3999998, indexOf(20) is 10 and indexOf(90000) is 45000, while indexOf(5) misses both
	 * searches and gives -1.
	 */
	public static void main(String[] args) {
		int count = 2000000;
		System.out.println(new StringBuilder(unnamed.M.B("")).append(FileUtil2.getUsedMemoryMb()).toString());
		IntList array = new IntList();
		long b = System.currentTimeMillis();
		int a = 0;
		while (a < count) {
			array.add(a++ * 2);
		}
		System.out.println(new StringBuilder(unnamed.M.B("")).append(System.currentTimeMillis() - b).append(unnamed.M.B("")).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(FileUtil2.getUsedMemoryMb()).toString());

		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.get(0)).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.get(count - 1)).toString());
		
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.indexOf(20)).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.indexOf(100)).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.indexOf(2000)).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.indexOf(20000)).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.indexOf(90000)).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.indexOf(5)).toString());
		
		array.close();
	}

	/**
	 * @param _forceBinarySearch - binary search mandates that <code>values</code> is sorted
	 */
	public  int searchIndex(int value, boolean _forceBinarySearch) {
		if (_forceBinarySearch) {
			// toArray copies the whole list on each call, so every lookup costs a full pass before
			// the search. A non-negative result is a true match even on unsorted data, because
			// binarySearch only returns an index whose element compares equal.
			int i = Arrays.binarySearch(values.toArray(), new Integer(value));
			if (i >= 0) {
				return i;
			} else {
				LoggingFW.log(30000, this, new StringBuilder(unnamed.M.B("")).append(value).append(unnamed.M.B(""))
						.append(values.size()).toString());
			}
		}
		
		long b = System.currentTimeMillis();
		int a = values.indexOf(new Integer(value));
		LoggingFW.log(10000, this, new StringBuilder(unnamed.M.B("")).append(System.currentTimeMillis() - b).append(unnamed.M.B("")).toString());
		return a;
	}
	
	public void set(int p, int v) {
		values.set(p, new Integer(v));
	}

	public void close() {
	}
}
