/*
 * Contract for records that write and read themselves on a RandomAccessFile and report an id, a
 * type code and a deleted flag.
 */
package com.velronia.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface Persistable {
	public boolean matches (Persistable pair, int MUST_MATCH_ON);
	
	public void setDeleted (boolean yes);

	public int getTypeCode ();
	

	public void read(RandomAccessFile in) throws IOException;
	
	public void write(RandomAccessFile out) throws IOException ;
	
	public int getId();
	
	

	public boolean isDeleted();

	
}
