package com.velronia.cache2;

import com.velronia.util.FileUtils;
import unnamed.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

/**
 * A filesystem-based cache for storing objects implementing Serializable 
 * interface. This class stores its keys and values on disk, and uses
 * equality  instead of identity for matching. Of course disk operations are 
 * a lot slower than memory operations. Apart from {@link #removeAll()} and
 * {@link #destroy()} this class is not thread safe.  
 * 
 * @see FileCacheEnumeration
 * @see CursorFileCache 
 *
 */
public class FileCache<K, V> {
	
	// shared with FileCacheEnumeration
	static final int BUCKET_DEPTH = 4;
	static final int ZERO = 0;
	static final int ONE = 1;
	static final int NO_SLOT = -1;
	/**
     * Main storage root
	 */
	protected File rootDir = null;
	/**
     * Location of directory where the keys are stored.
     */
    protected File keyDir = null;
    /**
     * Location of directory where the values are stored.
     */
	 protected File valueDir = null;
	
    private static final String KEY_DIR_NAME = "Key";
	private static final String VALUE_DIR_NAME = "";

	private static final int HASH_MODULUS = 1000000001;
	/**
	 * Format of the hash code before it is split into a path
	 */
	private static final DecimalFormat hashFormat = new DecimalFormat(Strings.resolve(""));

	private boolean initialized;
	protected K currentKey;
	protected String currentName;
	/**
	 * Available modes for walkAndCount.
	 */
	private static final int MODE_CLEAR = 0;
	private static final int MODE_DELETE = 1;
	private static final int MODE_COUNT = 2;

	public boolean containsKey(K key) throws IOException {
		if (get(key)==null) {
			return false;
		} else {
			return true;
		}
	}

	public V put(K key, V value) throws IOException {
		return putEntry(key, value, true);
	}
    
	public synchronized void removeAll() {

		if (!initialized) {
			return;
		}
		walkAndCount(keyDir, MODE_CLEAR);
		walkAndCount(valueDir, MODE_CLEAR);
	}

	public boolean isEmpty() {
		if (!initialized) {
			return true;
		}
		// this stops at the first key instead of counting all of them
		Enumeration<K> en = keys();
		if (en.hasMoreElements()) {
			return false;
		} else {
			return true;
		}
	}



	public V remove(K key) throws IOException {
		return removeEntry(key, true);
	}

	public V get(K key) throws IOException {
		return findEntry(key, false);
	}

	/**
	 * Auxiliary method for {@link #remove(Object)}.
	 * @param requestedKey the lookup Key
	 * @param deleteCurrent if true, the first entry with an equal key is removed
	 *  and its value returned. If false, every entry with an equal key is removed
	 *  and null is returned.
	 * @return the removed value, or null if not found.
	 * @throws IOException if anything goes wrong in the filesystem delete operations
	 */
	protected V removeEntry(K requestedKey, boolean deleteCurrent) throws IOException {
		init();
		String currentPath = hashToPath(requestedKey); // based on hash code of lookup key
		// check that bucket exists
		if (ensureBuckets(currentPath, false)) {
			return null; // bucket does not exist -> not present
		}
		V currentValue = null;
		File currentKeyFile = null;
		File currentValueFile = null;
		// read hash buckets until empty bucket, removing entries with an identical key
		searching:
		while((currentKeyFile = new File(keyDir, currentPath)).exists()) {
			if (requestedKey.equals(readObject(currentKeyFile))) {
				currentValueFile = new File(valueDir, currentPath);
				currentValue = (V)readObject(currentValueFile);
				currentKeyFile.delete();
				currentValueFile.delete();
				// repair the sequence by shifting later records back one notch
				String laterPath = currentPath;
				while (true) {
					laterPath = shiftFileName(laterPath, ONE);
					File laterKeyFile = new File(keyDir, laterPath);
					if (!laterKeyFile.exists()) {
						if (deleteCurrent) {
							return currentValue;
						}
						// the same slot now holds the next record, look at it again
						continue searching;
					}
					laterKeyFile.renameTo(new File(keyDir, shiftFileName(laterPath, -ONE)));
					new File(valueDir, laterPath).renameTo(new File(valueDir, shiftFileName(laterPath, -ONE)));
				}
			}
			currentPath = shiftFileName(currentPath, ONE);
		}
		return null;
	}
	
	/**
	 * Fetches an enumeration of values of this cache.
	 * <p>
	 * <b>NB</b> This operation is performed by walking the directories.
	 * @see FileCacheEnumeration#hasMoreElements()
	 * @see FileCacheEnumeration#nextElement()
	 */
	public Enumeration<V> elements() {
		return new FileCacheEnumeration<V>(this, FileCacheEnumeration.VALUES_MODE);
	}
	
	/**
	 * Returns the number of entries in the cache. 
	 */
	public int size() {
		if (!initialized) {
			return 0;
		}
		return walkAndCount(keyDir, MODE_COUNT);
	}
	
	/**
	 * Converts a hash code into a path - this implementation converts it into a
	 * zero-padded decimal string and places it into distinct directories.
	 * The path returned does not note whether this is the key directory or 
	 * the value directory, that's what {@link #keyDir} and {@link #valueDir} are 
	 * for.
	 * @param key
	 * @return the relative path of the first slot for this key
	 */
	protected String hashToPath(K key) {
		int hash = (key.hashCode() & 0x7fffffff) % HASH_MODULUS; // remove sign bit
		String hexHash = hashFormat.format(hash);
		StringBuffer entryPath = new StringBuffer(13);
        entryPath.append(hexHash.substring(7)).append(File.separator);
        entryPath.append(hexHash.substring(5,7)).append(File.separator);
        entryPath.append(hexHash.substring(3,5)).append(File.separator);
        entryPath.append(ZERO); // slot number, advanced by shiftFileName on collisions
        entryPath.append(hexHash.substring(0,3)); 
		return entryPath.toString();
	}

	/**
	 * Auxliary method for {@link #get(Object)}.
	 * @param requestedKey the lookup key
	 * @param getCurrent if true, ignore the argument key and use {@link #currentKey}
	 * as lookup key, searching from the slot after {@link #currentName}. In both
	 * modes the position markers are set to the entry found, or cleared when
	 * nothing is found. This behaviour enables subclasses
	 * to impement Iterator-ish paradigms which {@link java.util.Enumeration} doesn't
	 * support.  
	 * @return the value being sought.
	 * @throws IOException
	 */
	protected V findEntry(K requestedKey, boolean getCurrent) throws IOException {
		init();
		String currentPath = null;
		if (!getCurrent) {
			currentPath = hashToPath(requestedKey);
			// check that bucket exists
			if (ensureBuckets(currentPath, false)) {
				return null; // bucket does not exist -> no such item
			}
		} else {
			if (currentName == null) {
				return null; // make it harmless
			}
			currentPath = shiftFileName(currentName,ONE);
			requestedKey = currentKey; // the "virtual" argument to this procedure
		}
		File currentKeyFile = null;
		File currentValueFile = null;
		// read hash buckets until empty bucket or until we find an identical key
		while((currentKeyFile = new File(keyDir, currentPath)).exists()) {
			if (requestedKey.equals(readObject(currentKeyFile))) {
				// found the key: remember the position
				currentName = currentPath;
				this.currentKey = requestedKey;
				currentValueFile = new File(valueDir, currentPath); 
				return (V)readObject(currentValueFile);
			}
			currentPath = shiftFileName(currentPath, ONE);
		}
		// we have reached an empty slot
		currentName = null; // make it harmless
		this.currentKey = null;
		return null;
	}
	
    /**
	 * Manual test: stores files in a cache and reads them back.
	 */
	public static void main(String[] args) {
		FileCache cache = new FileCache(new File(Strings.resolve("")));
		File testCacheRootDir = new File(Strings.resolve(""));
		File keyFiles[] = testCacheRootDir.listFiles();
		try {
			for (int i=0; i<keyFiles.length; i++) {
				cache.put(keyFiles[i].getAbsolutePath(), keyFiles[i]);
			}
			boolean ok = true;
			for (int i=0; i<keyFiles.length; i++) {
				if (!((File) cache.get(keyFiles[i].getAbsolutePath())).equals(keyFiles[i])) {
					System.out.println(Strings.resolve(""));
					ok = false;
				}
			}
			if (ok) {
				System.out.println(Strings.resolve(""));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		FileUtils.processPath(Strings.resolve(""), "");
		cache.destroy();
	}

	
	/**
	 * Helper method that deterimines the location of the next or previous slot
	 * by adding {@code direction} to the slot number in the file name.
	 * @param oldName
	 * @param direction
	 * @return the shifted name
	 */
	protected String shiftFileName(String oldName, int direction) {
		int start = oldName.lastIndexOf(File.separatorChar)+1;  // works even when there is no separator char (it returns the index of 0)
		int end = oldName.length();
		int oldNumber = Integer.parseInt(oldName.substring(start, end-3));
		int newNumber = oldNumber+direction;
		return oldName.substring(0,start)+newNumber+oldName.substring(end-3);
	}

	/**
	 * Creates the directory if it does not exist.
	 * @param dir
	 * @return true if the directory already existed
	 */
	private static boolean ensureDir(File dir) {
		if (!dir.exists()) {
			dir.mkdir();
			return false;
		} else {
			return true;			
		}
	}
	
	private boolean ensureBuckets(String keyPath, boolean creating) {
		// checks, or creates, each of the three directory levels of the path
		for (int i=2; i<BUCKET_DEPTH*2+1; i+=3) {
			String newPathComponent = keyPath.substring(ZERO, i);
			File keyBucket = new File(keyDir, newPathComponent);
			if (!keyBucket.exists()) {
				if (creating) {
					keyBucket.mkdir();
					new File(valueDir, newPathComponent).mkdir();
				} else {
					return true; // target bucket does not exist
				}
			}
		}
		return false; //everything exists
	}
	
	/**
	 * Write an object to file. This method just encapsulates
	 * {@link ObjectOutputStream#writeObject(Object)}.
	 * <p>
	 * @param oid
	 * @param obj
	 * @throws IOException
	 */
	protected void writeObject(File oid, Object obj) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(oid));
		out.writeObject(obj);
		out.close();
	}

	/**
	 * Reads an object from the filesystem, encapsulates all necessary setup.
	 * <p>
	 * @param oid
	 * @return the object read
	 * @throws IOException
	 */
	protected Object readObject(File oid) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(oid));
		Object o = null;
		try {
			o = in.readObject();
		} catch (ClassNotFoundException ex2) {
			throw new IOException(Strings.resolve(""));
		} finally {
			in.close();
		}
		return o;
	}
	

	
	/**
	 * Creates a FileCache instance and its directories.
	 * @param dir This is the caller-supplied root directory for this cache.
	 */	
	public FileCache(File dir) {
		this.rootDir = dir;
		initialized = false;
		init();
	}
	
	protected void init() {
		if (initialized) {
			return;
		} else {
			// build root
			ensureDir(rootDir);
			// build key directory
			this.keyDir = new File(rootDir, KEY_DIR_NAME);
			ensureDir(keyDir);
			// build value directory
			this.valueDir = new File(rootDir, VALUE_DIR_NAME);
			ensureDir(valueDir);
			initialized = true;
		}
	}
	/**
	 * Fetches an enumeration of keys of this cache.
	 * <p>
	 * <b>NB</b> This operation is performed by walking the directories.
	 * @see FileCacheEnumeration#hasMoreElements()
	 * @see FileCacheEnumeration#nextElement()
	 */
	public Enumeration<K> keys() {
		return new FileCacheEnumeration<K>(this, FileCacheEnumeration.KEYS_MODE);
	}
	
	/**
	 * Prepares the cache for disposal by deleting all its files and directories.
	 * 
	 */
	public synchronized void destroy() {
		if (!initialized) {
			return;
		} else {
			walkAndCount(keyDir, MODE_DELETE);
			walkAndCount(valueDir, MODE_DELETE);
			rootDir.delete();
			initialized = false;
		}
	}

	/**
	 * Put entry means that an existing entry with the same key should be replaced
	 * when {@code replaceExisting} is true. When it is false, a new entry is always
	 * placed after any existing ones, even if they have the same key.
	 * @param currentKey
	 * @param value
	 * @param replaceExisting
	 * @return the replaced value, or null
	 * @throws IOException
	 */
	protected V putEntry(K currentKey, V value, boolean replaceExisting) throws IOException {
		// build the entire directory structure
		init();
		V currentValue = null;
		if (value == null) {
			throw new NullPointerException();
		}
		String currentPath = hashToPath(currentKey);
		ensureBuckets(currentPath, true);
		File existingKeyFile = null;
		File currentValueFile = null;
		K existingKey = null;
		while((existingKeyFile = new File(keyDir, currentPath)).exists()) {
			// found a colliding hash slot cell
			if (replaceExisting) {
				existingKey = (K)readObject(existingKeyFile);
				if (currentKey.equals(existingKey)) {
					// we already have a record for this one
					// need to read the value and return it, then to write the
					// new one.
					currentValueFile = new File(valueDir, currentPath);
					currentValue = (V)readObject(currentValueFile);
					writeObject(currentValueFile, value);
					currentName=currentPath;
					this.currentKey=currentKey;
					return currentValue;
				}
			}
			currentPath = shiftFileName(currentPath, ONE);
		}
		// now we are in the empty hash slot at the end of queue. Place the object.
		writeObject(existingKeyFile, currentKey);
		writeObject(new File(valueDir, currentPath), value);
		currentName=currentPath;
		this.currentKey=currentKey;
		return null;
	}

	/**
	 * Walks all the files in this directory and does something to them.
	 * @param dir the starting directory
	 * @param method specifies what to do with the files
	 * @return the number of files counted, or 0 unless counting
	 */
	private int walkAndCount(File dir, int method) {
		File fileList[] = dir.listFiles();
		int count = 0;
		for (int i=0; i<fileList.length; i++) {
			File currentFile = fileList[i];
			if (currentFile.isDirectory()) {
				count+=walkAndCount(currentFile, method); // recursive descent
			} else {
				if (method == MODE_COUNT) {
					count++;
				} else {
					currentFile.delete();
				}
			}
		}
		if (method == MODE_DELETE) {
			dir.delete(); // cleanup of the now empty directory
		}
		return count;
	}


}
