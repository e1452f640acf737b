package com.velronia.commons.store2;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Contract for records that read and write themselves through a RandomAccessFile and report size,
 * validity, position, sync state and attachment.
 */
public interface RecordFile 
{
	void writeRecord (RandomAccessFile file) throws IOException;
	int getRecordSize ();
	void readRecord (RandomAccessFile file) throws IOException;
	
	boolean isValid();
	void setSynced(boolean b);
	int getPosition();
	boolean attach(RecordFile keysFile, int nIndex);
}
