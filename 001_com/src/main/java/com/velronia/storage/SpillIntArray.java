package com.velronia.storage;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import unnamed.StringDecoder;

/**
 * The data structure retains the int array in memory, generally, upto a 
 * limited number of elements. Once that limit is reached, the data is
 * flushed to disk and in-memory retention can not begin from there.
 * The data read/write to disk is done based on the index location
 * 
 *   
 */
public class SpillIntArray {
	/**
	 * Temporary file
	 */
	protected File tempFile;
			
	/**
	 * This contain the actual int values
	 */
	protected int [] buffer = null;
	
	/**
	 * Number of elements added so far. It is used as the position (x4 bytes)
	 * in the spill file once the data is on disk.
	 */
	protected int size;
	
	/**
	 * Seek access File to spill files 
	 */
	protected RandomAccessFile spillFile = null;
	
	/**
	 * Max number of elements to be retained in memory
	 */
	public static final int MEMORY_LIMIT = 20000;

	/**
	 * Default constructor 
	 */
	public SpillIntArray(){
		super();
		size = 0;
		buffer = new int[MEMORY_LIMIT];
	}
	
	/**
	 * Appends the value to the list. The value is either added
	 * in the memory, if the memory limit does not exceed MEMORY_LIMIT
	 * or spilled over to disk.
	 *  
	 * @param value
	 */
	public void add(int value){
		if (size < MEMORY_LIMIT){			
			buffer[size] = value;
		}
		else {
			try {
				if (spillFile == null){
					spillToDisk();
				}
				spillFile.writeInt(value);
			}
			catch (Exception e){
				Logger2.logError(40000, this, e.getMessage(), e);
			}
		}
		size++;
	}		
	

	
	/**
	 * Sets a value at specified index to given value. Essentially, this replaces the existing value at that index
	 *  
	 * @param index
	 * @param value
	 */
	public void set(int index, int value){
		if (size <= MEMORY_LIMIT){
			buffer[index] = value;
			return;
		}
		
		try {
			spillFile.seek(index * 4);
			spillFile.writeInt(value);
		}
		catch (IOException e){
			Logger2.logError(40000, this, e.getMessage(), e);
		}			
	}
	

	
    /** 
     * Flushes the in-memory array to disk 
     */
	public void spillToDisk(){
		try {
			tempFile = File.createTempFile( StringDecoder.decode(""), null);
			spillFile = new RandomAccessFile( tempFile, StringDecoder.decode(""));			
			for (int idx = 0; idx < MEMORY_LIMIT; idx++){
				spillFile.writeInt( buffer[idx]);
			}
		}
		catch (IOException e){
			Logger2.logError( 40000, this, e.getMessage(), e);
		}
	}
	
	public void close(){
		if (spillFile != null){
			try {
				spillFile.close();
				tempFile.delete();
			}
			catch (IOException e){
				Logger2.logError(40000, this, e.getMessage(), e);
			}
		}
	}
	
	public int getSize(){
		return size;
	}
	
	public int indexOf(int value){
		return findIndex( value, true);
	}
	
	/**
	 * Returns the element in the array. If the data has not been spilled 
	 * over to the disk, the element is taken from the in memory array; 
	 * otherwise it is read from the disk.
	 * 
	 * @param index
	 * 
	 * @return element at desired index. If there is a problem, a (-1) is returned.
	 */
	public int get(int index){
		if (size <= MEMORY_LIMIT)
			return buffer[index];
		
		try { 
			int retVal;
			// seek to the position of the desired index
			spillFile.seek( index * 4);
			retVal = spillFile.readInt();			
			spillFile.seek(spillFile.length());
			return retVal;
		}
		catch (IOException e){
			Logger2.logError(40000, this, e.getMessage(), e);
			return -1;	
		}
	}	
	
	/**
	 * Returns specified index for given key
	 *  
	 * @param key Key to search the index for
	 * @param sorted Whether a binary search is attempted first
	 * 
	 * @return Index for the specified key. -1 is returned in case of error, or not found
	 */
	public int findIndex(int key, boolean sorted){

		if (sorted){
			int actualSize = getSize();
			int bufferArray[] = new int[actualSize];
			System.arraycopy( buffer, 0, bufferArray, 0, actualSize);
			
			int retVal = Arrays.binarySearch( bufferArray, key);
			if (retVal >= 0)
				return retVal;
			
			Logger2.log( 30000, this, StringDecoder.decode(""));
		}
		
		for (int idx = 0; idx < getSize(); idx ++){
			int currentValue = get(idx);
			if (currentValue == key)
				return idx;
		}
		return -1;
	}	
	
	public static void main(String args[]){
		int totRec = 20;
		
		System.out.println(StringDecoder.decode("") + FileUtils.divider());
		SpillIntArray siArr = new SpillIntArray();
		long startTime = System.currentTimeMillis();
		for (int idx = 0; idx < totRec; idx++){
			siArr.add( idx * 2);
		}
		System.out.println( StringDecoder.decode("") + (System.currentTimeMillis() - startTime) + StringDecoder.decode(""));

		System.out.println(StringDecoder.decode("") + FileUtils.divider());
		System.out.println( StringDecoder.decode("") + siArr.get( 0));
		System.out.println(StringDecoder.decode("") + siArr.get( totRec - 1));
		for (int idx = 0; idx < totRec; idx++){
			System.out.println( StringDecoder.decode("") + (idx * 2) + StringDecoder.decode("") + siArr.indexOf( idx * 2));
		}

		System.out.println( StringDecoder.decode("") + siArr.indexOf(5));
		siArr.close();
	}
}
