/*
 * Restores a named file into the base directory from archives kept in its work subdirectory, and
 * creates those archives. processNewFile renames any existing copy to a timestamped backup name,
 * then offers the archives, newest first, to processFile until one delivers the file.
 * archiveCurrent zips the filtered files of the base directory into an archive whose name starts
 * with the current date. Subclasses supply the base directory and the filter.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps dated archives of the files in the base directory and restores a file
 * from the newest archive that holds it.
 */
public abstract class BackupFileManager {
	
	protected abstract File getBaseDirectory();
	protected abstract FilenameFilter getFileFilter();
	
	/**
	 * Returns true as soon as one archive delivers outputFileName. Returns false when the existing
	 * copy cannot be renamed away or when no archive delivers the file.
	 */
	public boolean processNewFile(String outputFileName, boolean test){
		FileNameFilter fnf = new FileNameFilter(StringDecoder.decode(""));
		File[] files = getWorkDirectory().listFiles(fnf);
		
		// Newest archives first
		Arrays.sort(files, new Comparator<File>(){
            @Override
			public int compare(final File o1, final File o2) {
            	return Long.compare(o2.lastModified(), o1.lastModified());
            }
		});
		
		File outputFile = new File(getBaseDirectory(), outputFileName);
		
		// Renaming first keeps the old copy as a backup and frees the path for extraction. When
		// the rename fails, nothing is extracted.
		if(outputFile.exists()){
			boolean renamed = outputFile.renameTo(new File(getBaseDirectory(), buildBackupName(outputFileName)));
			if(!renamed){
				LoggingFW.log(40000, this, StringDecoder.decode("")+outputFileName+StringDecoder.decode(""));
				return false;
			}
		}
		
		// The first success wins, so the newest archive that holds the file is the one used.
		for(File candidate : files){
			if(processFile(candidate, outputFileName, test)){
				return true;
			}
		}
		
		return false;
	}

	
	protected File getWorkDirectory() {
		File ret = new File(getBaseDirectory(), StringDecoder.decode(""));
		if(!ret.exists()){
			ret.mkdirs();
		}
		return ret;
	}


	/**
	 * A result other than 1 from ArchiveUtil.extractNamed means the file was not delivered.
	 * Without test, extraction alone counts as success; with test, the file must also load as
	 * XmlConfig.
	 */
	protected boolean processFile(final File candidate, final String outputFileName, final boolean test) {
		int result = -1;
		try {
			result = ArchiveUtil.extractNamed(candidate.getAbsolutePath(), getBaseDirectory().getAbsolutePath(), outputFileName);
			if(result!=1){			
				return false;
			}
			
			if(test){
				File newFile = new File(getBaseDirectory(), outputFileName);	
				InputStream is=null;
				try {
					is = new FileInputStream(newFile);
					XmlConfig xml = new XmlConfig(is);
					if(xml.isLoaded()){
						LoggingFW.log(20000, this, StringDecoder.decode("")+outputFileName+StringDecoder.decode("")+candidate.getName());
						return true;
					}
			
					LoggingFW.log(20000, this, StringDecoder.decode("")+outputFileName+StringDecoder.decode("")+candidate.getName()+StringDecoder.decode(""));
					// A copy that fails the check is closed and then deleted, so the caller can
					// try the next archive.
					is.close();
					newFile.delete();						
			
				} catch (FileNotFoundException e) {
					LoggingFW.log(20000, this, StringDecoder.decode("")+outputFileName+StringDecoder.decode("")+candidate.getName()+StringDecoder.decode(""));
				} catch (Throwable e){
					LoggingFW.log(20000, this, StringDecoder.decode("")+outputFileName+StringDecoder.decode("")+candidate.getName()+StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage());
				} finally {
					if(is!=null){
						try{
							is.close();
						}
						catch(IOException ioe){}
					}
				}
				return false;
			}
			else{
				LoggingFW.log(20000, this, StringDecoder.decode("")+outputFileName+StringDecoder.decode("")+candidate.getName());
				return true;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("")+outputFileName+StringDecoder.decode("")+candidate.getName()+StringDecoder.decode("")+e.getMessage());
		}
		
		return false;
	}
	
/**
 * Archives the files of the base directory that match the file filter,
 * at most once a day.
 */		
	public void archiveCurrent(){
		try{
			File backupsFolder = getBaseDirectory();						
			File workDir = getWorkDirectory();														
			
			File currentFileFolder = new File(workDir, FileUtils.getCurrentDate()+StringDecoder.decode(""));	
	
			if(!isStale(currentFileFolder)){
				return;
			}
			
			try{
				ArchiveUtil.zipDirectory(backupsFolder.getAbsolutePath(), currentFileFolder.getAbsolutePath(), getFileFilter(), null);
			}
			catch(Exception e){
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
			}		
		}
		catch(Throwable t){
			LoggingFW.log(40000, this, StringDecoder.decode("")+t.getClass().getName()+StringDecoder.decode("")+t.getMessage());
		}
	}
	

	/**
	 * An archive is stale when it is missing, or when it was last modified more than 86,400,000 ms
	 * (24 hours) ago. For example, an archive written 25 hours ago is rebuilt.
	 */
	private boolean isStale(File currentFileFolder) {
		if(!currentFileFolder.exists()){
			return true;
		}
		
		// Make sure we archive the files only once a day.
		if(currentFileFolder.lastModified()<System.currentTimeMillis() - 86400000L){
			return true;
		}
		
		return false;
	}

	
	/**
	 * The timestamp goes between the base name and the extension. Colons become underscores so the
	 * timestamp fits in a file name.
	 */
	protected String buildBackupName(String oldFileName){
		String prefix = FileUtils.stripExtension(oldFileName);
		String suffix = FileUtils.getFileExtension(oldFileName, false);
		String timeStamp = FileUtils.formatDateOption(System.currentTimeMillis(), true).replace(':', '_');
		
		return prefix + "" + timeStamp + suffix;
	}
}
