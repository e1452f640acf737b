package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks files opened for editing. A background thread checks them for 
 * modifications and hands modified files to the handler for upload.
 */
public class FileSyncer {

	private static FileSyncer instance = null;
	private List <CacheEntry> entries = new ArrayList<CacheEntry>();
	private long uptimeSeconds = 0;
	private boolean stopped = false; 
	
	// Receives modified files for upload and is told about files that can't be opened.
	private ModifiedFileHandler uploader;
	
	/** 
	 * Spawns a thread that repeatedly polls the tracked files 
	 * to see if any of them need to be uploaded. 
	 */
	private void startPolling() {
		Runnable yeoman = new Runnable() {
			@Override
			public void run() {
				pollLoop();
			}
		}; 
		new Thread(yeoman).start();
	}
	
	private void printStatus() {
		System.out.println(unnamed.M.B("") + ( ! stopped));
		System.out.println(unnamed.M.B("") + uptimeSeconds);
		System.out.println(unnamed.M.B("") + entries.size());
	}

	private void registerEntry(CacheEntry entry) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).equals(entry)) {
				entries.set(i, entry);
				return;
			}
		}
		
		LoggingFW.log(20000, this, unnamed.M.B("") + entry.remotePath + unnamed.M.B(""));
		
		entries.add(entry);
	}
	
	/* 
	 * Once a second, checks the tracked files for modifications until stopped.
	 */
	private void pollLoop() {
		
		LoggingFW.log(10000, this, unnamed.M.B(""));
	    
		while (true) {
		    
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			this.uptimeSeconds += 1L;
			
			if (stopped) {
				LoggingFW.log(20000, this, unnamed.M.B(""));
				
				return;
			}
			
			checkModified();
		}
	}
	
	/* 
	 * Get the directory where files are cached for edit.
	 * The directory gets created if it does not exist.
	 */
	public File getCacheDir() {
		File file = new File(String.valueOf(System.getProperty(unnamed.M.B(""))) + unnamed.M.B(""));
		if (!(file.exists()))
			file.mkdirs();
		return file;
	}

	/**
	 * Records the file's size and last modified time next to it, opens the 
	 * file in an editor and starts tracking it for modifications.
	 * 
	 * Returns false if the file could not be opened.
	 */
	public synchronized boolean openForEdit(File file, String account, String server, String remotePath) {
		try {
			CacheEntry entry = new CacheEntry();
			entry.account    = account;
			entry.server     = server;
			entry.remotePath = remotePath;
			entry.save(file, true);
			
			try {
				// Try the edit action first; if that doesn't work, open the file.
				Desktop.getDesktop().edit(file);
			} catch (Exception e) {
				Desktop.getDesktop().open(file);
			}
			
			registerEntry(entry);
			
			if (file.getName().equals(unnamed.M.B(""))) {
				printStatus();
			}
			
			return true;
		} catch (UnsupportedOperationException e) {
			LoggingFW.log(40000, this, unnamed.M.B("") + file.getAbsolutePath() + unnamed.M.B("") + e.getMessage());
			
			if (uploader != null)
				uploader.handleModificationError(file, 2, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.M.B("") + file.getAbsolutePath() + unnamed.M.B("") + e.getMessage());
			
			if (uploader != null)
				uploader.handleModificationError(file, 3, e.getMessage());
		}
		
		return false;
	}

	/*
	 * Deletes cached files older than one day, or all of them when delete is true.
	 */
	public void cleanCache(boolean delete) {
	    
		File cacheDir = getCacheDir();
	    
		if (!(cacheDir.exists()))
			return;
		File[] files = cacheDir.listFiles();
		
	    for (int i = 0; i < files.length; i++)
				if ((delete)
				|| (files[i].lastModified() < System.currentTimeMillis() - 86400000L))
			files[i].delete();
	}

	/* 
	 * Returns the single instance. A non-null handler replaces the current one.
	 */
	public static FileSyncer getInstance(ModifiedFileHandler handler) {
		
		if (instance == null) {
			instance = new FileSyncer();
		}
		
		if (handler != null) {
			instance.uploader = handler;
		}
	    
		return instance;
	}

	/* 
	 * Starts the background thread that watches the tracked files.
	 */
	public void start() {
		
		this.startPolling();
	}

	/* 
	 * Walks through the tracked files and uploads each one whose size or 
	 * last modified time differs from the recorded values.
	 */
	private synchronized void checkModified() {
		
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry entry       = entries.get(i);
			CacheEntry status      = entry;
			long lastModified      = entry.file.lastModified();
			long length            = entry.file.length();
			
			if ((lastModified > status.lastModified + 1000L) || (length != status.size)) {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					// This is okay.
				}

				// Upload the file. If successful, record the new size and time.
				if (uploader.uploadModifiedFile(status.file, status.account, status.server, status.remotePath)) {
					status.lastModified = lastModified;
					status.size = length;
					status.save(status.file, false);
				} else {
					LoggingFW.log(40000, this, unnamed.M.B("") + status.file.getName());
				}
			}
		}
	}

	private FileSyncer() {
		super();
		entries = new ArrayList <CacheEntry>(); 
		stopped = false;
	}

}
