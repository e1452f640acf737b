package com.velronia.util;

import com.velronia.logging.Logger2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * 
 * <p>
 * Singleton
 * </p>
 * <p>
 * The class name is not really accurate because the class does much more than
 * manage temporary file. It implements the following functionalities:<br>
 * (a) Create a temporary file. The file name is generated such that multiple
 * instances of the program running in the same environment does not have file
 * name clashes. (b) Set up the environment as needed, i.e. create the temp
 * directory. (c) Delete files of other instances that are older than a
 * threshold
 * </p>
 * 
 */
public class TempFileManager {

	/*
	 * (1) A unique instance id is assigned to the temp file manager. This way
	 * files from different instances of this program do not clash. (2) When
	 * temp files are cleaned, only files from OTHER instance ids can be
	 * cleaned. In other words, if another instance is running in the same
	 * environment (perhaps with a little head start) let it take care of its
	 * own files.
	 */

	private String filePrefix = "";
	private int instanceId ;

	private static TempFileManager instance = null;
	private static final String defaultSuffix = "";

	private String baseDir = null;
	
	
	/**
	 * <p>
	 * Creates a directory with a random name in the temp directory.
	 * </p>
	 * 
	 * @return the created directory
	 */
	public File createUniqueDir() {
		File dir = new File(getTempDir(), FileUtil.randomName(5)+""+ System.currentTimeMillis());
		dir.mkdirs();
		return dir;
	}

	public File siblingFile(File f){
		String s = FileUtil.randomName(8);
		if( f.isFile()){
			return new File( f.getParentFile(),s+ StringDecoder.decode(""));
		}else {
			return new File( f, s+ StringDecoder.decode(""));
		}
	}
	
	/**
	 * @return suffix used for files created by createFile
	 */
	public String getBaseDir() {
		return baseDir;
	}

	/**
	 * <p>
	 * An abbreviation method for 'createTempFile(name, deleteOnExit, baseDir)'
	 * </p>
	 * 
	 * @param deleteOnExit
	 *            indicates if the file is to be deleted on exit
	 * @return temp file, or null if it could not be created
	 */
	public File createFile(String name, boolean deleteOnExit) {
		return createTempFile(name, deleteOnExit, baseDir);
	}

	/**
	 * <p>
	 * Returns the TempFile class instance
	 * </p>
	 * 
	 * @return TempFile instance
	 */
	public static TempFileManager getInstance() {
		if (instance == null) {
			instance = new TempFileManager();
		}
		return instance;
	}

	/**
	 * @param name
	 *            may be null
	 * @param deleteOnExit
	 *            indicates if the file is to be deleted on exit
	 * @param suffix
	 *            may be null. Means, system assigns a default suffix
	 * @return temp file, or null if it could not be created
	 */
	public File createTempFile(String name, boolean deleteOnExit, String suffix) {
		File f = null;
		try {
			if (name == null) {
				f = File.createTempFile( buildPrefix(), suffix);
			} else {
				f = File.createTempFile(buildPrefix() + name, suffix);
			}
		} catch (IOException e) {
			Logger2.log( 40000, this, StringDecoder.decode("")+e.getMessage()+StringDecoder.decode("")+System.getProperty( StringDecoder.decode("")));
			return null;
		}
		Logger2.log( 10000, "", f.getAbsolutePath());
		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f;
	}



	public String getPrefix() {
		return filePrefix;
	}


	/**
	 * @return temp dir path
	 */
	public String getTempDir() {
		return System.getProperty(StringDecoder.decode(""));
	}

	/**
	 * <p>
	 * This singleton can generate a new, but non-existing file
	 * <p>
	 * 
	 * @return file object in the temp directory that could be used as a new one
	 */
	public File newFilePath() {
		return new File(getTempDir(), buildPrefix() + FileUtil.randomName(5) + "" + System.currentTimeMillis() + StringDecoder.decode(""));
	}

	/**
	 * @return number of bytes available on the file system
	 */
	public long getFreeSpace2() {
		File f = new File(getTempDir());
		return f.getFreeSpace();
	}

	/**
	 * <p>
	 * Builds the file name prefix of this instance from the prefix and the
	 * instance id.
	 * </p>
	 * 
	 * @return file name prefix
	 */
	private String buildPrefix() {
		return filePrefix+""+instanceId+"";
	}

	/**
	 * Initializes the instance.
	 * 
	 * @param prefix
	 *            prefix of all temp file names
	 * @param id
	 *            instance id; a random one is chosen if it is not positive
	 */
	public void init(String prefix, int id) {
		File f = new File(getTempDir());
		if (!f.exists() && !f.mkdirs()) {
			System.out.println(StringDecoder.decode("")+f);
		}
		this.filePrefix = prefix;
		if( id > 0 ){
			instanceId = id;
		}else {
			instanceId = FileUtil.randomInt(1000000, 9999999);			
		}
	}

	/**
	 * 
	 * <p>
	 * This method spawns a new thread to delete the files in the temp directory
	 * that belong to other instances and are older than the given age.
	 * </p>
	 * 
	 * @param maxAgeMillis files older than this many milliseconds are deleted
	 */
	public void cleanupAsync(final long maxAgeMillis){
		Runnable r = new Runnable(){
			public void run() {deleteOlderThan( maxAgeMillis);}
		};
		new Thread( r).start();
	}

	/**
	 * @return unique id of this instance
	 */
	public int getId(){
		return instanceId;
	}
	
	public File createTempFileOnExit( String fileName) {
		return createFile(fileName, true);
	}

	/**
	 * Constructor of the singleton. It is declared private so that no other
	 * class instantiates it.
	 */
	private TempFileManager() {
		super();
	}
	
	
	/**
	 * <p>
	 * This method deletes the files in the temp directory that belong to other
	 * instances and are older than the given age.
	 * </p>
	 *
	 * @param maxAgeMillis files older than this many milliseconds are deleted
	 */
	private void deleteOlderThan( long maxAgeMillis) {

		long startTime = System.currentTimeMillis();

		File dir = new File( getTempDir());

		File[] list;
		if ((list = dir.listFiles( new FilenameFilter() {

			/**
			 * <p>Decides if the file is a candidate for deletion.
			 * <p>
			 * The file name should start with the common prefix but not with
			 * the prefix of this instance.
			 * </p>
			 *
			 * @return true if the file may be removed; false otherwise
			 */
			public boolean accept(File parent, String name) {
				if ( null == name ) {
					return false;
				}
				if ( name.startsWith( filePrefix) && !name.startsWith( buildPrefix()) ) {
					return true;
				}
				return false;
			}
		})) == null) {
			return;
		}

		// Delete the files.
		int deleted = 0;
		int notdeleted = 0;
		long longtimeago = System.currentTimeMillis() - maxAgeMillis;
		for ( int idx = 0; idx < list.length; idx++) {
			if (list[idx].lastModified() < longtimeago) {
				if (list[idx].delete()) {
					deleted++;
				} else {
					notdeleted++;
				}
			}
		}
		long elapsedTimeMillis = System.currentTimeMillis() - startTime;
		Logger2.log( 10000, this, StringDecoder.decode("")+dir.getAbsolutePath()+StringDecoder.decode("")+FileUtil.formatDuration(elapsedTimeMillis)+StringDecoder.decode("")+deleted+StringDecoder.decode("")+notdeleted);
	}

	/**
	 * @return total number of bytes of the file system
	 */
	public long getTotalSpace2() {
		File f = new File(getTempDir());
		return f.getTotalSpace();
	}

	public File createNamedFile(String namePart, boolean deleteOnExit) {
		File f = new File(getTempDir(), buildPrefix() + namePart);
		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f;
	}
	
	/**
	 * @param string suffix used for files created by createFile
	 */
	public void setBaseDir(String string) {
		baseDir = string;
	}

	/**
	 * @return temp file that is deleted when the JVM exits
	 */
	public File createDefaultTempFile() {
		return createFile(null, true);
	}
}
