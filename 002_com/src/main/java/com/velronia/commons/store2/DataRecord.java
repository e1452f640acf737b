/*
 * Holds one record of id, key, value, weight and a validity flag, and moves it to and from a
 * RandomAccessFile in a fixed field order. readRecord must read the fields in the same order
 * writeRecord writes them, so the two change together. setSynced and isValid share the flag.
 */
package com.velronia.commons.store2;

import com.velronia.commons.util.FileUtil2;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DataRecord implements RecordFile {

	private transient static final int KEY_SIZE = 30, VALUE_SIZE = 30;

	private String key;
	private String value;
	private int weight;
	private int recordId;

	/**
	 * Validity flag: "Y" marks the record as valid, "N" as not valid.
	 */
	private char flag;

	DataRecord() {
		recordId = -1;
		key = "";
		value = "";
		weight = -1;
	}

	DataRecord(int id, String key, String value, int weight) {
		this.recordId = id;
		this.key = key;
		this.value = value;
		this.weight = weight;
		this.flag = 'N';
	}

	/**
	 * Returns the size of the record
	 */
	@Override
	public int getRecordSize() {
		// Matches the bytes writeRecord emits when key and value are 30 one-byte characters: 4 for
		// the id, 2+30 per string from writeUTF, 4 for the weight and 2 for the flag, 74 in all.
		return 74;
	}

	@Override
	public boolean attach(RecordFile record, int recordId) {
		return false;
	}

	@Override
	public void writeRecord(RandomAccessFile fs) throws IOException {

		// Overwrites the key and value fields themselves, so after a write getKey and getValue
		// return the trimmed or padded form.
		if (key.length() > KEY_SIZE) {
			key = key.substring(0, KEY_SIZE);
		} else {
			key = FileUtil2.pad(key, KEY_SIZE, ' ');
		}

		if (value.length() > VALUE_SIZE) {
			value = value.substring(0, VALUE_SIZE);
		} else {
			value = FileUtil2.pad(value, VALUE_SIZE, ' ');
		}

		fs.writeInt(recordId);
		fs.writeUTF(key);
		fs.writeUTF(value);
		fs.writeInt(weight);
		fs.writeChar(flag);

	}

	public int getId() {
		return recordId;
	}

	@Override
	public int getPosition() {
		return recordId;
	}

	public String getKey() {
		return key;
	}

	public int getWeight() {
		return weight;
	}

	@Override
	public boolean isValid() {
		return (flag == 'Y');
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return new StringBuilder(unnamed.M.B("")).append(recordId).append(unnamed.M.B(""))
				.append(key).append(unnamed.M.B("")).append(value)
				.append(unnamed.M.B("")).append(weight).toString();
	}

	@Override
	public void setSynced(boolean synced) {
		this.flag = synced ? 'Y' : 'N';
	}

	public String getValue() {
		return value;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public void readRecord(RandomAccessFile fs) throws IOException {
		recordId = fs.readInt();
		key = fs.readUTF();
		value = fs.readUTF();
		weight = fs.readInt();
		flag = fs.readChar();
	}

	public void setId(int position) {
		this.recordId = position;
	}
}
