package com.velronia.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.common.config.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import unnamed.StringDecoder;

/**
 * Keeps dated zip archives of files in a base directory and restores files from them.
 */
public abstract class RotatingFileBackup{
	/**
	 * Verifies the specified file for any corruption. If keep flag is set, it keeps the zip file
	 * else it deletes it
	 * @param zip Zip file that needs to be verified
	 * @param fileNameInsideZip Entry inside the zip file which contains expected file
	 * @param keep If set to true, the zip file will be kept (else deleted)
	 * @return True if the specified file appears to good, false otherwise
	 */
	protected boolean verifyAndKeep( File zip, String fileNameInsideZip, boolean keep){
		try{
			int res = ArchiveUtil.extractZipEntry( zip.getAbsolutePath(), getWorkDir().getAbsolutePath(), fileNameInsideZip);
			if ( res != 1){
				return false;
			}
			if (keep){
				File unzippedFile = new File( getWorkDir(), fileNameInsideZip);
				InputStream is=null;
				try{
					is = new FileInputStream( unzippedFile);
					XmlConfig config = new XmlConfig( is);
					if ( config.isLoaded()){
						LoggingFW.log( 20000, this, StringDecoder.decode("")+fileNameInsideZip+StringDecoder.decode("")+zip.getName());
						return true;
					}else{
						LoggingFW.log( 20000, this, StringDecoder.decode("")+fileNameInsideZip+StringDecoder.decode("")+zip.getName()+StringDecoder.decode(""));
						is.close();
						unzippedFile.delete();
						return false;
					}
				}catch( FileNotFoundException e){
					LoggingFW.log( 20000, this, StringDecoder.decode("")+fileNameInsideZip+StringDecoder.decode("")+zip.getName()+StringDecoder.decode(""));
					return false;
				}catch( Throwable t){
					LoggingFW.log( 20000, this, StringDecoder.decode("")+fileNameInsideZip+StringDecoder.decode("")+zip.getName()+StringDecoder.decode("")+t.getClass().getName()+StringDecoder.decode("")+t.getMessage());
					return false;
				}finally{
					if (is!=null){
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}else{
				LoggingFW.log( 20000, this, StringDecoder.decode("")+fileNameInsideZip+StringDecoder.decode("")+zip.getName());
				return true;
			}
		}catch (VelroniaException e){
			LoggingFW.log( 30000, this, StringDecoder.decode("")+fileNameInsideZip+StringDecoder.decode("")+zip.getName()+StringDecoder.decode("")+e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the backup name: the base name followed by the current date-time and the extension.
	 * @return
	 */
	protected String backupName( String name){
		String s = name;
		String baseName = FileUtil.baseName(s);
		String ext = FileUtil.extension(s, false);
		// Replace colons so that the timestamp can be used in a file name
		String staggedDate = FileUtil.formatTimestamp(System.currentTimeMillis(),true);
		staggedDate = staggedDate.replace( ':', '_');
		return baseName + "" + staggedDate + ext;
	}

	/**
	 * Returns the working directory where various files will be dropped
	 * @return
	 */
	protected File getWorkDir(){
		File workDir = new File( getBaseDir(), StringDecoder.decode(""));
		if (!workDir.exists()){
			workDir.mkdirs();
		}
		return workDir;
	}

	/**
	 * Returns the filter that will select the specified files from the directory
	 * @return FilenameFilter
	 */
	protected abstract FilenameFilter getFilter();
	
	/**
	 * Determines if the specified file has expired -- return true, if it needs to be replaced.
	 * @param archvalFile Hypothetical backed up file 
	 * @return True if the file is missing or older than a day
	 */
	private boolean isExpired(File archvalFile) {
		if (!archvalFile.exists()){
			return true;		// No such file. Can be archived.
		}
		// 86,400,000ms in a 24 hour day
		if (archvalFile.lastModified() < ( System.currentTimeMillis() - 86400000) ){
			return true;		// The file needs to be archived
		}
		return false;
	}

	/**
	 * Renames the current file to a backup name and extracts it again from the newest archive that verifies
	 * @param n Name of the file inside the base directory (withou .zip extension in it)
	 * @param verify Indicates if the files need to be verified for integrity (relatively costly operation)
	 * @return True if the file was extracted from one of the archives
	 */
	public boolean rotate( String n, boolean verify){
		FilenameFilter filter = new PatternFileFilter(StringDecoder.decode(""));
		File[] f = getWorkDir().listFiles( filter);
		//Sort this directory using the last mod time, newest first
		Arrays.sort( f,
				new Comparator<File>(){
					public int compare(File f1, File f2) {
						return Long.compare(f2.lastModified(),f1.lastModified());
					}
				}
		);
		
		File currentFile = new File( getBaseDir(), n);
		if (currentFile.exists()){
			File backedupFile =  new File( getBaseDir(), backupName(n));
			if (!currentFile.renameTo( backedupFile)){
				LoggingFW.log( 40000, this, StringDecoder.decode("")+n+StringDecoder.decode(""));
				return false;
			}
		}
		//verify
		for (File z: f){
			if (verifyAndKeep( z, n, verify)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns directory where the files will be backed up.
	 * <p>
	 * @return
	 */
	protected abstract File getBaseDir();
	
	/**
	 * Perform necessary backups. 
	 */
	public void backup(){
		try {
			File baseDir = getBaseDir();
			File tempDir = getWorkDir();
			File zipper = new File(tempDir, FileUtil.currentStamp() + StringDecoder.decode(""));
			if (!isExpired(zipper)){
				return;
			}
			try {
				// Archive the files selected by the filter
				ArchiveUtil.zipDirectory(baseDir.getAbsolutePath(), zipper.getAbsolutePath(), getFilter());
			} catch (Exception e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
		}
	}
}
