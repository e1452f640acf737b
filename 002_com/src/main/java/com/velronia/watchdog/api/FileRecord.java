package com.velronia.watchdog.api;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import unnamed.StringDecoder;

public class FileRecord{

	private static final String EMPTY = ""; //$NON-NLS-1$
	
	/** The ID of the file **/
	protected String id,   
	/** Name of the file **/
	name, 
	/** The location of the file **/
	location, 
	/** User note set on the file; defaults to the name **/
	note;    
	
	/** The kind of file */
	protected int kind,
	/** Number of download retries */    
	retries, 
	/** Priority of download */
	priority, 
	/** Application flags */
	flags;
	
	/** The current file size in bytes */    
	protected long sizeBytes, 
	/** Last modified time **/
	modifiedTime;
	
	public String toString2() {
		return  id + EMPTY + name + EMPTY + location + EMPTY + 
				kind + EMPTY + sizeBytes + EMPTY + modifiedTime + EMPTY + retries + EMPTY + priority + EMPTY + 
				flags + EMPTY + note;
	}
	
	public String[] toStringArray() {
		
		String[] arr = new String[10];
		
		arr[0] = id;
	 	arr[1] = name;
		arr[2] =  location;
		arr[3] =  kind + EMPTY;
		arr[4] =  FileUtils.formatLong(sizeBytes);
		arr[5] = FileUtils.formatLong(modifiedTime);
		arr[6] = retries + EMPTY; 
		arr[7]    = flags + EMPTY;
		arr[8] = priority + EMPTY;
		arr[9] = (note == null) ? EMPTY : note;		
		
		return arr;
	}
	
	public FileRecord(){	
	}
	
	public FileRecord(String aFileRecord) throws InvalidInputException {
		parse(aFileRecord);
	}
	
	protected void parse(String aFileRecord) throws InvalidInputException {
		
		if(aFileRecord != null && !aFileRecord.isEmpty()) {
			
			Tokenizer tokenz = new Tokenizer(aFileRecord, EMPTY);
			if(tokenz.countTokens() < 9) {
				throw new InvalidInputException(StringDecoder.decode("") + aFileRecord);
			}
			
			this.id = tokenz.getToken(0);
			this.name = tokenz.getToken(1);
			this.location = tokenz.getToken(2);
			this.kind =  tokenz.getInt(3, 0);
			this.sizeBytes = tokenz.getLong(4, 0);
			this.modifiedTime = tokenz.getLong(5, 0);
			this.retries = tokenz.getInt(6, 0);
			this.priority =  tokenz.getInt(7, 0);
			this.flags = tokenz.getInt(8, 0);
			if(tokenz.countTokens() > 9) {
				this.note = tokenz.getToken(9);
			}
			else {
				this.note = name;
			}
		}
		else {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
	}
	
	/**
	 * @return the fileId
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the sizeBytes in bytes
	 */
	public long getSize() {
		return sizeBytes;
	}

	/**
	 * @return the retries
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setKind(int kind) {
		this.kind = kind;
	}
	public void setSize(long fileSize) {
		this.sizeBytes = fileSize;
	}
	public void setModifiedTime(long aTime) {
		this.modifiedTime = aTime;
	}
	public void setRetries(int retries) {
		this.retries = retries;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the kind
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @return the name of the file
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the lastModified
	 */
	public long getModifiedTime() {
		return modifiedTime;
	}

	/**
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @param flags the flags to set
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}
}
