package com.velronia.x.cleanup;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class BackupCleaner {

	/**
	 * This function is used by <code>cleanDirectoryFiltered</code> to determine
	 * what to pack inside the zip file. It can be overridden to apply a different
	 * grouping
	 * 
	 * @param files
	 * @return
	 */
	protected Collection<FileGroup> groupFiles(File[] files){
		FileGroup fg;
		Hashtable<String, FileGroup> groups = new Hashtable<String, FileGroup>();
		for (File file : files){
			try {
				fg = parseBackupFile(file);
				FileGroup fgt = groups.get(fg.getKey());
				if (fgt == null){
					fgt = fg;
					groups.put(fg.getKey(), fg);
				}
				fgt.addFile(file);
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + file);
				continue;
			}
		}
		return groups.values();
	}
	
	/**
	 * Archive the files by month, except for the current month, and delete
	 * the archived files
	 * 
	 * @param dir
	 * @return
	 */
	public int cleanDirectory(File dir) {
		PatternFileFilter pff = new PatternFileFilter();
		pff.addInclude(StringDecoder.decode(""));
		return cleanDirectoryFiltered(dir, pff);
	}

	/**
	 * @param dir
	 * @param filter Filter to use to collect the files to examine
	 * @return Number of deleted files, or -1 if the directory does not exist
	 */
	public int cleanDirectoryFiltered(File dir, FilenameFilter filter) {

		if (dir.exists() == false){
			return -1;
		}
		int count = 0;

		File archiveFile;
	
		/*
		 * Get a compilation of all files
		 */
		Collection<FileGroup> groups = groupFiles(dir.listFiles(filter));
		
		/*
		 * Visit each group
		 */
		for (FileGroup group : groups){
			// Skip current month
			if (group.isCurrentMonth()){
				continue;
			}
			
			/*
			 * Create the archive
			 */
			archiveFile = new File(dir, group.buildFileName(null));
			if (archiveFile.exists()){
				// Try again with placeholder
				LoggingFW.log(20000, this, StringDecoder.decode("") + group.getYear() + "" + group.getMonth() + StringDecoder.decode("") + archiveFile + StringDecoder.decode(""));
				archiveFile = new File(dir, group.buildFileName(""));
				if (archiveFile.exists()){
					// Both archive names are taken
					LoggingFW.log(40000, this, StringDecoder.decode("") + group.getYear() + "" + group.getMonth() + StringDecoder.decode("") + archiveFile + StringDecoder.decode(""));
				}
			}
			// Archive the set of files in the group
			try {
				
				List<File> deletedFiles = new ArrayList<File>();		// Collects the archived files
				ArchiveUtil.zipDirectoryCollecting(dir.getAbsolutePath(), archiveFile.getAbsolutePath(), group.createFileFilter(), deletedFiles);
				
				/*
				 * Delete the archived files
				 */
				for (File f : deletedFiles){
					++count;
					f.delete();
				}
				
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				continue;
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				continue;
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				continue;
			}
		}
		
		return count;
	}

	protected FileGroup parseBackupFile(File file) throws InvalidInputException{
		FileGroup fg = new FileGroup();
		String fileName = file.getName();
		int year = Integer.parseInt(fileName.substring(0, 4));
		int month = Integer.parseInt(fileName.substring(4, 6));
		fg.setMonth(month);
		fg.setYear(year);
		return fg;
		
	}
	
	/**
	 * Clean the default directory and print the number of deleted files
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		BackupCleaner bc = new BackupCleaner();
		int deleted = bc.cleanDirectory(new File(StringDecoder.decode("")));
		System.out.println(StringDecoder.decode("") + deleted);
	}
}
