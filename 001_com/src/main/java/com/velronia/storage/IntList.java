package com.velronia.storage;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A java.util.List like number array. Lookups use a binary search and fall
 * back to a linear search.
 */
public class IntList {

	protected RandomAccessFile _rAFile = null;
	protected int _counter = 0;

	protected List<Integer> keeper = new ArrayList<Integer>(2000);

	public static final int THRESHOLD = 20000;
	protected File backingFile;

	public void sort(){
		Collections.sort(keeper);
	}
	/**
	 * Retrieve an element by index
	 * 
	 * @param index
	 */
	public int get(int index) {
		return keeper.get(index).intValue();
	}

	public void clear() {
		keeper = new ArrayList<Integer>(2000);
	}
	
	/**
	 * Thic method looks up the number and returns its position if found. Return
	 * -1 if the int is not found
	 * 
	 * @param value
	 */
	public int find(int value) {
		return findIndex(value, true);

	}

	public void release() {
	}

	/**
	 * Appends the int to the list.
	 * 
	 * @param value
	 */
	public void add(int value) {
		keeper.add(new Integer(value));
	}

	public void replace(int index, int value) {
		keeper.set(index, new Integer(value));
	}

	public static void main(String arg[]) {
		int max = 2000000;
		System.out.println(StringDecoder.decode("")
				+ FileUtils.separator());
		IntList list = new IntList();
		long start = System.currentTimeMillis();
		for (int i = 0; i < max; i++) {
			list.add(i * 2);
		}
		System.out.println(StringDecoder.decode("") + (System.currentTimeMillis() - start)
				+ StringDecoder.decode(""));

		System.out.println(StringDecoder.decode("") + FileUtils.separator());
		System.out.println(StringDecoder.decode("") + list.get(0));
		System.out.println(StringDecoder.decode("") + list.get(max - 1));
		System.out.println(StringDecoder.decode("") + list.find(20));
		System.out.println(StringDecoder.decode("") + list.find(100));
		System.out.println(StringDecoder.decode("") + list.find(2000));
		System.out.println(StringDecoder.decode("") + list.find(20000));
		System.out.println(StringDecoder.decode("") + list.find(90000));
		System.out.println(StringDecoder.decode("") + list.find(5));
		list.release();
	}

	/*
	 * If sorted is true, a binary search is carried out first. If it fails or
	 * sorted is false, the list is searched linearly.
	 */
	public int findIndex(int value, boolean sorted) {
		// Perform a binary search, if ill formatted sorted data will not
		// return correct results.
		if (sorted) {
			int pos = Arrays.binarySearch(keeper.toArray(), new Integer(value));
			if (pos >= 0) {
				return pos;
			} else {
				Logger2.log(30000, this, StringDecoder
						.decode("")
						+ value
						+ StringDecoder.decode("")
						+ keeper.size());
			}
		}

		int i;
		long start = System.currentTimeMillis();
		// Linear search with find index
		i = keeper.indexOf(new Integer(value));
		Logger2.log(10000, this, StringDecoder.decode("")
				+ (System.currentTimeMillis() - start)
				+ StringDecoder.decode(""));
		return i;
	}

	public int size() {
		return keeper.size();
	}

	public void flush() {
		// No need to do anything
	}
}
