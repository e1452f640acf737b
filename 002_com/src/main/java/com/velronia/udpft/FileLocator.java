package com.velronia.udpft;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.server.UserFileResolver;
import unnamed.StringDecoder;

import java.io.File;

public class FileLocator{
	
	private static final String EMPTY = "";
	
	/**
	 * Singleton
	 */
	private static FileLocator instance = null;
	/**
	 * Primary and secondary cache locks
	 */
	private final String primaryLock = new String(StringDecoder.decode(""));
	private final String secondaryLock = new String(StringDecoder.decode(""));
	/**
	 * When disabled, no new entries are added to the cache
	 */
	private boolean enabled = true;
	/**
	 * Cache of the entries registered through save()
	 */
	FileInfo[] primarySlots = new FileInfo[Short.MAX_VALUE];
	/**
	 * Cache of the entries registered through put()
	 */
	FileInfo[] secondarySlots = new FileInfo[Short.MAX_VALUE];
	
	/**
	 * Resolves files; when not set, temporary files are used
	 */
	TempFileFactory storage;
	
	/**
	 * Returns a singleton instance of the FileLocator
	 */
	public static FileLocator getInstance(){
		if (instance == null){
			instance = new FileLocator();
		}
		return instance;
	}
	
	/**
	 * Resolves the file of the given entry, deletes an existing copy of it,
	 * evicts expired primary entries and stores the entry in the first free primary slot.
	 * 
	 * @return the slot, -3 if no file could be resolved or -2 if no slot could be used
	 */
	public int save(FileInfo fileInfo) {
		
		File originalFile = null;
		
		if(fileInfo.folder != null && fileInfo.fileName != null){
			originalFile = locateFileByName(fileInfo.folder, fileInfo.fileName, fileInfo.alias);
		}
		else{
			originalFile = locateFile(fileInfo.fileId, fileInfo.fileStamp, fileInfo.alias);
		}
		
		if(originalFile == null){
			if(LoggingFW.isDebugEnabled(EMPTY)) {
				if (fileInfo.folder != null && fileInfo.fileName != null){
					LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+fileInfo.folder+ StringDecoder.decode("") +  fileInfo.alias );
				}
				else{
					LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+fileInfo.fileId+ StringDecoder.decode("") + fileInfo.fileStamp );
				}
			}
			return -3;
		}

		if(originalFile.exists()) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + originalFile.getAbsolutePath());
			originalFile.delete();
		}
		
		/*
		 * Clean up expired cache entries
		 */
		int deleted = this.evictExpired(true);
		if(deleted > 0){
			LoggingFW.log(20000, this, deleted + StringDecoder.decode(""));
		}
		
		int index = addToPrimary(fileInfo);
		
		LoggingFW.log(20000, this, StringDecoder.decode("") + originalFile.getName() + StringDecoder.decode("") + index);
		
		return index;
	}
	
	/**
	 * Resolves the file of the given entry, evicts expired secondary entries,
	 * opens the file on the entry and stores it in the first free secondary slot.
	 * 
	 * @return the slot, -3 if no file could be resolved or -2 if no slot could be used
	 */
	public int put(FileInfo fileInfo) {
		
		File originalFile = resolveFile(fileInfo.folder, fileInfo.fileName, fileInfo.alias);
		
		if(originalFile == null){
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileInfo.folder + StringDecoder.decode("") + fileInfo.alias);
			return -3;
		}
		
		if(!originalFile.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileInfo.alias);
		}
		
		/*
		 * Clean up expired cache entries
		 */
		int deleted = this.evictExpired(false);
		if(deleted > 0){
			LoggingFW.log(20000, this, deleted + StringDecoder.decode(""));
		}
		
		fileInfo.openFile(originalFile);
		int index = addToSecondary(fileInfo);
		
		LoggingFW.log(20000, this, StringDecoder.decode("") + originalFile.getName() + StringDecoder.decode("") + index);
		
		return index;
	}
	
	/**
	 * Returns the file of a numbered entry; without storage a temporary file is used
	 */
	public File locateFile(int fileId, long fileStamp, String alias){
		
		if(storage == null){
			File file = new File(TempFileManager.getInstance().getTempDir(), StringDecoder.decode("") + fileId + EMPTY + fileStamp + StringDecoder.decode(""));
			System.setProperty(StringDecoder.decode(""), file.getAbsolutePath());
			file.deleteOnExit();
			return file;
		}
		
		File file = storage.createNumberedFile(fileId, fileStamp, alias);
		if (file != null && file.getParentFile() != null && !file.getParentFile().exists()){
			LoggingFW.log(20000, this, StringDecoder.decode("") + file.getAbsolutePath());
			file.getParentFile().mkdirs();
		}
		
		return file;
	}
	
	/**
	 * Returns the file of a named entry; without storage a temporary file is used
	 */
	public File locateFileByName(String fileName, String replica, String alias){
		
		if(storage == null){
			File file = new File(TempFileManager.getInstance().getTempDir(), StringDecoder.decode("") + fileName + EMPTY + replica + StringDecoder.decode("") );
			if (!UserFileResolver.isInsideFolder(new File(TempFileManager.getInstance().getTempDir()), file)) {
				return null;
			}
			System.setProperty(StringDecoder.decode(""), file.getAbsolutePath());
			file.deleteOnExit();
			return file;
		}
		
		File file = storage.createFile(fileName, replica, alias);

		if (file != null && file.getParentFile() != null && !file.getParentFile().exists()){
			LoggingFW.log(20000, this, StringDecoder.decode("") + file.getAbsolutePath());
			file.getParentFile().mkdirs();
		}
		
		return file;
	}
	
	/**
	 * Resolves the file of an entry through the storage, or from a system property when no storage is set
	 */
	public File resolveFile(String parent, String child, String alias){
		
		if(storage == null){
			if(parent.equals(StringDecoder.decode(""))){
				return null;
			}
			String master = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			return new File(StringDecoder.decode(""), master);
		}
		
		return storage.createTempFile(parent, child, alias);
	}
	
	/**
	 * Scans the cache and removes entries older than the configured expiry (30 minutes by default)
	 * @return the number of removed entries
	 */
	protected int evictExpired(boolean isPrimary){
		
		FileInfo[] slots = (isPrimary ? primarySlots : secondarySlots);
		
		int cnt = 0;
		int expiryMinutes = FileUtils.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 30);
		long expiry = System.currentTimeMillis() - expiryMinutes * 60L * 1000L; 		
		for(int i=0; i<slots.length; i++) {

			/* Entries not read for an hour are marked as touched now, so they expire later */
			if(slots[i] != null && slots[i].bytesRead < (System.currentTimeMillis() - (60L * 60L * 1000L))){
				slots[i].offset = System.currentTimeMillis();
				LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + slots[i].alias);
			}	
			
			if(slots[i] != null && slots[i].offset > 0 && slots[i].offset < expiry) {
				cnt++;
				slots[i] = null;
			}
		}
		return cnt;
	}
	
	/**
	 * Parameterless Constructor
	 */
	public FileLocator() {
		primarySlots = new FileInfo[Short.MAX_VALUE];
		secondarySlots = new FileInfo[Short.MAX_VALUE];
	}
	
	/**
	 * Finds the first unused slot in the primary cache, saves the
	 * entry into it and returns the slot
	 * @return the slot, or -2 if disabled or full
	 */
	private int addToPrimary(FileInfo fileInfo) {
		
		if(!enabled) {
			return -2;
		}
		
		int i = 0;
		synchronized(primaryLock) { // Make sure no two threads are inserting file records into a slot
			for(i=0; i<primarySlots.length; i++) {
				if(primarySlots[i] == null){
					primarySlots[i] = fileInfo;
					if(LoggingFW.isDebugEnabled(EMPTY)){
						LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + i + StringDecoder.decode(""));
					}
					return i;
				}
			}
			return -2;
		}
	}
	
	/**
	 * Finds the first unused slot in the secondary cache, saves the
	 * entry into it and returns the slot
	 * @return the slot, or -2 if disabled or full
	 */
	int addToSecondary(FileInfo fileInfo) {
		
		if(!enabled) {
			return -2;
		}
		
		int i = 0;
		synchronized(secondaryLock) { // Make sure no two threads are inserting file records into a slot
			for(i=0; i<secondarySlots.length; i++) {
				if(secondarySlots[i] == null){
					if(LoggingFW.isDebugEnabled(EMPTY)){
						LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + i + StringDecoder.decode(""));
					}
					secondarySlots[i] = fileInfo;
					return i;
				}
			}
			return -2;
		}
	}
	
	/**
	 * Returns the primary entry in the given slot and records the read time
	 * @param index
	 * @return the entry, or null
	 */
	public FileInfo getPrimary(short index) {
		
		if (index < 0) {
			return null;
		}
		FileInfo fileInfo = primarySlots[index];
		if (fileInfo != null) {
			fileInfo.bytesRead = System.currentTimeMillis();
		}
		return fileInfo;
	}
	
	public FileInfo getSecondary(short index) {
		if (index < 0) {
			return null;
		}
		FileInfo fileInfo = secondarySlots[index];
		if (fileInfo != null) {
			fileInfo.bytesRead = System.currentTimeMillis();
		}
		return fileInfo;
	}
	
	/**
	 * Updates the touch time of the entry in the given primary slot
	 * @param index
	 */
	public void touchPrimary(short index) {
		try {
			primarySlots[index].offset = System.currentTimeMillis();
		}
		catch(Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	/**
	 * Updates the touch time of the entry in the given secondary slot
	 * @param index
	 */
	public void touchSecondary(short index) {
		try {
			secondarySlots[index].offset = System.currentTimeMillis();
		}
		catch(Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	/**
	 * When disabled, no new entries are added to the cache
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * When disabled, no new entries are added to the cache
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setStorage(TempFileFactory storage) {
		this.storage = storage;
	}
	
	/**
	 * Displays cache status
	 */
	@Override
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		int countPrimary = 0;
		int countSecondary = 0;
		
		for(FileInfo s2:primarySlots) {
			if(s2 != null){
				countPrimary ++;
			}
		}
		for(FileInfo s2:secondarySlots) {
			if(s2 != null){
				countSecondary ++;
			}
		}
		
		buf.append(StringDecoder.decode("")).append(countPrimary ).append(StringDecoder.decode("") ).append(countSecondary);
		return buf.toString();
	}
}
