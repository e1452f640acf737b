package com.velronia.commons.store2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Stores integer values. Spills over to disk when the buffer exceeds a certain size.
 */
public class SpillIntArray {
	
	public final static int SPILL_THRESHOLD = 20000;
	
	protected int[] buffer = null;
	protected RandomAccessFile spillFile = null;
	protected File tempFile;
	protected int count;
	
	public void add(int v) {
		/* If the count is within the threshold, place in buffer */
		if (count < SPILL_THRESHOLD) {
			buffer[count] = v;
		
		} else {
			
			try {
				/* If the file is not created, then create one and transfer buffer */
				if (spillFile == null) {
					spillToDisk();
				}
				/* Since the file is created, we should be able to write it out now */
				spillFile.writeInt(v);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		count++;
	}
	
	public int indexOf(int v) { 
		return searchIndex(v, true);
	}
	
	public static void main(String[] args) {
		int count = 20;
		System.out.println(new StringBuilder(unnamed.M.B("")).append(FileUtil2.getUsedMemoryMb()).toString());
		SpillIntArray array = new SpillIntArray();
		long b = System.currentTimeMillis();
		int a = 0;
		while (a < count) {
			array.add(a++ * 2);
		}
		System.out.println(new StringBuilder(unnamed.M.B("")).append(System.currentTimeMillis() - b).append(unnamed.M.B("")).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(FileUtil2.getUsedMemoryMb()).toString());

		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.get(0)).toString());
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.get(count - 1)).toString());
		
		a = 0;
		while (a < count) {
			System.out.println(new StringBuilder(unnamed.M.B("")).append(a * 2).append(unnamed.M.B("")).append(array.indexOf(a++ * 2)).toString());
		}
		System.out.println(new StringBuilder(unnamed.M.B("")).append(array.indexOf(5)).toString());
		
		array.close();
	}
	
	public SpillIntArray() {
		count = 0;
		buffer = new int[SPILL_THRESHOLD];
	}
	
	public int get(int p) {
		if (count <= SPILL_THRESHOLD) {
			return buffer[p];
		} else {
			try {
				spillFile.seek(p * 4);
				int temp = spillFile.readInt();
				spillFile.seek(spillFile.length());
				return temp;
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return -1;
	}
	
	public int size() {
		return count;
	}
	
	public void set(int p, int v) {
		/* The buffer is only copied to disk once the count goes past the threshold */
		if (count <= SPILL_THRESHOLD) {
			buffer[p] = v;
		} else {
			try {
				spillFile.seek(p * 4);
				spillFile.writeInt(v);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	public void spillToDisk() {
		try {
			tempFile = File.createTempFile(unnamed.M.B(""), null);
			spillFile = new RandomAccessFile(tempFile, unnamed.M.B(""));
			int i = 0, b = 0;
			while (i < SPILL_THRESHOLD) {
				spillFile.writeInt(buffer[b++]);
				i++;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

	}
	
	/**
	 * @param _forceBinarySearch - binary search mandates that <code>ids</code> is sorted
	 */
	public int searchIndex(int value, boolean _forceBinarySearch) {
		if (_forceBinarySearch) {
			int[] ids = new int[size()];
			System.arraycopy(buffer, 0, ids, 0, size());;
			int i = Arrays.binarySearch(ids, value);
			if (i >= 0) {
				return i;
			} else {
				LoggingFW.log(30000, this, unnamed.M.B(""));
			}
		}
		for (int i = 0; i < size(); i++) {
			int a = get(i);
			if (a == value) {
				return i;
			}
		}
		return -1;
	}

	public void close() {
		if (spillFile != null) {
			try {
				spillFile.close();
				tempFile.delete();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}
}
