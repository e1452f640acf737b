/*
 * Circular byte buffer with a fixed capacity. add writes at head, and once capacity is reached
 * head wraps to 0 and full is set, so later adds overwrite the oldest byte. Logical positions
 * count from the oldest byte, and physicalIndex maps them to the array by offsetting from head
 * once the buffer is full. toArray returns the bytes oldest first, and resize rebuilds the buffer,
 * keeping the newest bytes when it shrinks.
 */
package com.velronia.delta;

import com.velronia.config.StoreException;

import unnamed.StringDecoder;

public class RollingWindow {

	private byte data[];
	private int head;
	private int capacity;
	private boolean full = false;

	public RollingWindow(int aLength) throws StoreException {
		if (aLength < 1)
			throw new StoreException(StringDecoder.decode(""));

		capacity = aLength;
		data = new byte[aLength];
		head = 0;
	}

	public RollingWindow(int aLength, byte[] aData) throws StoreException {
		this(aLength);
		if (aData.length > aLength)
			throw new StoreException(StringDecoder.decode(""));

		System.arraycopy(aData, 0, data, 0, aData.length);

		// A full initial array leaves head at 0, which is also the slot of the oldest byte.
		if (aData.length == aLength) {
			head = 0;
			full = true;
		} else
			head = aData.length;
	}

	public void clear() {
		data = new byte[capacity];
		full = false;
		head = 0;
	}

	/**
	 * For example, with capacity 4, full and head 1, logical 0 maps to 1 and logical 3 maps to 0.
	 */
	private int physicalIndex(int aLogicalPos) {
		if (!full)
			return aLogicalPos;

		if (head + aLogicalPos < capacity)
			return head + aLogicalPos;
		else
			return (head + aLogicalPos - capacity);
	}

	public int size() {
		if (full)
			return capacity;
		else
			return head;
	}

	public void resize(int newSize) {
		if (newSize < 1)
			throw new IndexOutOfBoundsException(StringDecoder.decode(""));

		byte lNewArray[] = new byte[newSize];

		// save the old data
		byte lo[] = toArray();
		int i = 0;

		// copy old values into the new array
		while ((i < lNewArray.length) && (lo.length > i)) {
			// For example, shrinking 5 bytes to 3 copies lo[2..4], which keeps the newest bytes.
			if (newSize < lo.length)
				lNewArray[i] = lo[i + (lo.length - lNewArray.length)]; // truncation,
																		// this
																		// drops
																		// the
																		// old
																		// elements
			else
				lNewArray[i] = lo[i]; // this expands
			i++;
		}

		// replace the old array with the new one
		data = lNewArray;

		// The buffer is full only when every new slot got a byte; otherwise head points at the
		// first empty slot.
		full = i == newSize;
		head = full ? 0 : i;
		capacity = newSize;
	}

	public void set(byte aValue, int aIndex) {
		aIndex = physicalIndex(aIndex);
		data[aIndex] = aValue;
	}

	public byte get(int aIndex) {
		if (aIndex >= capacity) {
			throw new ArrayIndexOutOfBoundsException(StringDecoder.decode(""));
		}

		aIndex = physicalIndex(aIndex);

		return data[aIndex];
	}

	public void add(byte aValue) {
		data[head++] = aValue;

		if (head >= capacity) {
			head = 0;
			full = true;
		}
	}

	public byte[] toArray() {
		byte b[] = new byte[size()];

		for (int i = 0; i < b.length; i++)
			b[i] = get(i);

		return b;
	}
}
